/*
 * Builds a ResourceInfo for a file by picking a loader from the file's MIME type. Serialized
 * resources are deserialized, with one retry through SerializationErrorFixer when the class check
 * fails. CXL maps are decoded by CXLImporter. Alias files are read with class resolution limited
 * to nlk, java and javax names. A loaded Resource supplies its info, optionally with a fresh id,
 * and otherwise a placeholder ResourceInfo is built from the file name.
 */
package nlk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.SerializingObjectDefroster;
import nlk.exception.DefrostXcp;
import nlk.resio.ResourceToken;
import nlk.xml.CXLImporter;

public abstract class ImportUtils
{
    /**
     * Delegates with generateNewResourceId set to true.
     */
    public static ResourceInfo getResourceInfo(File f) {
    	return getResourceInfo(f, true);
    }

	/**
	 * @param f File whose contents contain either a resource or the resource info for it
	 * @param generateNewResourceId whether a loaded resource gets a new resource id
	 * @return ResourceInfo The resource information contained in the file f
	 */
	public static ResourceInfo getResourceInfo(File f, boolean generateNewResourceId) {
		ResourceInfo ri = null;
		Resource	 res = null;

		MIMEType mimeType = MIMETypeFileInfoMapper.getMIMEType(f);

		// The branches are exclusive and tested in order, so a type whose major part is x-cmap is
		// deserialized even if its minor part also contains cmap.
		if(mimeType.getMajorType().equals("x-cmap")) {
			try {
				ResourceToken token = new ResourceToken("cmap", f.getPath(), null, null, null, null);
				SerializingObjectDefroster  sdefroster = new SerializingObjectDefroster(token.getInputStream());

						try { res = (Resource)sdefroster.loadObject(); }
						catch (DefrostXcp xcp) {
							// Only an InvalidClassException cause triggers the retry; any other
							// failure goes to the outer catch, is printed, and leaves res null.
							if (!(xcp.getCause() instanceof InvalidClassException))
								throw xcp;
							System.out.println("IMAGEICON SVUID FIX: SBResourceReader 1");

							// retry with a stream that repairs known serialization mismatches
							sdefroster = new SerializingObjectDefroster(new SerializationErrorFixer(new FileInputStream(f)));
							res = (Resource)sdefroster.loadObject();
						}
		  	}
			catch (Exception xcp) { xcp.printStackTrace(); }
		}

		else if(mimeType.getMinorType().contains("cmap")) {
			try {
				res = CXLImporter.getDecodedMap(new FileInputStream(f));
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}

		else if(mimeType.getMajorType().equals("x-nlk-alias")) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream (new FileInputStream(f)) {
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Leading array brackets and an L are stripped before the prefix check:
						// "[Lnlk.Foo;" becomes "nlk.Foo;" and passes, and "[I" becomes "I", which
						// passes because its length is 1.
						String n = desc.getName().replaceFirst("^\\[+L?", "");
						if (n.length() > 1 && !n.startsWith("nlk.") && !n.startsWith("java.") && !n.startsWith("javax."))
							throw new InvalidClassException(desc.getName(), "class not permitted in alias file");
						return super.resolveClass(desc);
					}
				};
				Resource resource = (Resource) ois.readObject();
				// This branch sets ri directly and leaves res null, so no new resource id is
				// assigned to alias info.
				ri = (ResourceInfo)resource.getResourceInfoRef().clone();
			}
			catch(Throwable t) {t.printStackTrace();}
			finally {try{ois.close();} catch (Exception e) {}}
		}

		if (res != null) {
			ri = res.getResourceInfoRef();
			if(generateNewResourceId)
				ri.setNewResourceId(new ObjectId());
		}

		// Reached when no branch matched, or when loading failed or yielded nothing.
		if (ri == null) {
			String name = MIMETypeFileInfoMapper.getResourceName(f.getName(), mimeType);
			ri = new ResourceInfo(name, f.getName(), "", "undefined", "undefined", mimeType);

			ri.setTimeResourceModifiedRef(new ExtDate(f.lastModified()));
		}

		return ri;
	}
}
