/*
 * Stages the parts of one resource as files in a private temporary directory and then commits them
 * to the resource's pathname on disk. The constructor works out the destination pathname and notes
 * whether the existing file is a zip. beginWritingResource creates the temporary directory and the
 * per-part tables, and writePart appends bytes to a part file while recording its content type,
 * byte count and write time. doneWritingResource may generate HTML parts, may convert serialized
 * parts to XML, and then zips the parts (keeping untouched entries from an old zip) or uses a lone
 * part as is. It then renames the result into place, registers the ResourceInfo, removes the
 * temporary directory and queues thumbnail or image work. The static helpers manage the shared
 * root scratch directory and the temporary files and directories made inside it.
 */
package nlk.resio;

import edu.cyverix.io.ExceptionLog;
import edu.cyverix.utils.SharedInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.base.ExtDate;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.dtclient.DTLinksPart;
import nlk.exception.resio.ResioXcp;
import nlk.htmlexport.HTMLExportMod;
import nlk.htmlexport.HTMLJobAut;
import nlk.presentation.PresentationList;
import nlk.soup.client.SoupClient;
import nlk.util.CMapComponent;
import nlk.util.IOUtils;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.SerializationErrorFixer;
import nlk.util.ServerList;
import nlk.util.TextUtils;
import nlk.util.ThumbnailElement;
import nlk.util.ThumbnailList;
import nlk.web.viewer.CmapViewerHelper;
import nlk.xml.CXLExporter;
import nlk.xml.CXLImporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/**
 * WriteInfo temporarily writes the successive "parts" or files of a resource
 * into temporary files, remembering the parts' content types.
 * Upon the final (doneWritingResource) call,
 * if the resource is multipart,
 * WriteInfo zips all the parts together, storing the content type as the
 * comment on each zipEntry under the part's name, then moves the
 * resulting zip file to the destination resource filename.
 */
public class WriteInfo extends BaseWriteInfo implements Serializable
{
	/**
	 * Passes ri's own resource id to the main constructor; a null ri fails here with a
	 * NullPointerException from ri.getResourceId(), before the main constructor's own null checks
	 * run.
	 */
	public WriteInfo(ObjectId folderId, ResourceInfo ri,
	    Boolean isPlaceHolderCmap) throws nlk.exception.resio.ResioXcp
	{
	    this(folderId, ri.getResourceId(), ri, isPlaceHolderCmap);
	}

	/**
	 * Resolves where the committed resource will live. For a URL id, the path part of the URL is
	 * the filename and everything before its last slash is the parent. For an ObjectId, the parent
	 * comes from the resource info or from ProjectManager, and the filename is joined onto it. A
	 * null resourceId or resourceInfo throws NullPointerException, while folderId may be null.
	 */
	public WriteInfo(ObjectId folderId, ObjectId resourceId,
	    ResourceInfo resourceInfo, Boolean isPlaceHolderCmap) 
	    throws nlk.exception.resio.ResioXcp
	{

		String funcname = "WriteInfo::<init>: ";

		if (resourceId == null)
			throw new NullPointerException("resourceId");

		if (resourceInfo == null)
			throw new NullPointerException("resourceInfo");

                _isPlaceHolderCmap = isPlaceHolderCmap;

		// Called for its side effect: it sets the static _rootScratchDirectory, or throws
		// ResioXcp, so the log line below can dereference it.
		getRootScratchDirectory();

		System.out.println(
		    funcname + "We will use directory " +
		    _rootScratchDirectory.getAbsolutePath() +
		    " for copying and creating resources.");

		_folderId = folderId;

		//Either a URL or an ObjectId
		_resourceId = resourceId;

		_resourceInfo = resourceInfo;

		if (IOUtils.isURL(_resourceId))
		{
			try
			{
				_resourceFilename = (new URL(_resourceId.toString())).
				    getPath();
			}
			catch (MalformedURLException mue)
			{
				throw new ResioXcp(mue);
			}

			int pathEndIdx = _resourceFilename.lastIndexOf('/');
			if (pathEndIdx <= 0)
				pathEndIdx = _resourceFilename.length();
			_parentPathname =
			    _resourceFilename.substring(0, pathEndIdx);
		}
		else
		{
		    System.out.println(funcname + "_folderId == " + _folderId);

		    // A transient "parentPathname" value on the resource info overrides the lookup.
		    // Without one, the folder's pathname is used, and when there is no folder the pathname
		    // of the resource's parent id is used.
		    _parentPathname = (String)_resourceInfo.getTrans(
			"parentPathname");

		    if (_parentPathname == null)
		    {
			if (_folderId == null)
			{
			    _parentPathname = ProjectManager.findPathname(
				ProjectManager.getParentId(_resourceId));
			}
			else
			    _parentPathname = ProjectManager.findPathname(_folderId);
		    }

			_resourceFilename = ProjectManager.makePathname(
			    _parentPathname, _resourceInfo.getFilename());
		}

		System.out.println(
			funcname + "_parentPathname = " + _parentPathname);

		System.out.println(funcname + "_resourceInfoFilename = " + _resourceFilename);
		System.out.println(funcname +
			"_resourceInfo.getResourceMIMETypeRef() = " +
			_resourceInfo.getResourceMIMETypeRef().toString());

		ZipInputStream zis = null;
		// A zip-format file already at the destination marks the resource as multipart, so
		// doneWritingResource will zip the result and carry over any old entries that are neither
		// rewritten nor deleted.
		if (ProjectManager.inZipFormat(_resourceFilename))
		{
			System.out.println(funcname + _resourceFilename +
			    " is a Zip File");
			_existingResourceFileIsMultipart = true;
		}
		System.out.println(funcname + "returning with no errors.");
	}

	/**
	 * Must be called once before any writePart, because it creates the three per-part tables that
	 * writePart reads. A non-null _tmpdir means this instance already began a write, and a second
	 * call throws RESOURCE_BEING_SAVED.
	 */
	public void beginWritingResource()
	    throws nlk.exception.resio.ResioXcp
	{
		String funcname = "WriteInfo::beginWritingResource: ";

		if (_tmpdir != null)
		{
			System.out.println(funcname + "_tmpdir already exists, is " +
			    TextUtils.quote(_tmpdir));
			throw new ResioXcp(ResioXcp.RESOURCE_BEING_SAVED,
			    _resourceId.toString() + ":" +
			    ProjectManager.debugFindPathname(_resourceId));
		}

		// Each write gets its own uniquely named directory under the root scratch directory, and
		// every part file goes into it under the part's name.
		File tmpdirFile = createTmpDir();
		_tmpdir = tmpdirFile.getAbsolutePath();
		_contentTypesSaved = new Hashtable();
		_numBytes =          new Hashtable();
		_timeToWritePart =   new Hashtable();

		_lastAccessTime = System.currentTimeMillis();

	}

	/**
	 * Convenience form that wraps the byte array in a stream and hands it to the stream version.
	 * It repeats the null checks so the exception names the byte[] argument.
	 */
	public void writePart(String partName, String contentType,
	    byte[] data) throws nlk.exception.resio.ResioXcp
	{
		String funcname = "WriteInfo::writePart: ";

		if (contentType == null)
			throw new NullPointerException("String contentType");

		if (partName == null)
			throw new NullPointerException("String partName");

		if (data == null)
			throw new NullPointerException("byte[] data");

		System.out.println(funcname + "partName == " + partName +
		    " contentType == " + contentType + " " + data.length +
		    " bytes.");

		ByteArrayInputStream bis = new ByteArrayInputStream(data);

		writePart(partName, contentType, bis);
	}

	/**
	 * Appends everything readable from the stream to the part's file. The first call for a part
	 * name fixes its content type, and later calls for the same name add to the bytes and times
	 * but leave the stored content type unchanged. The caller keeps ownership of the stream, which
	 * is read to its end but not closed here.
	 */
	public void writePart(String partName, String contentType,
	    InputStream is) throws nlk.exception.resio.ResioXcp
	{
		String funcname = "WriteInfo::writePart: ";

		if (contentType == null)
			throw new NullPointerException("String contentType");

		if (partName == null)
			throw new NullPointerException("String partName");

		if (is == null)
			throw new NullPointerException("InputStream is");

		// Example: writing "cmap" first with 3000 bytes and then with 5000 bytes leaves an
		// 8000-byte file, a _numBytes entry of 8000, and the content type from the first call.
		if (_contentTypesSaved.get(partName) == null )
		{
			_contentTypesSaved.put(partName, contentType);
			_numBytes.put(partName, 0);
			_timeToWritePart.put(partName, 0L);
		}

		OutputStream os = null;

		// The buffer is 4096 bytes, so a large part is copied in 4096-byte chunks until read
		// returns -1.
		int BUFSIZE = 4096;
		byte[] data = new byte[BUFSIZE];

		try
		{
			String partPath = createPartPath(partName);

			// Append, so a part may be written in several calls
			os = new BufferedOutputStream(new FileOutputStream(partPath,
			    true));

			int numBytesRead = 0;
			int totalBytesWritten = 0;
			while ( (numBytesRead = is.read(data,0,BUFSIZE)) >= 0)
			{
				// A zero-byte read is skipped rather than treated as the end; only a negative
				// count ends the loop.
				if (numBytesRead == 0)
					continue;

				// Refreshed on every chunk, so a long upload keeps the last-access time current
				// while it is still in progress.
				_lastAccessTime = System.currentTimeMillis();

				os.write(data, 0, numBytesRead);
				totalBytesWritten += numBytesRead;
			}
			
			// The counters are updated only after the whole stream has been copied. A failure
			// partway through leaves the appended bytes in the file but does not count them.
			Integer I = (Integer)_numBytes.get(partName);
			if (I != null)
			{
			    int numBytes = I.intValue()+totalBytesWritten;
			    _numBytes.put(partName, numBytes);
			}
			
			Long L = (Long)_timeToWritePart.get(partName);
			if (L != null)
			{
			    // Adds the value reported by SharedInfo.getWriteTime() rather than a time measured
			    // here, and doneWritingResource later sums these entries into _totalWriteTime.
			    long timeToWritePart =
			        L.longValue() + SharedInfo.getWriteTime();
			    _timeToWritePart.put(partName, timeToWritePart);
			}
		}
		catch (Throwable t)
		{
			// Any Throwable, including an IOException from read or write, becomes
			// WRITE_RESOURCE_FAILED carrying the resource name.
			t.printStackTrace();
			throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, _resourceInfo.getResourceName());
		}
		finally
		{
			// Flush and close are each wrapped separately so that a failure in one still lets the
			// other run, and neither failure replaces the exception already being thrown.
			try {os.flush();} catch(Exception ignore) {}
			try {os.close();} catch(Exception ignore) {}
		}

		_lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * The part's file name is exactly its part name inside _tmpdir, and the same name later
	 * becomes the zip entry name.
	 */
	private String createPartPath(String partName)
	{
		return(_tmpdir + File.separator + partName);
	}

	/**
	 * Replacement commits exactly like a new write; partsToDelete names the old entries to drop.
	 */
	public ResourceInfo doneReplacingResource(
	    Hashtable partsToDelete)
		throws ResioXcp
	{
		return doneWritingResource(partsToDelete);
	}
	
	/**
	 * Converts a serialized part (cmap, Annotations, DiscussionThreadInfo,
	 * presentation or soup_client_part) into XML format.
	 * The part file is replaced and its content type updated only if
	 * the conversion succeeded.
	 *
	 * @param partName String name of part
	 * @param originalCmapObject the original cmap, used for presentations
	 * @param originalAnnotationsObject the original annotations, used for presentations
	 */
	private void convertPartToXML(String partName, ConceptMap originalCmapObject,
	    Annotations originalAnnotationsObject)
	{
		String funcname = "WriteInfo::convertPartToXML: ";

		// The flag comes from server configuration and can be forced on with forceSaveAsXml; when
		// it is off, every part keeps its serialized form.
		if (!this._saveAsXML)
		{
			System.out.println(funcname + "_saveAsXML == false so just return.");
			return;
		}

		// Parts whose content type already ends in xml or json are left as they are, and a part
		// with no recorded content type is skipped as well.
		String contentType = (String)_contentTypesSaved.get(partName);
		if ( (contentType == null || // preserve old files saved?
                        contentType.endsWith("xml") || // or XML files already saved?
                        contentType.endsWith("json")) )
		{
			System.out.println(funcname +
			    "Either contentType is null or more likely contentType " +
			    contentType +
			    " already ends in xml, so just return.");
			return;
		}

		String partPath = createPartPath(partName);
				// First save the XML to a tmp file.  Only if XML generation
				// succeeds should we overwrite the existing part file.
		String tmpPath = null;
		File tmpFile = null;
			try
			{
				// The XML goes to a separate file in the root scratch directory, not in _tmpdir.
				// If that file cannot be created, the method returns and the part stays
				// serialized.
				tmpFile = File.createTempFile("part", ".tmp", _rootScratchDirectory);
				tmpPath = tmpFile.getCanonicalPath();
				System.out.println(funcname +
				    "Successfully created tmpPath " + tmpPath +
				    " to store the XML data.");
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				return;
			}

			boolean conversionOccurred = false,
				verifyXMLSucceeded = false;

			InputStream  in   = null;
			OutputStream out  = null;
			ObjectInputStream ois = null;
			try
			{
				OMElement ome = null;

				// These four part names hold one serialized object each. The object is read back
				// and handed to the matching XML helper, and the resulting element is saved to the
				// temporary file. The presentation helper also receives the original cmap and
				// annotations loaded by doneWritingResource.
				if ((partName.equalsIgnoreCase("Annotations"))
					  || (partName.equalsIgnoreCase("DiscussionThreadInfo"))
					  || (partName.equalsIgnoreCase("soup_client_part"))
					  || (partName.equalsIgnoreCase("presentation")))
				{

					    in  = new BufferedInputStream(
						new FileInputStream(partPath));
					    ois = new ObjectInputStream(in);
					    // Deserialization is limited to the classes that
					    // ResourceHelper.CMAP_CLASS_FILTER admits, and a rejected class surfaces
					    // as an exception caught below.
					    ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);

					    if (partName.equalsIgnoreCase("Annotations"))
					    {
						Annotations annotations =
						    (Annotations)ois.readObject();
						ome = AnnotationsXMLHelper.toXML(annotations);
					    }
					    else if (partName.equalsIgnoreCase(
						"DiscussionThreadInfo"))
					    {
						DTLinksPart dtLinksPart =
						    (DTLinksPart)ois.readObject();
						ome = DTLinksPartXMLHelper.toXML(dtLinksPart);
					    }
					    else if (partName.equalsIgnoreCase(
						"presentation"))
					    {
						 PresentationList presentationList =
						     (PresentationList)ois.readObject();
						 ome = PresentationXMLHelper.toXML(
						     presentationList,
						     originalCmapObject,
						     originalAnnotationsObject);
					    }
					    else if (partName.equalsIgnoreCase(
						"soup_client_part"))
					    {
						System.out.println(funcname +
						    "Generating XML for part " +
						    TextUtils.quote(partName));
						SoupClient soupClient =
						    (SoupClient)ois.readObject();
						ome = SoupClientXMLHelper.toXML(soupClient);
					    }

					    out = new BufferedOutputStream(
						new FileOutputStream(tmpPath,true));

					    XMLHelper.saveXML(ome, out,
						true);
					// Set only after saveXML returns, so an exception from reading or converting
					// leaves conversionOccurred false and the part file untouched.
					conversionOccurred = true;
					System.out.println(
					    funcname +
					    "Successfully wrote XML for part " +
					    TextUtils.quote(partName) +
					    " size " + tmpFile.length() +
					    " bytes to tmpfile " + tmpPath);
				}
				else if (partName.equalsIgnoreCase("cmap"))
				{
					in = new BufferedInputStream(
					    new FileInputStream(partPath));

					// The cmap part is read with the same class filter, but CXLExporter writes its
					// XML straight to tmpPath instead of going through an OMElement.
					ois = new ObjectInputStream(in);
					ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);

					ConceptMap cmap = null;

					try
					{
						cmap = (ConceptMap)ois.readObject();
					}
					catch (InvalidClassException ice)
					{
						System.out.println("IMAGEICON SVUID FIX: WriteInfo 1");
						try
						{
							in.close();
						}
						catch (Throwable ignore) {}

						in = new BufferedInputStream(
							 new FileInputStream(partPath));
	
						ois =  new ObjectInputStream(new SerializationErrorFixer(in));
						ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);
						cmap = (ConceptMap)ois.readObject();

					}

					CXLExporter.writeEncodedMap(cmap, tmpPath);
					conversionOccurred = true;
					System.out.println(
					    funcname +
					    "Successfully wrote XML for part " +
					    TextUtils.quote(partName) +
					    " size " + tmpFile.length() +
					    " bytes to tmpfile " + tmpPath);
				} //end: can write cmap XML

				// Optionally verify the generated XML by reading it back
				if (conversionOccurred && _verifyXML)
				{
                                    // The streams opened on the original part are closed first,
                                    // because in is then reassigned to the temporary file.
                                    try { in .close();} catch (Exception ignore) {}
                                    try { ois.close();} catch (Exception ignore) {}
					in = new BufferedInputStream
						 (new FileInputStream(tmpPath));
					if (partName.equalsIgnoreCase("cmap"))
						CXLImporter.getDecodedMap(in);
					if (partName.equalsIgnoreCase("Annotations"))
					{
					    ome = XMLHelper.loadXML(in);

					    AnnotationsXMLHelper.fromXML(ome);
					}
					else if (partName.equalsIgnoreCase("DiscussionThreadInfo"))
					{
					    ome = XMLHelper.loadXML(in);

					    DTLinksPartXMLHelper.fromXML(ome,_resourceId);
					}
					else if (partName.equalsIgnoreCase("presentation"))
					{
					     ome = XMLHelper.loadXML(in);
					     PresentationList list =
						 (PresentationList)PresentationXMLHelper.fromXML(ome);
					}
					else if (partName.equalsIgnoreCase("soup_client_part"))
					{
					    ome = XMLHelper.loadXML(in);

					    SoupClientXMLHelper.fromXML(ome);
					}

					verifyXMLSucceeded = true;
					System.out.println(funcname +
					    "XML verification succeeded.");
				}
			}
			catch (Exception xcp)
			{
				System.out.println(funcname +
				    "Couldn't generate XML for part " + partName +
				    "; xcp = " + xcp);
				xcp.printStackTrace();
			}
			finally
			{
				try {in .close();} catch (Exception ignore) {}
				try {ois.close();} catch (Exception ignore) {}
				try {out.flush();} catch (Exception ignore) {}
				try {out.close();} catch (Exception ignore) {}
			}

			try
			{
				// From here on, every early return leaves the original part file and its content
				// type as they were, and the finally block removes the temporary file.
				if (!conversionOccurred)
				{
					System.out.println(funcname +
					    "No conversion to XML occurred for part " +
					    partName);
					return;
				}

				// The XML content type is taken from MIMETypeFileInfoMapper. A null or identical
				// result means no XML counterpart is known, so the swap is not done.
				String newContentType =
				    MIMETypeFileInfoMapper.switchContentType(contentType);
				if ((newContentType == null) ||
				    (newContentType.equalsIgnoreCase(contentType)))
				{
					System.out.println(funcname +
					    "ERROR: The XML conversion supposedly occurred, but the newContentType == " +
					    newContentType + "  the original ==  " +
					    contentType);
					return;
				}

				File f = new File(partPath);
				if (!f.exists())
				{
					System.out.println(funcname +
					    "ERROR: The XML conversion supposedly occurred, but the original part " +
					    partPath +
					    " doesn't exist!");
					return;
				}

				if (!tmpFile.exists())
				{
					System.out.println(funcname +
					    "ERROR: The XML conversion supposedly occurred, but the new temp file " +
					    tmpPath +
					    " doesn't exist!");
					return;
				}

				System.out.println(funcname +
				    "Trying to delete original part file " + partPath);
				// The original is deleted before the rename because File.renameTo onto an existing
				// target behaves differently on different platforms.
				if (!f.delete())
				{
					System.out.println(funcname +
					    "ERROR: The XML conversion supposedly occurred, but couldn't delete original part file " +
					    partPath);
					return;
				}

				System.out.println(funcname +
				    "Trying to rename " + tmpPath + " to " + partPath);
				if (!tmpFile.renameTo(f))
				{
					System.out.println(funcname +
					    "ERROR: The XML conversion supposedly occurred, but couldn't rename tmpFile " +
					    tmpPath + " to partPath " + partPath);
					return;
				}


				System.out.println(funcname +
				    "Updating the contentType of part " +
				    partName + " to " + newContentType);
				// The content type and byte count are updated only after the new file is in place,
				// so the zip comment and the totals in doneWritingResource reflect the XML form.
				_contentTypesSaved.put(partName, newContentType);
				f = new File(partPath);
				_numBytes.put(partName, (int)f.length());
			}
			catch (Throwable t)
			{
			    t.printStackTrace();
			}
			finally
			{
			    // After a successful rename nothing is left at tmpPath, so this delete only
			    // matters on the early-return and failure paths.
			    tmpFile.delete();	
			}						       
		return;		       
	}

    /**
     * These four settings are read from server configuration when the instance is created, before
     * the constructor body runs. Only _saveAsXML can change afterwards, through forceSaveAsXml.
     */
    private boolean _generateThumbnails = PrivServer.getPrivServer().generateThumbnails();
    private boolean _useCmapImageService = PrivServer.getPrivServer().useCmapImageService();
    private boolean _saveAsXML = PrivServer.getPrivServer().saveAsXML();
    private boolean _verifyXML = PrivServer.getPrivServer().verifyXML();

	/**
	 * Commits the staged parts and returns the updated ResourceInfo. If beginWritingResource was
	 * never called, it returns the resource info unchanged and writes nothing. The order of steps
	 * matters: HTML parts are written first so they join the part table, then parts are converted
	 * and counted, then zipped or picked as a single file, renamed into place, registered, and
	 * followed up with thumbnails.
	 */
	public ResourceInfo doneWritingResource(Hashtable partsToDelete)
	    throws nlk.exception.resio.ResioXcp
	{
	    String funcname = "WriteInfo::doneWritingResource: ";

	    if (_tmpdir == null)
	    {
		    return _resourceInfo;
	    }

	    // An empty table stands in for null because the HTML step below adds htmltext and htmljpeg
	    // entries to it.
	    if (partsToDelete == null) {
		partsToDelete = new Hashtable();
	    }

	    Enumeration e = null;

		boolean isPlaceHolderCmap = false;
		ConceptMap originalCmap = null;
		Annotations originalAnnotations = null;
		boolean mustPreserveOriginalCmapAndAnnotationsParts = false;

			// A presentation part needs the original cmap and annotations
			e = _contentTypesSaved.keys();
			while (e.hasMoreElements()) {
				String partName = (String)e.nextElement();
				if ( partName.equalsIgnoreCase("presentation") )
				{
					mustPreserveOriginalCmapAndAnnotationsParts = true;
				}
			}
			e = _contentTypesSaved.keys();

			while (e.hasMoreElements()) {
				String partName = (String)e.nextElement(); //String partName = "cmap", ie
				// Only cmap parts of these two content types are checked for a placeholder. The
				// original cmap is loaded only when a presentation part needs it and the map is
				// not a placeholder.
				if ( partName.equalsIgnoreCase("cmap") ) {      //get Cmap
					String contentType = (String)_contentTypesSaved.get(partName); // shouldn't be null
					if (contentType.equalsIgnoreCase("application/cmap+xml") ||
							contentType.equalsIgnoreCase("x-cmap/x-storable"))
					{
						isPlaceHolderCmap = determineIfPlaceHolderCmap(createPartPath(partName));
						//if cmap is a place holder then don't bother retrieving it
						if ( (!isPlaceHolderCmap) && mustPreserveOriginalCmapAndAnnotationsParts )
						{
							originalCmap = ResourceToken.getConceptMap((String)_contentTypesSaved.get(partName),
								createPartPath(partName));
						}
					}
				}
				else if ( partName.equalsIgnoreCase("Annotations")
					&& mustPreserveOriginalCmapAndAnnotationsParts ) // get Annotations
				{
					// The annotations are loaded only for a presentation part, and
					// convertPartToXML passes them to the presentation XML helper.
					originalAnnotations = ResourceToken.getAnnotations((String)_contentTypesSaved.get(partName),
						createPartPath(partName));
				}
			}

		// Null when no cmap part was written in this session.
		String principalContentType = (String)_contentTypesSaved.get("cmap");
		System.out.println(funcname +
			"principalContentType = " + principalContentType);

		boolean callImageGenerationService = false;

		// HTML is considered either when the staged cmap part has one of the cmap content types or
		// when the resource's MIME major type is x-cmap.
		if (((principalContentType != null) &&
			(principalContentType.equalsIgnoreCase("application/cmap+xml") ||
			principalContentType.equalsIgnoreCase("x-cmap/x-storable"))) ||
			this.getResourceInfo().getResourceMIMETypeRef().
			    getMajorType().equals("x-cmap"))
		{
            // HTML parts are produced only when PrivServer reports isRemote; otherwise only a log
            // line is written.
            if(PrivServer.getPrivServer().isRemote())
            {
                System.out.println(funcname +
                    "The principalContentType == " + principalContentType +
                    " and we are saving this Cmap to a CmapServer, so we will check to see if we already have the HTML or if we need to generate it.");

		File htmltextFile = new File(createPartPath("htmltext"));
                File htmljpegFile = new File(createPartPath("htmljpeg"));
                System.out.println(funcname +
                    "isPlaceHolderCmap == " + isPlaceHolderCmap +
                    " partsToDelete.get(\"htmltext\") == " + partsToDelete.get("htmltext") +
                    " partsToDelete.get(\"htmljpeg\") == " + partsToDelete.get("htmljpeg") +
                    " htmltextFile.exists == " + htmltextFile.exists() +
                    " htmljpegFile.exists == " + htmljpegFile.exists());

                // Both HTML parts are produced only if the map is not a placeholder, neither part
                // is marked for deletion, and neither part was already written in this session.
                if ( !(isPlaceHolderCmap) &&
                     partsToDelete.get("htmltext") == null &&
                     partsToDelete.get("htmljpeg") == null &&
			!htmljpegFile.exists() && !htmltextFile.exists())
                {
                    System.out.println(funcname +
                        "So, we will check if we need to generate htmltext and htmljpeg for Cmap " +
                        _resourceFilename);

                     //  If the Cmap Viewer is available on the local server,
                     //  the htmltext part is not generated.
                boolean genHtml = true ;
				// If the lookup of the local server's viewer throws, genHtml stays true and the
				// HTML text is generated anyway.
				ServerList sl = ServerList.getServerList();
                try
                {
					ServerInfo si = sl.getServerInfo(sl.getLocalServerId());
						if (CmapViewerHelper.isAvailable(si.getServerURL()))
						{
							genHtml = false;
						}
                }

                catch(Exception xcp)
                {
                    xcp.printStackTrace();
                }

		      HTMLJobAut jobA = null;
		      CMapComponent cmc = null;

                      System.out.println( "WriteInfo: generateHtml = " + genHtml );
                      if (genHtml)
                      {
                         // The staged cmap part is tried first. If it yields nothing, the saved
                         // map is fetched by resource id through ResourceHelper.
                         if ( originalCmap == null )
                             originalCmap = ResourceToken.getConceptMap(principalContentType, createPartPath("cmap"));
                         if ( originalCmap == null )
                             originalCmap = ResourceHelper.getCmap(this.getResourceId());
                         cmc = new CMapComponent((GraphicalConceptMap)originalCmap.
								 getSelectedGraphicalRepRef());

			  jobA = new HTMLJobAut(originalCmap, cmc);


                          byte[] b = HTMLExportMod.genAutHTML ( jobA, originalCmap,
				      PrivServer.getPrivServer().getServerId() );

                          // Writing through writePart registers htmltext in the part tables, so
                          // the zip loop below includes it and its bytes count toward the totals.
                          this.writePart("htmltext", "text/html", b);
                      }
                      else
                         partsToDelete.put("htmltext", "htmltext");

                      //In this case the image service generates the image later
                      if (_useCmapImageService)
                      {
                          callImageGenerationService = true;
                          partsToDelete.put("htmljpeg", "htmljpeg");
                      }
                      else
                      {
                          // jobA is still null when the HTML text was skipped, so the cmap and job
                          // are built here in the same way as above.
                          if (jobA == null) {
                             if ( originalCmap == null )
                                 originalCmap = ResourceToken.getConceptMap(principalContentType, createPartPath("cmap"));
                             if ( originalCmap == null )
                                 originalCmap = ResourceHelper.getCmap(this.getResourceId());
			     cmc = new CMapComponent((GraphicalConceptMap)originalCmap.
						     getSelectedGraphicalRepRef());
                             jobA = new HTMLJobAut(originalCmap, cmc);
			  }	
                           // genAutHTMLjpeg returns a temporary file whose contents are copied in
                           // as the htmljpeg part. That file is deleted afterwards whether or not
                           // the copy succeeded.
                           File htmljpegTempFile =
			       HTMLExportMod.genAutHTMLjpeg( jobA, originalCmap, cmc );

                          if (htmljpegTempFile!=null)
                          {
			      InputStream in=null;
			      try
			      {
				  in = new FileInputStream(htmljpegTempFile);
			      
                                  this.writePart("htmljpeg", "image/jpeg", in);
			      }
			      catch (Exception xcp)
			      {
				  xcp.printStackTrace();
			      }
			      finally
			      {
				  // in is still null if opening the file failed, and the catch absorbs the
				  // resulting NullPointerException.
				  try {in.close();} catch (Exception ignore) {}
			      }

                              if (htmljpegTempFile.exists())
                              {
                                  if (!htmljpegTempFile.delete())
                                      System.out.println(
                                          funcname + "Failed to delete tmp htmljpeg file " + htmljpegTempFile);
                              }
                              else
                                  System.out.println(
                                      funcname + "ERROR: Expected tmp htmljpeg file " + htmljpegTempFile + " to exist so we could delete it.");
                          }
                          else
                              System.out.println(
                                  funcname + "ERROR: Unable to generate tmp htmljpeg file.");
                      }
                  }
                  else
                  {
                      System.out.println(funcname +
                          "So, we will NOT generate htmltext and htmljpeg for Cmap " +
                            _resourceFilename);
                  }
              }
              else
              {
                  System.out.println(funcname +
                      "Since we are saving this Cmap to a CmapTools \"client\", we will not generate any HTML.");
              }
            }
            else
                System.out.println(funcname +
                   "Since the principalContentType (" + principalContentType +
                        ") is not equal to application/cmap+xml or x-cmap/x-storable we won't even check to see if we need to generate HTML.");

			int npartsWritten = 0;
			String singlePartName = null;

			// The totals are reset on each call, so they cover only the parts in this session's
			// table, including any HTML parts added above.
			_totalBytesWritten = 0;
			_totalWriteTime = 0L;

            // Convert parts to XML if needed and total up bytes and write time
			e = _contentTypesSaved.keys();
			while (e.hasMoreElements()) {

				npartsWritten++;

				singlePartName = (String)e.nextElement(); //String partName = "cmap", ie
				String contentType = (String)_contentTypesSaved.get(singlePartName);

				// XML conversion is attempted for every part only when the resource's full MIME
				// type is x-cmap/x-storable. convertPartToXML itself skips parts it has no
				// converter for.
				if (_resourceInfo.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmap/x-storable"))
				{
					convertPartToXML(singlePartName,originalCmap, originalAnnotations);
				}

				// This is read after conversion, so a converted part contributes the size of its
				// XML file.
				Integer I = (Integer)_numBytes.get(singlePartName);
				if (I != null)
				    _totalBytesWritten += I.intValue();
				Long L = (Long)_timeToWritePart.get(singlePartName);
				if (L != null)
				    _totalWriteTime += L.longValue();

				// SharedInfo is given the running totals on each pass, so it holds the full sums
				// once the loop ends.
				SharedInfo.setWriteTime(_totalWriteTime);
				SharedInfo.setNumBytesWritten(_totalBytesWritten);
			}

            // Put an empty cmap part in there if nothing was written
            if (npartsWritten == 0) {
                try {
                    singlePartName = "cmap";
                    File emptyFile = new File(createPartPath(singlePartName));
                    emptyFile.createNewFile();
                    npartsWritten = 1;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            int npartsToDelete = partsToDelete.size();

            System.out.println(funcname + "npartsWritten == " + npartsWritten);
            System.out.println(funcname + "npartsToDelete == " + npartsToDelete);

            if (npartsToDelete > 0) {

                StringBuffer sbuf = new StringBuffer();

                sbuf.append(funcname + "Will delete the following parts: ");

                e = partsToDelete.elements();
                while (e.hasMoreElements()) {
                    sbuf.append(
                        "\'" + (String)e.nextElement() + "\'");
                    if (e.hasMoreElements()) {
                        sbuf.append(" : ");
                    }
                }
                System.out.println(funcname + sbuf.toString());
            }

			System.out.println(funcname + "_existingResourceFileIsMultipart == " +
				_existingResourceFileIsMultipart);

			System.out.println(funcname + "is x-cmap == " +
			   _resourceInfo.getResourceMIMETypeRef().getMajorType().
			       equalsIgnoreCase("x-cmap"));

			// A single part that is itself a zip file is used as is
			String partPath = createPartPath(singlePartName);
			// singlePartName holds the last name enumerated, which is the only name when one part
			// was written. That lone part, if already a zip, becomes the resource file as is.
			if ( npartsWritten==1 &&
			     ProjectManager.inZipFormat(partPath) )
			{
				_resultingResourceFileIsMultipart = false;
			}
			else
			if (npartsWritten > 1 ||  
			    _existingResourceFileIsMultipart   ||
			    //Cmaps are always multipart
			    _resourceInfo.getResourceMIMETypeRef().
				getMajorType().equalsIgnoreCase("x-cmap"))
			{
				_resultingResourceFileIsMultipart = true;
			}

			ZipInputStream zis = null;
			File srcFile = null;
			if (!_resultingResourceFileIsMultipart)
			{
			    System.out.println(funcname + "Won't zip " + singlePartName);
			    srcFile = new File(createPartPath(singlePartName));
			}
			else
			{
				String tmpZipFilename = null;
				File tmpZipFile = null;
				ZipOutputStream zos = null;
				try
				{
					/*
					 * Create the zip file in a tmp file
					 * in this write's temporary directory
					 */
					tmpZipFile = File.createTempFile("cmap", ".tmp", new File(_tmpdir));
					tmpZipFilename = tmpZipFile.getAbsolutePath();

					String beginning = "Will zip the only existing part ";
					if (!(_contentTypesSaved.size() == 1))
						beginning = "Will zip all " + _contentTypesSaved.size() +
                                            " parts ";

					System.out.println(funcname +
						beginning +
						"into " + tmpZipFilename +
						" and rename it to " + _resourceFilename);

					zos = new ZipOutputStream(
						new BufferedOutputStream(
							new FileOutputStream(tmpZipFile.getAbsolutePath())));

					e = _contentTypesSaved.keys();
					while (e.hasMoreElements())
					{
						try
						{
							String partName = (String)e.nextElement();
						    partPath = createPartPath(partName);
						    InputStream in = new BufferedInputStream(
						        new FileInputStream(partPath));

							// Each entry is named after its part and carries the part's content
							// type as its comment, which is how readers of the zip learn the type
							// of each part.
							ZipEntry ze = new ZipEntry(partName);

							String contentType = (String)
							    _contentTypesSaved.get(partName);
							if (contentType != null)
							    ze.setComment(contentType);

							ze.setMethod(ZipEntry.DEFLATED);

							addZipEntry(ze, in, zos);

							in.close();
						}
						catch (Exception xcp)
						{
							xcp.printStackTrace();
							// Rethrown so the outer catch turns it into COMMIT_FAILED; the
							// remaining parts are not added.
							throw xcp;
						}
					}

					/*
					 * Now read those existing zip entries which
					 * will not be overridden by user
					 * (ie, not part of the _contentTypesSaved)
					 * and put them into the new zip file
					 */
					if (_existingResourceFileIsMultipart)
					{
						//Keep track of preserved entries by name
						Hashtable zipEntriesToBePreserved = new Hashtable();

						// The names are taken from PrivServer's listing of the existing file. An
						// entry is kept only if this session neither rewrote it nor marked it for
						// deletion.
						Enumeration entries=PrivServer.getPrivServer().getZipEntries(
							_resourceFilename).elements();

						while(entries.hasMoreElements())
						{
							ZipEntry ze = (ZipEntry)entries.nextElement();
							String existingPartname = ze.getName();
							if ((_contentTypesSaved.get(existingPartname)
								 == null) &&
								partsToDelete.get(existingPartname)==null)
							{
								zipEntriesToBePreserved.put(existingPartname, ze);
							}
						}

						if (zipEntriesToBePreserved.size() > 0)
						{
							/*
							 * Open the existing resource file
							 * so we can read the
							 * preserved entries and write them
							 * to the tmp zip file
							 */
							zis = new ZipInputStream(new BufferedInputStream(
								  new FileInputStream(_resourceFilename)));

							ZipEntry ze = null;
							// The old file is then streamed and each chosen entry copied whole;
							// entries not chosen are skipped over.
							while((ze=zis.getNextEntry())!=null)
							{
								String existingPartname = ze.getName();
								ZipEntry zePreserve = (ZipEntry)
									zipEntriesToBePreserved.get(
								existingPartname);

								if (zePreserve != null)
								{
									System.out.println(funcname +
									   "The user didn't attempt to overwrite or delete existing part " +
									    existingPartname + " with comment " +
									    ze.getComment() + "\n" +
									    "so we'll preserve it.");
									// Entries read through ZipInputStream carry no comment,
									// because zip comments live in the central directory, so the
									// content type is copied from the listed entry.
									ze.setComment(zePreserve.getComment());
									addZipEntry(ze, zis, zos);
								}
							}

							zis.close();
						}
					}

					// Closing writes the zip's central directory, and that must happen before the
					// file length is read below.
					zos.close();
				}
				catch (Exception xcp)
				{
					xcp.printStackTrace();
					throw new ResioXcp(ResioXcp.COMMIT_FAILED, xcp);
				}

				srcFile = new File(tmpZipFilename);
			} //end else clause zip file

			// The size is recorded even for a placeholder, which is never moved to the
			// destination.
			_resourceInfo.setResourceSize(srcFile.length());

			File dstFile = new File(_resourceFilename);



			// For a placeholder the staged file stays in _tmpdir and is deleted along with it
			// below.
			if (isPlaceHolderCmap)
			{
				// A placeholder is not written to the resource file;
				// only the ResourceInfo is returned.
				System.out.println(funcname +
					"The client just saved a placeholder for resource " +
					TextUtils.quote(dstFile.getAbsolutePath()) +
					"; we will return him a ResourceInfo but we won't actually write save any resource, ResourceInfo, or thumbnail.");
			}
			else
			{
				//First delete the dst file
				if (dstFile.delete())
					System.out.println(funcname +
					"Deleted old destination " +
					TextUtils.quote(dstFile.getAbsolutePath()));
				else if (dstFile.exists())
				{
					System.out.println(funcname +
					    "Failed to delete old destination " +
					    TextUtils.quote(dstFile.getAbsolutePath()));
					ResourceTokenManager.getInstance().reportProblemTokensByPathname(dstFile.getAbsolutePath());

					throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED,
										_resourceInfo.getResourceName());
				}


				//now do the rename and complain if the rename fails
				if (!srcFile.renameTo(dstFile))
				{
					ResourceTokenManager.getInstance().reportProblemTokensByPathname(dstFile.getAbsolutePath());
					System.out.println(funcname +
						"Failed to rename " +
						TextUtils.quote(srcFile.getAbsolutePath()) +
						" to " + TextUtils.quote(dstFile.getAbsolutePath()) +
						" Leaving behind temporary directory " + _tmpdir +
						" and throw ResioXcp.WRITE_RESOURCE_FAILED 36");
					throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED,
										_resourceInfo.getResourceName());
				}
				else
					System.out.println(funcname + "Renamed "
					    + TextUtils.quote(srcFile.getAbsolutePath()) +
					    " to " + TextUtils.quote(dstFile.getAbsolutePath()));
			}

			// Boolean.valueOf gives true only for the string "true" in any letter case; a missing
			// value reads as false.
			boolean isReindexing = Boolean.valueOf((String)_resourceInfo.
			    getTrans("isReindexing")).booleanValue();
			// The ResourceInfo is added to the folder only when a folder was given and this is not
			// a reindex.
			if ((_folderId != null) && (!isReindexing))
			{
				System.out.println(funcname + "The resource " + _resourceFilename +
				    " did not already exist. Adding its ResourceInfo now.");
				addResourceInfoToProject();
			}
            else
            {
				System.out.println(funcname + "The resource " + _resourceFilename +
				    " already existed; its contents are just being overwritten.");
            }


			_lastAccessTime = System.currentTimeMillis();

			// Cleanup failures are only logged. _tmpdir keeps its value, so a later
			// beginWritingResource on this same instance throws RESOURCE_BEING_SAVED, and each
			// instance therefore serves one write.
			try {
                if(deleteDirectory(_tmpdir))
                    System.out.println(funcname +
                                       "Successfully deleted temporary directory " +
                                       _tmpdir);
                else
                    System.out.println(funcname +
                                       "Failed to delete temporary directory " +
                                       _tmpdir);
			}
			catch (Throwable t) {
				t.printStackTrace();
				System.out.println(funcname +
                        "Failed to delete temporary directory " +
                        _tmpdir);
			}

			// A reindex returns here, skipping the project sync, image generation and thumbnails.
			if (isReindexing)
				return _resourceInfo;

			// Only ObjectId-addressed resources are synced through ProjectManager; URL-addressed
			// ones are not.
			if (!IOUtils.isURL(_resourceId)) {
				ProjectManager.syncResourceInfo(_resourceInfo);
			}

			// This flag is set only on the HTML path, which also dropped htmljpeg. The service is
			// asked for the image, and the thumbnail is marked pending instead of being queued.
			if (callImageGenerationService)
			{
				CmapImageService.doImageGeneration(getResourceInfo(), _folderId);	
				ProjectManager.setPendingThumbnail(getResourceInfo().getResourceId(), true);
			}
			else if (_generateThumbnails)
			{
				// Only create thumbnails for images, map resources,
				// videos and pdfs.

				MIMEType mimeType = _resourceInfo.getResourceMIMETypeRef();
				if (mimeType != null)
				{
					String majorType = mimeType.getMajorType();
					String minorType = mimeType.getMinorType();

					// Example: image/png and application/pdf are queued, while text/plain is not.
					// The image major type is compared without case, but x-cmap and video must
					// match exactly.
					if ((majorType != null &&
							(majorType.equalsIgnoreCase("image") ||
								majorType.equals("x-cmap") ||
								majorType.equals("video"))) ||
						(minorType != null &&
							minorType.equalsIgnoreCase("pdf")))
					{
						// A placeholder map is queued as the empty-cmap type rather than as a
						// normal element.
						if ( !isPlaceHolderCmap )
						{
							System.out.println(
							    funcname + "Queueing non-empty " +
							    "resource " + dstFile.getAbsolutePath() +
							    " for thumbnail generation.");
							ThumbnailList.getInstance().addElement(
							    new ThumbnailElement(
							        _resourceInfo.getResourceId() ));
						}
						else //This is an EmptyCmap just queue a simple event
						{
							System.out.println(
							    funcname + "Queueing empty Cmap " +
							    dstFile.getAbsolutePath() +
							    " for thumbnail generation.");

							ThumbnailList.getInstance().addElement(
							    new ThumbnailElement(
							        _resourceInfo.getResourceId(),
								ThumbnailElement.TYPE_EMPTY_CMAP ));
						}
					} // end  thumbnails
				} //end it was possible to know the mimetype
			}

			return _resourceInfo;

	}

	/**
	 * Adds the ResourceInfo to the folder, replacing any existing
	 * ResourceInfo with the same name and MIME type.
	 */
	private void addResourceInfoToProject()
	{	
		String funcname = "WriteInfo::addResourceInfoToProject: ";
		ResourceInfo existingRI = null;

		// A failed lookup is logged and treated as if no earlier ResourceInfo existed.
		try
		{
		    existingRI =
			WriteManager.findResourceInfoByNameAndMIMEType(
			_folderId, _resourceInfo.getResourceName(),
			_resourceInfo.getResourceMIMETypeRef(),true);
		}
		catch (Exception e) {
		    e.printStackTrace();
		}

		if (existingRI != null)
		{
			System.out.println(funcname + "Found an existing ResourceInfo for " +
			    _resourceFilename + ". Will replace it with the new ResourceInfo.");

			// The folder entry and the resource entry are removed in separate try blocks, so a
			// failure in one still lets the other run.
			try
			{
				ProjectManager.deleteResourceInfoFromFolder(_folderId,
					existingRI.getResourceId());
				System.out.println(funcname + "Successfully deleted the existing " +
				    "ResourceInfo for " + _resourceFilename);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(funcname + "Failed to delete the existing " +
				    "ResourceInfo for " + _resourceFilename);
			}

			try
			{
				ProjectManager.deleteResourceEntry(existingRI.getResourceId());
				System.out.println(funcname + "Successfully deleted the " +
				    "ResourceEntry with resourceId " +
				    existingRI.getResourceId() + " for " + _resourceFilename);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(funcname + "Failed to delete the " +
				    "ResourceEntry with resourceId " +
				    existingRI.getResourceId() + " for " + _resourceFilename);
			}
		}

		// The added time is always set to now, while the modified time is set only when the info
		// has none.
		ExtDate now = new ExtDate();
		_resourceInfo.setTimeResourceAddedRef(now);

		if (_resourceInfo.getTimeResourceModifiedRef() == null)
			_resourceInfo.setTimeResourceModifiedRef(now);


		try
		{
			// A failure to add is logged and not thrown, so doneWritingResource still returns
			// normally.
			ProjectManager.addResourceInfoToFolder(_folderId,
				_resourceInfo);
			System.out.println(funcname + "Successfully added new ResourceInfo " +
			    "for " + _resourceFilename);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(funcname + "Failed to add new ResourceInfo " +
			    "for " + _resourceFilename);
		}
	}

	/**
	 * Copies the stream into a new entry in 2048-byte chunks and closes the entry, but leaves the
	 * input stream open. When the input is a ZipInputStream, read returns -1 at the end of the
	 * current entry, so only that entry is copied.
	 */
	private void addZipEntry(ZipEntry ze, InputStream is, ZipOutputStream zos)
		throws Exception
	{
		byte[] bytes = new byte[2048];
		zos.putNextEntry(ze);
		int count;
		while((count = is.read(bytes)) >= 0)
		{
			zos.write(bytes, 0, count);
		}
		zos.closeEntry();
	}

	public String getTmpdir() { return _tmpdir; }

	public ResourceInfo getResourceInfo()
	{ return _resourceInfo; }

	/**
	 * Removes every file and subdirectory under the shared scratch directory, including the
	 * temporary directories of any writes still in progress. Each failure is logged and the loop
	 * moves on to the next child.
	 */
	public static void clearRootScratchDirectory() 
	    throws nlk.exception.resio.ResioXcp
	{
		String funcname = "WriteInfo::clearRootScratchDirectory: ";

		File fStartDir = getRootScratchDirectory();

		if (!fStartDir.exists())
			return;

		String startDir = fStartDir.getAbsolutePath();

		String[] list = fStartDir.list();

		for (int i = 0; i < list.length; i++)
		{
			String candidateName = startDir + File.separator + list[i];
			File candidate = new File(candidateName);
			if (candidate.isDirectory())
			{
				if (!deleteDirectory(candidateName))
					System.out.println(funcname + "(" + startDir + ") failed to delete directory " +
						candidateName);
			}
			else
			{
				if (!candidate.delete())
					System.out.println(funcname + "(" + startDir + ") failed to delete file " +
						candidateName);
			}
		}
		return;
	}


	/**
	 * recursively delete this directory and all subdirectories
	 */
	public static boolean deleteDirectory(String startDir)
	{
		String funcname = "WriteInfo::deleteDirectory: ";

		System.out.println(funcname + '\'' + startDir + '\'');
		File fStartDir = new File(startDir);

		String[] list = fStartDir.list();
		// list() also returns null for a plain file, which is logged and then reported as true
		// without being deleted.
		if (list == null) {
			if (fStartDir.exists())
				System.out.println(funcname + "Error: Don't understand how directory " + startDir +
					" can exist, and yet dir.list() returned null! We won't try to remove this.");
			return true;
		}

		// Deletion stops at the first child that cannot be removed and returns false, leaving the
		// remaining children and the directory itself in place.
		for (int i = 0; i < list.length; i++)
		{
			String candidateName = startDir + File.separator + list[i];
			File candidate = new File(candidateName);
			if (candidate.isDirectory())
			{
				System.out.println(funcname + candidateName + " is a directory; so delete it recursively.");
				if (!deleteDirectory(candidateName))
				{
					System.out.println(funcname + "(" + startDir + ") failed to delete directory " +
						candidateName);
					return false;
				}
			}
			else
			{
				System.out.println(funcname + candidateName + " is just a file; so just delete it.");
				if (!candidate.delete())
				{
					System.out.println(funcname + "(" + startDir + ") failed to delete file " +
						candidateName);
					return false;
				}
			}
		}

		boolean success = fStartDir.delete();
		if (!success)
			System.out.println(funcname + "(" + startDir + ") failed to delete " + startDir);
		return success;

	}

	/**
	 * Synchronized and cached in a static field, so every instance shares one directory named
	 * ROOT_SCRATCH_DIR_NAME under the server's root folder. On failure the cache is left null and
	 * ResioXcp is thrown, so the next call tries again.
	 */
	public static synchronized File getRootScratchDirectory() 
	    throws nlk.exception.resio.ResioXcp
	{
		String funcname = "WriteInfo::getRootScratchDirectory: ";
		if (_rootScratchDirectory != null)
			return _rootScratchDirectory;

		_rootScratchDirectory = new File(
		    PrivServer.getPrivServer().
			getRootFolderPath() + File.separator +
			ROOT_SCRATCH_DIR_NAME);
		String _rootScratchPath = _rootScratchDirectory.getAbsolutePath();

		// A plain file occupying that path is deleted so that the directory can be created there.
		if (_rootScratchDirectory.exists() && !_rootScratchDirectory.isDirectory()) {
			//nuke it because it is ambiguous what it is.
			_rootScratchDirectory.delete();
		}

		if (!_rootScratchDirectory.exists()) {
			if (_rootScratchDirectory.mkdirs())
				System.out.println(funcname + "Successfully created " +
				    "Root scratch dir " + _rootScratchPath);
			else {
				System.out.println(funcname + "ERROR: Failed to create " +
				    "Root scratch dir " + _rootScratchPath);

				_rootScratchDirectory = null;
			}
		}
		else if (!_rootScratchDirectory.isDirectory())
		{
				System.out.println(funcname + "ERROR: Root scratch dir  " +
				    _rootScratchPath +
				    " is NOT a directory, so we can't use it for " +
				    "copying and creating resources.");
				_rootScratchDirectory = null;
		}

		if (_rootScratchDirectory == null) {
			throw new ResioXcp(ResioXcp.SCRATCH_DIRECTORY_ERROR, _rootScratchPath);
		}

		return _rootScratchDirectory;
	}

	/**
	 * Creates a randomly named directory, then tries a sibling named after base, adding a number
	 * while the name is taken. Example: with export and export(1) both present it makes export(2)
	 * and deletes the random one. If the named directory cannot be made, the random directory is
	 * returned.
	 */
	public static File createTmpDir(String base) 
	    throws nlk.exception.resio.ResioXcp
	{
		File tmpDir = createTmpDir();
		File parentDir = tmpDir.getParentFile();
		File newDir = new File(parentDir + File.separator + base);
		int index = 0;

		while (newDir.exists())
		{
			index++;
			newDir = new File(parentDir + File.separator +
			    base + "(" + index + ")");
		}

		if (newDir.mkdirs())
		{
			tmpDir.delete();
			return newDir;
		}
                else
                    return tmpDir;
	}

	/*
	 * Create a random temporary directory inside the root scratch
	 * directory of the server
	 */
	public static File createTmpDir() 
	    throws nlk.exception.resio.ResioXcp
	{
            String funcname = "WriteInfo::createTmpDir: ";

            String tmpdir = null;
            File file = null;
            File rootScratchDir = getRootScratchDirectory();
            int numTries = 0;
            do {
                numTries++;
                try {
                    if ( rootScratchDir == null )
                    {
                        System.out.println(funcname +
                            "Must try to create tmpdir in the " +
                            "system's default temporary directory.");
                        file = File.createTempFile("cmap", ".dir");
                    }
                    else
                    {
                        System.out.println(funcname +
                                           "Trying to create tmpdir in the " +
                                           "cmap root folder's scratch directory " +
                                           rootScratchDir.getAbsolutePath());

                        file = File.createTempFile("cmap", ".dir",
                                                   rootScratchDir);
                    }

                    System.out.println(funcname + "Trying to create tmpdir " +
                                       file.getAbsolutePath());

                    file.delete();
                    file.mkdir();
                    tmpdir = file.getAbsolutePath();
                    if ( numTries > 1 )
                    {
                        System.out.println(funcname + "Created tmpdir " +
                                           tmpdir + " but only after " +
                                           numTries + " tries.");
                        ExceptionLog.log(funcname + "Created tmpdir " +
                                         tmpdir + " but only after " +
                                         numTries + " tries.");
                    }
                    else
                        System.out.println(funcname + "Created tmpdir " +
                                           tmpdir + " on first try.");
                    return file;
                }
                catch (IOException xcp)
                {
                    xcp.printStackTrace();

                    if (tmpdir == null)
                        ExceptionLog.log(funcname +
                            "couldn't create tmpdir because " +
                            "File.createTempFile failed. numTries == " + numTries);
                    else
                        ExceptionLog.log(funcname +
                            "couldn't create tmpdir " + TextUtils.quote(tmpdir) +
                            " because File.createTempFile failed. numTries == " + numTries);

                    if (numTries > 10)
                    {
                        if (tmpdir == null)
                            System.out.println(funcname +
                                "couldn't create tmpdir because " +
                                "File.createTempFile failed " + numTries + " times.");
                        else
                            System.out.println(funcname +
                                "couldn't create tmpdir " + TextUtils.quote(tmpdir) +
                                " because File.createTempFile failed " + numTries + " times.");

                        throw new ResioXcp(ResioXcp.SCRATCH_DIRECTORY_ERROR, xcp);
                    }

                    try {Thread.sleep(50);}
			catch (Exception ignore) {}

                }
            } while (true);
	}

	/**
	 * Returns a new empty temporary file. If the scratch directory cannot be obtained, the error
	 * is printed and the system default temporary directory is used instead.
	 */
	public static File createTmpFile(String prefix, String extension)
            throws IOException
        {
            String funcname = "WriteInfo::createTmpFile: ";

            String tmpfile = null;
            File file = null;
            File rootScratchDir = null;

            try {
		rootScratchDir = getRootScratchDirectory();
            }
            catch (Exception xcp) {
		xcp.printStackTrace();
            }

            if ( rootScratchDir == null )
            {
                System.out.println(funcname +
                    "Must try to create tmpfile in the " +
                    "system's default temporary directory.");
                return(File.createTempFile(prefix, extension));
            }

            System.out.println(funcname +
                "Trying to create tmpfile in the " +
                "cmap root folder's scratch directory " +
                rootScratchDir.getAbsolutePath());

            // This can throw IOException...
            return(File.createTempFile(prefix, extension, rootScratchDir));
        }

        /**
         * Uses "cmap" as the prefix.
         */
        public static File createTmpFile(String extension)
            throws IOException
        {
            return createTmpFile("cmap", extension);
        }

    @Override
    public ObjectId getResourceId() {
	return _resourceId;
    }

	/**
	 * Decides whether the staged cmap file at pathname is a placeholder and caches the answer in
	 * _isPlaceHolderCmap. A value supplied by the caller always wins. Otherwise a missing file or
	 * one over 2048 bytes is not a placeholder, and a smaller file is deserialized and counts as a
	 * placeholder when it has no selected graphical rep or a canvas of 1 pixel or less in either
	 * direction. Example: a 1500-byte map with a 1x600 canvas is a placeholder.
	 */
	private boolean determineIfPlaceHolderCmap(String pathname)
	{
		String funcname = "WriteInfo::determineIfPlaceHolderCmap: ";
		System.out.println(funcname);
		File file = new File(pathname);
		if (_isPlaceHolderCmap != null)
		{
			System.out.println(funcname + "_isPlaceHolderCmap is already set (to " +
			    _isPlaceHolderCmap.booleanValue() + ") so a new client must be saving this Cmap" +
			    " whose destination will be " + _resourceFilename +
			    "; its length is " + file.length());
			return _isPlaceHolderCmap;
		}
		else
		{
			System.out.println(funcname + "_isPlaceHolderCmap is not yet set; " +
			    "this map " + _resourceFilename +
			    " must be from an old client; it is " + file.length() + " bytes long.");
			if (!file.exists())
			{
				_isPlaceHolderCmap = false;

				System.out.println(funcname + "Since _resourceFilename " +
				    _resourceFilename + " doesn't exist, we'll say " +
				    "_isPlaceHolderCmap == false.");
			}
			else if ( file.length() > 2048L ) {
				_isPlaceHolderCmap = false;

				System.out.println(funcname + "Since the size of _resourceFilename " +
				    _resourceFilename + " is " + file.length() +
				    " bytes, we'll say _isPlaceHolderCmap is false.");
			}
			else
			{
				ObjectInputStream ois = null;
				FileInputStream fis = null;
				try {

					fis = new FileInputStream(file);
					ois = new ObjectInputStream(fis);
					ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);

					ConceptMap cmap = null;
					try
					{
						cmap = (ConceptMap)ois.readObject();
					}
					catch (InvalidClassException ice)
					{
						System.out.println("IMAGEICON SVUID FIX: WriteInfo 2");

						try
						{
							fis.close();
						}
						catch (Throwable ignore) {}

						fis = new FileInputStream(file);
	
						ois =  new ObjectInputStream(new SerializationErrorFixer(fis));
						ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);
						cmap = (ConceptMap)ois.readObject();
					}
				
					GraphicalConceptMap gcm =
						(GraphicalConceptMap)cmap.getSelectedGraphicalRepRef();

					if (gcm == null)
					{
						_isPlaceHolderCmap = true;

						System.out.println(funcname +
						    "Since getSelectedGraphicalRepRef() returned null for _resourceFilename " +
						    _resourceFilename + " we'll say _isPlaceHolderCmap is true.");
					}
					else if (gcm.getCanvasWidth() <= 1 || gcm.getCanvasHeight() <= 1 )
					{
						_isPlaceHolderCmap = true;
						System.out.println(funcname +
						    "Since canvas width == " +
						    gcm.getCanvasWidth() +
						    " and canvas height ==  " +
						    gcm.getCanvasHeight() +
						    " for " + _resourceFilename +
						    " we'll say _isPlaceHolderCmap is true.");
					}
					else
					{
						_isPlaceHolderCmap = false;

						System.out.println(funcname +
						    "Since getSelectedGraphicalRepRef() returned non-null for _resourceFilename " +
						    _resourceFilename +
						    " we'll say _isPlaceHolderCmap is false.");
					}
				}
				catch (Exception e)
				{
					// Any failure to read a small file counts as a placeholder, so it gets the
					// empty-cmap thumbnail rather than a normal one.
					_isPlaceHolderCmap = true;

					e.printStackTrace();
					System.out.println(funcname +
						"Failed to instantiate an nlk.base.ConceptMap from file " +
						_resourceFilename +
						". It is very small (" +
						file.length() +
						" bytes); assume it's empty and generate the default " +
						"empty cmap thumbnail; we'll say _isPlaceHolderCmap is true.");
				}
				finally {
					try { ois.close(); } catch (Throwable ignore) {}
					try { fis.close(); } catch (Throwable ignore) {}
				}
			} // _resourceFilename has a legal size
		} //_isPlaceHolderCmap is not set
		System.out.println(funcname + "_isPlaceHolderCmap == " +
		    _isPlaceHolderCmap.booleanValue() + " for " + _resourceFilename);
		return _isPlaceHolderCmap;
	}

	/**
	 * Null until beginWritingResource, and its non-null value is what marks a write as already
	 * begun.
	 */
	private String _tmpdir;

	private ObjectId _resourceId;
	private ObjectId _folderId;

	private ResourceInfo _resourceInfo;
	/**
	 * Keyed by part name: the content type, the byte count as an Integer, and the accumulated
	 * write time as a Long. All three are created together in beginWritingResource.
	 */
	private Hashtable _contentTypesSaved;
	private Hashtable _numBytes;
	private Hashtable _timeToWritePart;

	/**
	 * Null means the placeholder state has not been decided yet; determineIfPlaceHolderCmap fills
	 * it in once.
	 */
	private Boolean _isPlaceHolderCmap;

	private int _totalBytesWritten=0;
	private long _totalWriteTime=0;

	private boolean _existingResourceFileIsMultipart = false;
	private boolean _resultingResourceFileIsMultipart = false;

	public static final String ROOT_SCRATCH_DIR_NAME = ".temp";

	public String _resourceFilename;
	public String _parentPathname;
	/**
	 * Shared by every instance and filled in lazily by getRootScratchDirectory.
	 */
	public static File _rootScratchDirectory;

        /**
         * Can only switch XML saving on: after forceSaveAsXml(true), a later call with false
         * leaves it on.
         */
        public void forceSaveAsXml(boolean forceSaveAsXml)
        {
            _saveAsXML = forceSaveAsXml || _saveAsXML;
        }

}
