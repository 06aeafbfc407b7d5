/*
 * Gives a caller either a whole resource file or one named part of a zipped resource file, and can
 * convert that part between its XML and Java-serialized forms. The constructor does all lookup up
 * front. It checks that the file exists, loads the zip entry table and normalizes the part name.
 * It then reads the matching entry's size and comment, using the comment as the content type, and
 * picks a conversion direction from the desired format. getInputStream and getResourceLength both
 * go through establishInputStream, which scans the zip to the entry and, when a conversion is due,
 * has convertData write a temp file and serves that file instead. release closes the stream,
 * deletes the temp file and notifies PrivServer, and close simply calls release.
 */
package nlk.resio;

import edu.cyverix.utils.SharedInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtclient.DTLinksPart;
import nlk.exception.resio.ResioXcp;
import nlk.presentation.PresentationList;
import nlk.soup.client.SoupClient;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.SerializationErrorFixer;
import nlk.xml.CXLExporter;
import nlk.xml.CXLImporter;
import nlk.xml.JSONImporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

//////////////////////////////////////////////////////////////////////
// Gives access to a resource file, or to one named part of a zipped
// resource file, optionally converting the part between its XML and
// Java-serialized forms.  The holder should eventually release the
// token by calling ResourceToken.release().
//////////////////////////////////////////////////////////////////////
public class ResourceToken implements AutoCloseable{
    /**
     * Passes a null desired format, so the token falls back to the Java-serialized default.
     */
    public ResourceToken(String partName, String pathname, 
						 ObjectId folderId, ObjectId resourceId, 
						 ResourceInfo resourceInfo, Hashtable zipEntries) throws ResioXcp {
	this(partName, pathname, folderId, resourceId, resourceInfo, zipEntries, null);
    }

    /**
     * Throws RESOURCE_FILE_NOT_FOUND when the path is missing and OPEN_RESOURCE_FAILED when the
     * entry table can't be loaded. It throws PART_NOT_FOUND when a named part is absent or the
     * file has no zip entries. A non-null zipEntries is used as given; null makes the constructor
     * fetch the table from PrivServer.
     */
    public ResourceToken(String partName, String pathname, 
						 ObjectId folderId, ObjectId resourceId, 
						 ResourceInfo resourceInfo, Hashtable zipEntries, String desiredFormat) throws ResioXcp {
        String funcname = "ResourceToken::<init>: ";
		_requester = SharedInfo.getRequester();
		_tokenId = new ObjectId();
		_partName = partName;
		_originalPartName = partName;
		_pathname = pathname;
		_folderId = folderId;
		_resourceId = resourceId;
		_resourceInfo = resourceInfo;
		_zipEntries = zipEntries;
		_desiredFormat = desiredFormat;
		if (_desiredFormat == null)
			_desiredFormat = CONTENT_FORMAT_DEFAULT;

		File file = new File(_pathname);
		if (!file.exists())
			throw new ResioXcp(ResioXcp.RESOURCE_FILE_NOT_FOUND, resourceId.toString());

		if (_zipEntries == null) {
			try {
				_zipEntries = PrivServer.getPrivServer().getZipEntries(_pathname);
			}
			catch (Exception xcp) {
				nonDebugPrintln(funcname + "Couldn't open file " + _pathname + " as a ZipFile");
				xcp.printStackTrace();
				throw new ResioXcp(ResioXcp.OPEN_RESOURCE_FAILED, xcp);
			}
		}
		// An empty entry table is taken to mean a plain, non-zip file, which can then only be
		// served whole.
		_isZipFile = !_zipEntries.isEmpty();
		
		// An empty name and "cmap" both mean the concept map. For example, "" on a zip with a
		// "cmap" entry becomes "cmap", while on a file without one it becomes null and the whole
		// file is served.
		if (_partName != null && (_partName.equals("") || _partName.equals("cmap"))) {
			if (_zipEntries.containsKey("cmap"))
				_partName = "cmap";
			else
				_partName = null;
		}
		
		// Without a part name the whole file is the resource.
		if (_partName == null) {
			// A whole-file token knows its length at once, so getResourceLength never needs to
			// open the file.
			_resourceLength = file.length();
			_resourceLengthEstablished = true;
			return;
		}
		
		if (!_isZipFile)
			throw new ResioXcp(ResioXcp.PART_NOT_FOUND, _partName);

		try {
			boolean requestedPartFound = false;
			ZipEntry ze = null;
			// Matching ignores case. Because the loop breaks at the match, _partNames gets
			// name-to-comment pairs only for entries up to and including the requested one.
			for (Enumeration entries = _zipEntries.elements(); entries.hasMoreElements(); ) {
				ze = (ZipEntry) entries.nextElement();
				String name = ze.getName();
				if (name != null) {
					String comment = ze.getComment();
					if (comment != null)
						_partNames.put(name, comment);
					if (name.equalsIgnoreCase(_partName)) {
						_resourceLength = ze.getSize();
						_resourceLengthEstablished = true;
						// The entry comment serves as the part's content type, and getContentType
						// and convertData rely on it.
						_realContentType = comment;
						requestedPartFound = true;
						break;
					}
				}
			}

			// A matching entry that has no comment is treated the same as a missing part.
			if (requestedPartFound && _realContentType != null) {
				// Can we convert the stored bits into the desired format?
				if (_realContentType != null) {
					// A conversion is set up only when the stored and desired forms differ.
					// Desired "x-serializable" with a stored type ending in "xml" means XML to
					// Java. Desired "xml" with a stored type starting with "x-" means Java to XML.
					// In either case the length stays unknown until the converted file exists.
					if (_desiredFormat.equalsIgnoreCase(CONTENT_FORMAT_SERIALIZABLE)) {
						if (_realContentType.endsWith("xml")) {
							_conversionDirection = CONVERT_XML_TO_JAVA;
							_resourceLengthEstablished = false;
						}
					}
					else if (_desiredFormat.equalsIgnoreCase(CONTENT_FORMAT_XML)) {
						if (_realContentType.startsWith("x-")) {
							_conversionDirection = CONVERT_JAVA_TO_XML;
							_resourceLengthEstablished = false;
						}
					}
				}
			}
			else
				throw new ResioXcp(ResioXcp.PART_NOT_FOUND, _partName);
		}
		catch (Exception xcp) {
			// Every failure in the search is rethrown as PART_NOT_FOUND, and only causes other
			// than a plain missing part are logged.
			if (xcp instanceof ResioXcp) {
				if (((ResioXcp) xcp).getCode() != ResioXcp.PART_NOT_FOUND) {
					nonDebugPrintln(funcname + "Exception occurred when searching for part named " + _partName + " in " + _pathname);
					xcp.printStackTrace();
				}
			}
			throw new ResioXcp(ResioXcp.PART_NOT_FOUND, _partName);
		}
    }

	
    /**
     * Only tells whether getInputStream has already opened a stream; it never opens one itself.
     */
    public boolean hasInputStream() {
        String funcname = "ResourceToken::hasInputStream: ";
		if (_inputStream != null)
			return true;
		else
			return false;
    }

    /**
     * Marks the token as accessed (see getSetWasAccessed). Later calls return the same cached
     * stream until closeInputStream clears it.
     */
    public InputStream getInputStream() {
        String funcname = "ResourceToken::getInputStream: ";
		_wasAccessed = true;
		if (_inputStream != null)
			return _inputStream;
		else {
			_inputStream = establishInputStream();
			return _inputStream;
		}
	}

    /**
     * Returns null instead of throwing when the file or the entry can't be opened.
     */
    private InputStream establishInputStream() {
        String funcname = "ResourceToken::establishInputStream: ";
		
		InputStream inputStream = null;
		// Once a conversion has produced a temp file, later opens read that file directly without
		// rescanning the zip. This happens, for example, after getResourceLength has triggered the
		// conversion.
		if (_convertedDataFile != null) {
			try {
				inputStream = new FileInputStream(_convertedDataFile);
				return inputStream;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (_partName == null) {
			try {
				inputStream = new FileInputStream(_pathname);
			}
			catch (Exception xcp) {
				nonDebugPrintln(funcname + "Couldn't open file " + this + " for input.");
				xcp.printStackTrace();
			}
			return inputStream;
		}
		else {
			// This lookup only feeds the sanity check, which logs a mismatch but never stops the
			// read.
			String contentType = (String) _partNames.get(_partName);
			contentTypeSanityCheck(contentType);
			try {
				// A ZipInputStream reads entries in order, so the part is found by skipping
				// entries until a case-insensitive name match. The stream is then left positioned
				// at that entry's data.
				inputStream = new ZipInputStream(new FileInputStream(_pathname));
			}
			catch (Exception xcp) {
				nonDebugPrintln(funcname + "Failed to open file " + this + " as a ZipFile");
				xcp.printStackTrace();
				return null;
			}
			ZipEntry ze = null;
			try {
				while ((ze = ((ZipInputStream) inputStream).getNextEntry()) != null) {
					if (ze.getName().equalsIgnoreCase(_partName))
						break;
				}
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
			}

			// ze is null when the entries ran out or reading failed before a match.
			if (ze == null) {
				nonDebugPrintln(funcname + "Could not find entry for _partName " + _partName + " in " + this + " this should not happen!");
				try {inputStream.close();} catch (Exception e) {}
				return null;
			}


			// The zip stream is used up by the conversion and closed, and the caller gets a stream
			// on the temp file instead. The temp file's size then replaces the zip entry size as
			// the resource length.
			if (_conversionDirection > 0) {
				_convertedDataFile = convertData(inputStream);
				try {inputStream.close();} catch (Exception e) {}
				inputStream = null;
				if (_convertedDataFile != null) {
					try {
						inputStream = new FileInputStream(_convertedDataFile);
						_resourceLength = new File(_convertedDataFile).length();
						_resourceLengthEstablished = true;
					}
					catch (Exception e) {
						e.printStackTrace();
						String filename = null;
						System.out.println(funcname + "Don't know why we failed to open an InputStream to _convertedDataFile " + _convertedDataFile);
					}
				}

				else
					System.out.println(funcname + "For file " + _pathname + " , failed to convert the XML for part " +
									   _partName + " back to Java-Serialized form. ");
							
			}
		}

		return inputStream;
	}


	// Writes the converted part to a temporary file and returns its path, or null on failure.
	private String convertData(InputStream inputStream) {
		// The part name picks the codec: cmap, Annotations, DiscussionThreadInfo, presentation or
		// soup_client_part. XML-to-Java decodes the XML and writes the object with an
		// ObjectOutputStream. Java-to-XML reads the object with an ObjectInputStream and saves it
		// as XML.
		String funcname = "ResourceToken::convertData: ";

		String returnVal = null;
		Object o = null;

		File tmpfile = null;
		String tmpfilename = null;
		InputStream in = null;
		OutputStream out = null;
		ObjectOutputStream oos = null;

		try {
			in = new BufferedInputStream(inputStream);
			tmpfile = WriteInfo.createTmpFile(".tmp");
			// The canonical path is what gets returned, later served by establishInputStream and
			// deleted by release.
			tmpfilename = tmpfile.getCanonicalPath();
			
			out = new BufferedOutputStream(new FileOutputStream(tmpfile));

			System.out.println(funcname + "Created tmpfile " + tmpfilename + " for _partName=" + _partName + " _realContentType=" + _realContentType);

			if (_conversionDirection == CONVERT_XML_TO_JAVA) {
				OMElement ome = null;
				if (_partName.equalsIgnoreCase("cmap"))
					o = CXLImporter.getDecodedMap(in);
				else if (_partName.equalsIgnoreCase("Annotations")) {
					ome = XMLHelper.loadXML(in);
					o = AnnotationsXMLHelper.fromXML(ome, _resourceId);
				}
				else if (_partName.equalsIgnoreCase("DiscussionThreadInfo")) {
					ome = XMLHelper.loadXML(in);
					o = DTLinksPartXMLHelper.fromXML(ome, _resourceId);
				}
				else if (_partName.equalsIgnoreCase("presentation")) {
					ome = XMLHelper.loadXML(in);
					o = PresentationXMLHelper.fromXML(ome);
				}
				else if (_partName.equalsIgnoreCase("soup_client_part")) {
					ome = XMLHelper.loadXML(in);
					o = SoupClientXMLHelper.fromXML(ome);
				}
					
				oos = new ObjectOutputStream(out);
				oos.writeObject(o);
			}
			else if (_conversionDirection == CONVERT_JAVA_TO_XML) {
				// The concept map is written by CXLExporter straight to the temp path rather than
				// through out.
				if (_partName.equalsIgnoreCase("cmap")) {
					ObjectInputStream ois = new ObjectInputStream(in);
					ConceptMap cmap = null;
					try {
						cmap = (ConceptMap) ois.readObject();
					}
					catch (InvalidClassException ice) {
						System.out.println("IMAGEICON SVUID FIX: ResourceToken 1 !!! I DO NEED TO ADD THE FIX HERE SOMEHOW!!!");
						throw ice;
					}
					CXLExporter.writeEncodedMap(cmap, tmpfilename);
				}
				else {
					ObjectInputStream ois = new ObjectInputStream(in);
					OMElement ome = null;
					if (_partName.equalsIgnoreCase("Annotations")) {
						Annotations annotations = (Annotations) ois.readObject();
						ome = AnnotationsXMLHelper.toXML(annotations);
					}
					else if (_partName.equalsIgnoreCase("DiscussionThreadInfo")) {
						DTLinksPart dtLinksPart = (DTLinksPart) ois.readObject();
						ome = DTLinksPartXMLHelper.toXML(dtLinksPart);
					}
					else if (_partName.equalsIgnoreCase("presentation")) {
						PresentationList presentationList = (PresentationList) ois.readObject();
						// Presentation XML also embeds the concept map and annotations from the
						// same file. These are read with the static helpers, using the
						// presentation part's content type as the format hint.
						ome = PresentationXMLHelper.toXML(presentationList, getConceptMap(_realContentType, _pathname), getAnnotations(_realContentType, _pathname));
					}
					else if (_partName.equalsIgnoreCase("soup_client_part")) {
						SoupClient soupClient = (SoupClient) ois.readObject();
						ome = SoupClientXMLHelper.toXML(soupClient);
					}

					XMLHelper.saveXML(ome, out, true);
				}
			}
		}
		catch (Throwable t) {
			// Any Throwable is logged and turned into a null return, which establishInputStream
			// reports as a failed conversion.
			if (_conversionDirection == CONVERT_XML_TO_JAVA)
				System.out.println(funcname + "Failed to convert the XML for _partName " + _partName + " _pathname " + _pathname + " to Java-Serialized form.");
			else
				System.out.println(funcname + "Failed to convert the Java-serialized for _partName " + _partName + " _pathname " + _pathname + " to XML form.");
			t.printStackTrace();
			return null;
		}
		finally {
			// The streams are flushed and closed with errors ignored. oos stays null on the
			// Java-to-XML path, and these catches absorb that.
			try {
				returnVal = tmpfilename;
				oos.flush();
			} catch (Exception e) {
			}
		    try {out.flush();} catch (Exception e) {}
			try {oos.close();} catch (Exception e) {}
			try {out.close();} catch (Exception e) {}

		}
		
		return returnVal;
	}
	

	/**
	 * Opens the path as a zip and positions the stream at partName, matching case-insensitively.
	 * If no entry matches, including a non-zip file whose scan finds no entries, it reopens the
	 * whole file instead. It returns null only when even that open fails.
	 */
	public static InputStream getInputStream(String partName, String pathname) {
        String funcname = "ResourceToken::getInputStream: ";
		InputStream inputStream = null;
		try {
			inputStream = new ZipInputStream(new FileInputStream(pathname));
		}
		catch (Throwable t) {
			System.out.println(funcname + "Failed to create a ZipInputStream for " + pathname);
			t.printStackTrace();
			return null;
		}
		ZipEntry ze = null;
		try {
			while ((ze = ((ZipInputStream) inputStream).getNextEntry()) != null) {
				if (ze.getName().equalsIgnoreCase(partName))
					break;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		// ze is non-null only when the loop stopped on a matching entry.
		if (ze != null)
			return new BufferedInputStream(inputStream);
		else {
			// Part not found: fall back to reading the whole file.
			try {
			inputStream.close();
			}
			catch (Exception xcp) { }
			try {
				return new BufferedInputStream(new FileInputStream(pathname));
			}
			catch (Exception xcp) {
				return null;
			}
		}
		
	}

	
	/**
	 * Picks the decoder from the content type: an "xml" ending means CXL and a "json" ending means
	 * JSON, while an "x-" prefix means Java serialization. Any other type, or any failure, gives
	 * null.
	 */
	public static ConceptMap getConceptMap(String contentType, String pathname) {
        String funcname = "ResourceToken::getConceptMap: ";
		if (contentType == null)
			return null;

		InputStream inputStream = getInputStream("cmap", pathname);
		if (inputStream == null)
			return null;

		try {
			if (contentType.endsWith("xml")) {
				return CXLImporter.getDecodedMap(inputStream);
			}
			else if (contentType.endsWith("json")) {
				return JSONImporter.getDecodedMap(inputStream);
			}
			else if (contentType.startsWith("x-")) {
				ObjectInputStream ois = new ObjectInputStream(inputStream);
				ConceptMap cmap = null;
				try {
					cmap = (ConceptMap) ois.readObject();
				}
				catch (InvalidClassException ice) {
					System.out.println("IMAGEICON SVUID FIX: ResourceToken 2");

					// The first stream may be partly consumed, so the part is reopened from the
					// start and read again through SerializationErrorFixer.
					try { inputStream.close(); }
					catch(Exception e){}
					// reopen the part and read it through SerializationErrorFixer
					inputStream = getInputStream("cmap", pathname);
					if (inputStream==null) //can't do anything more if this fails too
						throw ice;
					ois = new ObjectInputStream(new SerializationErrorFixer(inputStream));
					
					cmap = (ConceptMap) ois.readObject();
				}
				return cmap;
			}

			else
				return null;
		}
		catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
		finally {
			// After a retry this closes the reopened stream, because inputStream was reassigned.
			try {inputStream.close();} catch (Exception e) {}
		}
	}

	/**
	 * Same pattern as getConceptMap, but it has no JSON case.
	 */
	public static Annotations getAnnotations(String contentType, String pathname) {
        String funcname = "ResourceToken::getAnnotations: ";
		if (contentType == null)
			return null;

		InputStream inputStream = getInputStream("Annotations", pathname);
		if (inputStream == null)
			return null;

		
		try {
			if (contentType.endsWith("xml")) {
				OMElement ome = XMLHelper.loadXML(inputStream);
				return AnnotationsXMLHelper.fromXML(ome);
			}
			else if (contentType.startsWith("x-")) {
				ObjectInputStream ois = new ObjectInputStream(inputStream);
				return (Annotations) ois.readObject();
			}
			else
				return null;
		}
		catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
		finally {
			try {inputStream.close();} catch (Exception e) {}
		}
	}
	

    /**
     * The length comes from the file size, the zip entry size, or, once converted, the temp file
     * size. ZipEntry.getSize gives -1 when the zip doesn't record a size. When a conversion is
     * pending, this runs it and closes the stream, leaving the temp file in place for later opens.
     */
    public long getResourceLength() {
        String funcname = "ResourceToken::getResourceLength: ";
		if (_resourceLengthEstablished)
			return _resourceLength;
		else {
			InputStream inputStream = establishInputStream();
			try {inputStream.close(); } catch (Exception e) { e.printStackTrace(); }
			return _resourceLength;
		}
	}

        
    public void closeInputStream() {
        String funcname = "ResourceToken::closeInputStream: ";
		if (_inputStream == null)
			return;
		try {_inputStream.close();} catch (Exception e) {}
		// Clearing the field lets the next getInputStream open a fresh stream.
		_inputStream = null;
    }

    /**
     * Releases the stream and the temp file, then notifies PrivServer for whole-file and cmap
     * tokens.
     */
    public void release() {
        String funcname = "ResourceToken::release (" + _requester + "): ";

        _released = true;
        closeInputStream();
		if (_convertedDataFile != null) {
			String tmpFilename = null;
			File f = new File(_convertedDataFile);
			if (!f.delete()) {
				System.out.println(funcname + "Failed to delete _convertedDataFile " + _convertedDataFile);
				if (!f.exists())
					System.out.println(funcname + "Apparently it doesn't exist.");
				else
					System.out.println(funcname + "It exists, so I don't know why we can't delete it.");
			}
			_convertedDataFile = null;
		}
		
		// Only whole-file and cmap tokens notify PrivServer; other part tokens release silently.
		if ((_partName == null) || (_partName.equals("cmap")))
			PrivServer.getPrivServer().notifyServiceResourceTokenReleased(getFolderId(), getResourceId(), 
																		  null);
    }

    @Override
    public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(_requester+":");
		sb.append(_tokenId+":");
		sb.append(_pathname+":");
		sb.append(_partName+":");
		if (_inputStream != null)
			sb.append("INPUT_OPENED:");

		return sb.toString();
    }

    public String getPartName() { return _partName; }
    public String getOriginalPartName() { return _originalPartName; }
    public String getPathname() { return _pathname; }
    public ObjectId getFolderId() { return _folderId; }
    public ObjectId getResourceId() { return _resourceId; }

    public ResourceInfo getResourceInfo() { return _resourceInfo; }
    /**
     * While a conversion is set up, this reports the switched type, meaning the type of what the
     * stream actually delivers. getRealContentType keeps the stored type.
     */
    public String getContentType() {
        String funcname = "ResourceToken::getContentType: ";
		String returnVal = null;
		if (_conversionDirection > 0)
			returnVal = MIMETypeFileInfoMapper.switchContentType(_realContentType);
		else
			returnVal = _realContentType;

		return returnVal;
	}
	

    public String getRealContentType() { return _realContentType; }

    /**
     * Holds the comments only for the entries the constructor scanned before its match.
     */
    public Hashtable getPartNames() { return _partNames; }
    public void setPartNamesMap(Hashtable h) { _partNamesMap = h; }
    public Hashtable getPartNamesMap() { return _partNamesMap; }
    
    public ObjectId getId() { return _tokenId; }

    @Override
    public void close() {
		release();
    }
    
    /**
     * Returns the previous flag and stores the new one, so a caller can test and reset it in one
     * step. The flag starts true and is set true by every getInputStream call.
     */
    protected boolean getSetWasAccessed(boolean b) {
        boolean wasAccessed = _wasAccessed;
        _wasAccessed = b;
        return wasAccessed;
    }

    public String getRequester() {
        return _requester;
    }

    private void nonDebugPrintln(String str) {
	System.out.println(str);
    }

	/**
	 * Only logs; a mismatch doesn't change what establishInputStream does.
	 */
	private void contentTypeSanityCheck(String contentType) {
		String funcname = "ResourceToken::contentTypeSanityCheck: ";

		if (contentType == null || _realContentType == null || !contentType.equals(_realContentType))
			System.out.println(funcname + "Programmer error: contentType should  equal _realContentType but contentType == " + 
							   contentType + " and _realContentType == " + _realContentType);
	}


    private Hashtable _partNames = new Hashtable();
    /**
     * Keyed by entry name with ZipEntry values, as the constructor's containsKey check and element
     * casts assume. An empty table marks a non-zip file.
     */
    public Hashtable _zipEntries;
    private Hashtable _partNamesMap;
    private boolean _released = false;
    private ObjectId _tokenId;
    private String _partName;
    private String _originalPartName;  // The part name as requested, before it may have been changed to 'cmap' or null.
    private String _pathname;
    private String _realContentType;
    private ObjectId _folderId;
    private ObjectId _resourceId;
    private ResourceInfo _resourceInfo;
    private long _resourceLength;
    private String _requester;
	/**
	 * Compared case-insensitively with CONTENT_FORMAT_SERIALIZABLE and CONTENT_FORMAT_XML; it is
	 * never null after construction.
	 */
	public String _desiredFormat;

    private InputStream _inputStream;
    private boolean _isZipFile = false;
    private boolean _wasAccessed = true;

    private boolean _debug = false;

	/**
	 * Path of the temp file made by convertData. It is reused by later opens and deleted by
	 * release.
	 */
	private String _convertedDataFile;
	public static String CONTENT_FORMAT_SERIALIZABLE = "x-serializable";
	public static String CONTENT_FORMAT_XML = "xml";
	public static String CONTENT_FORMAT_DEFAULT = CONTENT_FORMAT_SERIALIZABLE;
	private boolean _resourceLengthEstablished = false;

	/**
	 * The "_conversionDirection > 0" checks count any non-zero value as a pending or finished
	 * conversion.
	 */
	private static int CONVERT_NOTHING		= 0;
	private static int CONVERT_XML_TO_JAVA	= 1;
	private static int CONVERT_JAVA_TO_XML	= 2;
	public int _conversionDirection			= CONVERT_NOTHING;
}
