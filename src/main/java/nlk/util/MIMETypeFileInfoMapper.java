/*
 * Resolves MIMEType values from file names and extensions, finds extensions for a type, strips
 * extensions from resource names, maps archive part names to type strings and swaps old and new
 * content type strings. Extension data lives in two pairs of static Hashtables, a regular pair and
 * a persistent pair, filled by addMIMETypeInfo and addPersistentMIMETypeInfo, usually through load
 * reading a MappingsLoader stream. Extension-to-type lookups check the persistent table first,
 * while getFileExtension checks the regular one first. Until the tables are filled, name lookups
 * give x-unknown.
 */
package nlk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.MIMEType;

public class MIMETypeFileInfoMapper {

  /**
   * Only the name and the directory flag are used, so a path that does not exist is judged by its
   * name alone.
   */
  public static MIMEType getMIMEType(File file) {
    return getMIMEType(file.getName(), file.isDirectory());
  }

  public static MIMEType getMIMETypeThorough(File file) {
    MIMEType mimeType = getMIMEType(file);
    // The extension-only retry runs only when the name lookup gave the x-unknown pair; any
    // exception while getting the extension keeps that pair.
    if (mimeType.equals(new MIMEType("x-unknown", "x-unknown"))) {
      MIMEType cfMIMEType = mimeType;
      try {
        // getExtension gives the lowercased extension without its dot, or null; null makes
        // getMIMETypeFromFileExtension return null, so x-unknown stays.
        cfMIMEType = getMIMETypeFromFileExtension(getExtension(file));
      } catch (Exception e) {
        return mimeType;
      }

      if (cfMIMEType != null) {
        // fall back to the lookup by the extension without the dot
        mimeType = cfMIMEType;
      }
    }

    return mimeType;
  }

  public static MIMEType getMIMEType(String filename, boolean isDirectory) {
    if (isDirectory) {
      // Directories map to the project type before the name is checked, so a null name is accepted
      // here.
      return new MIMEType("x-nlk-project", "x-binary");
    }

    if (filename == null) {
      throw new NullPointerException("filename");
    }

    int index = filename.lastIndexOf('.');
    // No dot, or a dot as the last character, gives x-unknown: for "notes." the index is 5 and 6
    // >= 6. A leading dot passes, so ".profile" is looked up as ".profile".
    if (index == -1 || index + 1 >= filename.length()) {
      return new MIMEType("x-unknown", "x-unknown");
    }

    // The key keeps its dot, so "Map.CMAP" is looked up as ".cmap", while getMIMETypeThorough
    // retries with the undotted "cmap".
    String ext = filename.substring(index);
    if (ext == null) {
      return new MIMEType("x-unknown", "x-unknown");
    }

    String extStr = ext.toLowerCase();
    String mimeTypeStr =
      (String)_persistentExtToMimeType.get(extStr);
    if (mimeTypeStr == null) {
      mimeTypeStr = (String)_extToMimeType.get(extStr);
    }

    if (mimeTypeStr == null) {
      return new MIMEType("x-unknown", "x-unknown");
    }

    // An exception while building the MIMEType from the stored string turns into x-unknown instead
    // of reaching the caller.
    try {
      return new MIMEType(mimeTypeStr);
    } catch(Exception xcp) {
      return new MIMEType("x-unknown", "x-unknown");
    }
  }

  /**
   * Uses the given string as the key, lowercased; a null extension or any exception from the
   * MIMEType constructor gives null rather than x-unknown.
   */
  public static MIMEType getMIMETypeFromFileExtension(String ext){
    if (ext == null) {
      return null;
    }
    String extStr = ext.toLowerCase();
    String mimeType = (String)_persistentExtToMimeType.get(extStr);
    if (mimeType == null) {
      mimeType = (String)_extToMimeType.get(extStr);
    }

    try {
        return new MIMEType(mimeType);
    } catch (Exception xcp) {
      return null;
    }

  }

  // remove the extension
  public static String  getResourceName(String filename, MIMEType mimeType){
    String name = null;
    // The extension is dropped only when the name's own extension maps to exactly this type: if
    // ".cmap" maps to x-cmap/x-storable, "Map.cmap" gives "Map" for that type and stays "Map.cmap"
    // for any other through the fallback below.
    if (mimeType.equals (new MIMEType("x-unknown", "x-unknown")) ||
	mimeType.getMajorType().equals("x-nlk-project")) {
	name = filename;
    }
    else {
      MIMEType filenameMIMEType = MIMETypeFileInfoMapper.getMIMEType(filename, false);
      if (filenameMIMEType.equals(mimeType)) {
	// okay to remove the extension -- variant of the filename MIME type
	name = MIMETypeFileInfoMapper.removeFileExtension(filename);
      }
    }
    if (name == null) {
      name = filename;
    }
    return name;
  }

  /**
   * Returns the first extension registered for the type, so the first registration is its default;
   * a null type or no entry gives an empty string.
   */
  public static String getFileExtension(MIMEType mimeType) {
    if (mimeType == null) {
      return "";
    }

    String mimeTypeStr = mimeType.toString().toLowerCase();

    Vector v = (Vector)_mimeTypeToExt.get(mimeTypeStr);
    if (v == null) {
      v = (Vector)_persistentMimeTypeToExt.get(mimeTypeStr);
    }
    if (v != null && v.size() != 0)
      return (String)v.elementAt(0);

    return "";
  }

  /**
   * Unlike the MIMEType overload, this one does not lowercase its key. The new Vector holds
   * regular extensions, then persistent ones, duplicates kept, and is empty when neither table
   * knows the type.
   */
  public static Vector getFileExtensions(String mimeTypeStr) {
    if (mimeTypeStr == null) {
      return null;
    }

    Vector v = new Vector(), v1, v2;
    v1 = (Vector)_mimeTypeToExt.get(mimeTypeStr);
    v2 = (Vector)_persistentMimeTypeToExt.get(mimeTypeStr);

    if (v1!=null)
      for (int i=0; i<v1.size(); i++)
	v.addElement(v1.elementAt(i));

    if (v2!=null)
      for (int i=0; i<v2.size(); i++)
	v.addElement(v2.elementAt(i));

    return v;
  }

  public static Vector getFileExtensions(MIMEType mimeType) {
    if (mimeType == null) {
      return null;
    }

    String mimeTypeStr = mimeType.toString().toLowerCase();
    return getFileExtensions( mimeTypeStr );
  }

  public static String removeFileExtension(String str) {
    // "." and ".." come back unchanged; anything else loses the text from its last dot, so "a.b.c"
    // gives "a.b" and ".profile" gives an empty string.
    if ( str.equals(".") || str.equals("..") )
      return str;

    int index = str.lastIndexOf('.');
    if (index < 0)
      return str;

    return str.substring(0, index);
  }

  public static void addMIMETypeInfo(String mimeType,  String ext){
    // The extension is appended even if already listed, and the extension-to-type entry replaces
    // any earlier one, so the last registration wins for that extension while the first stays the
    // type's default.
    String mimeTypeStr = mimeType.toLowerCase();
    String extStr = ext.toLowerCase();
    Vector v = (Vector)_mimeTypeToExt.get(mimeTypeStr);
    if (v==null) {
      v = new Vector();
      _mimeTypeToExt.put(mimeTypeStr, v);
    }
    v.addElement(extStr);
    _extToMimeType.put(extStr, mimeTypeStr);
  }

  public static void addPersistentMIMETypeInfo(String mimeType,  String ext){
    String mimeTypeStr = mimeType.toLowerCase();
    String extStr = ext.toLowerCase();
    Vector v = (Vector)_persistentMimeTypeToExt.get(mimeTypeStr);
    if (v==null) {
      v = new Vector();
      _persistentMimeTypeToExt.put(mimeTypeStr, v);
    }
    v.addElement(extStr);
    _persistentExtToMimeType.put(extStr, mimeTypeStr);
  }

  public static void load(MappingsLoader loader, boolean isPersistent) {
	System.out.println("MIMETypeFileInfoMapper: load (persistent == "+isPersistent+")");
    try {
      InputStreamReader isr = new InputStreamReader(loader.getInputStream());
      BufferedReader br = new BufferedReader(isr);

      boolean readFile = true;

      // "END" stops the read, a "MIMETYPE_FILEEXTENSION" line means the next line holds
      // "type|extension", and any other line is skipped; both tests ignore case.
      while (readFile) {
        String test = br.readLine();
        if (test.equalsIgnoreCase("END")) {
	  readFile = false;
        } else if (test.equalsIgnoreCase("MIMETYPE_FILEEXTENSION")) {
	  String data = br.readLine();
	  StringTokenizer st = new StringTokenizer(data,"|");
	  String mimeType = st.nextToken();
	  String extension = st.nextToken();
	  // StringTokenizer skips empty tokens, so "text/plain|" would leave no second token; this
	  // marker stands for the empty extension instead.
	  if (extension.equalsIgnoreCase("empty.string"))
	    extension = "";
	  System.out.println("mimeTypeMapper: adding "+ mimeType+ " '"+extension+"'");
	  if (isPersistent) 
	    addPersistentMIMETypeInfo(mimeType, extension);
	  else
	    addMIMETypeInfo(mimeType, extension);
	}
  	    
      }
    } catch (Exception e) { 
      // Any exception, including one from a stream ending before END (readLine then returns null),
      // ends the load here; mappings added before it stay.
      e.printStackTrace();
    }
  }


  private static String getExtension(File f) {
    if (f != null) {
      String filename = f.getName();
      int i = filename.lastIndexOf('.');
      // i > 0 rejects a leading dot and i < length-1 a trailing one, so ".profile" and "notes."
      // give null while "Map.CMAP" gives "cmap".
      if (i>0 && i<filename.length()-1) {
        return filename.substring(i+1).toLowerCase();
      }
    }

    return null;
  }

  // *************************
  // conversion zipfile parts

  private static Hashtable _zipFileMapping = new Hashtable();

  public static final String ANNOTATION_PART_NAME = "Annotations";
  public static final String PRESENTATION_PART_NAME = "presentation";
  public static final String PRINCIPAL_PART_NAME = "cmap";
  public static final String SOUP_CLIENT_PART_NAME = "soup_client_part";
  public static final String DISCUSSION_THREAD_PART_NAME = "DiscussionThreadInfo";
  public static final String RECORDER_PART_NAME = "MapHistory";
  public static final String XML_PART_NAME = "xmltext";
  /**
   * Same string as PRINCIPAL_PART_NAME, so both name the one "cmap" entry.
   */
  public static final String CMAP_PART_NAME = "cmap";

  static {
    // Keys must match in case, so "annotations" finds nothing while "Annotations" does.
    _zipFileMapping.put(PRINCIPAL_PART_NAME,          "x-cmap/x-storable");

    _zipFileMapping.put("htmltext",     "text/html");
    _zipFileMapping.put("htmljpeg",     "image/jpeg");
    _zipFileMapping.put("htmlfoot",     "text/html");
    _zipFileMapping.put("htmlindex",    "text/html");
    _zipFileMapping.put("htmlhead",	"text/html");

    _zipFileMapping.put(ANNOTATION_PART_NAME,  "x-annotations/x-storable");
    _zipFileMapping.put(DISCUSSION_THREAD_PART_NAME, "x-cmap/x-discussionthread");
    _zipFileMapping.put(PRESENTATION_PART_NAME,  "x-presentation/x-storable");
    _zipFileMapping.put(SOUP_CLIENT_PART_NAME,  "x-soup/x-storable");
    _zipFileMapping.put(RECORDER_PART_NAME,     "x-mapHistory/x-storable");
	_zipFileMapping.put("TransientTestPart", "x-transrg/x-storable");
  }

  public static String mapPartNameToMIMEType(String partname) {
    String str = (String)_zipFileMapping.get(partname);
    // Unmatched part names give the x-unknown pair as a plain string.
    if (str == null)
      str = "x-unknown/x-unknown";

    return str;
  }

  // *********************
  // data

  private static Hashtable _mimeTypeToExt = new Hashtable();
  private static Hashtable _extToMimeType = new Hashtable();
  private static Hashtable _persistentMimeTypeToExt = new Hashtable();
  private static Hashtable _persistentExtToMimeType = new Hashtable();
  
  private static MIMETypeFileInfoMapper _internalMapperObj = new MIMETypeFileInfoMapper();


  // New and old content type strings.

  public static final String MIMETYPE_CMAP_JSON   = "application/cmap+json";
  public static final String MIMETYPE_CMAP   = "application/cmap+xml";
  public static final String MIMETYPE_SOUP   = "application/cmap-soup+xml";
  public static final String MIMETYPE_RECORDER   = "application/cmap-recorder+xml";
  public static final String MIMETYPE_ANNOTATION = "application/cmap-annotation+xml";
  public static final String MIMETYPE_PRESENTATION = "application/cmap-presentation+xml";
  public static final String MIMETYPE_DISCUSSION_THREAD = "application/cmap-discussionthread+xml";

  /**
   * These equal values stored in the part table, so mapPartNameToMIMEType results for those parts
   * can go through switchContentType.
   */
  public static final String OLD_MIMETYPE_CMAP   = "x-cmap/x-storable";
  public static final String OLD_MIMETYPE_SOUP   = "x-soup/x-storable";
  public static final String OLD_MIMETYPE_RECORDER   = "x-mapHistory/x-storable";
  public static final String OLD_MIMETYPE_ANNOTATION = "x-annotations/x-storable";
  public static final String OLD_MIMETYPE_PRESENTATION = "x-presentation/x-storable";
  public static final String OLD_MIMETYPE_DISCUSSION_THREAD = "x-cmap/x-discussionthread";


  /**
   * This method will use the specified content type string and convert it preserving
   * its old and new format. If the content type is the new one, a conversion to
   * the old format will be made and vice versa. If some other content type sring
   * is passed, the same content type will be returned.
   */
  public static String switchContentType(String contentType){
    // New format
    if (contentType.equalsIgnoreCase( OLD_MIMETYPE_CMAP ))
      return MIMETYPE_CMAP;
    // Tests ignore case but results keep the constants' casing: "X-SOUP/X-STORABLE" gives
    // "application/cmap-soup+xml". MIMETYPE_CMAP_JSON has no old form and passes through
    // unchanged.
    if (contentType.equalsIgnoreCase( OLD_MIMETYPE_SOUP ))
      return MIMETYPE_SOUP;
    if (contentType.equalsIgnoreCase( OLD_MIMETYPE_RECORDER ))
      return MIMETYPE_RECORDER;
    if (contentType.equalsIgnoreCase( OLD_MIMETYPE_ANNOTATION ))
      return MIMETYPE_ANNOTATION;
    if (contentType.equalsIgnoreCase( OLD_MIMETYPE_PRESENTATION ))
      return MIMETYPE_PRESENTATION;
    if (contentType.equalsIgnoreCase( OLD_MIMETYPE_DISCUSSION_THREAD ))
      return MIMETYPE_DISCUSSION_THREAD;

    // Old format
    if (contentType.equalsIgnoreCase( MIMETYPE_CMAP ))
      return OLD_MIMETYPE_CMAP;
    if (contentType.equalsIgnoreCase( MIMETYPE_SOUP ))
      return OLD_MIMETYPE_SOUP;
    if (contentType.equalsIgnoreCase( MIMETYPE_RECORDER ))
      return OLD_MIMETYPE_RECORDER;
    if (contentType.equalsIgnoreCase( MIMETYPE_ANNOTATION ))
      return OLD_MIMETYPE_ANNOTATION;
    if (contentType.equalsIgnoreCase( MIMETYPE_PRESENTATION ))
      return OLD_MIMETYPE_PRESENTATION;
    if (contentType.equalsIgnoreCase( MIMETYPE_DISCUSSION_THREAD ))
      return OLD_MIMETYPE_DISCUSSION_THREAD;

    // Default case, don't convert it.
    return contentType;
  }


}
