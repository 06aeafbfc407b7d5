/*
 * Serializes a concept map into CXL XML by driving a SAX ContentHandler. The public entry points
 * choose the target (byte array, String, file or Writer), and all of them end in the
 * eight-argument doEncode. That method opens the cmap root, writes the res-meta block through
 * writeMetaData and then the map block through writeContentData. writeContentData shares one
 * Hashtable of named work lists among the element writers: the node, connection, resource and
 * style writers collect graphical forms, style sheets, images and extra properties into it, and
 * later writers emit those lists, so the writers must run in the order writeContentData calls
 * them. A single AttributesImpl is reused for every element and is cleared before each new set of
 * attributes. All output passes through MyUTF8OutputStream, which drops characters invalid in XML
 * and rewrites the encoding named in the XML declaration to UTF-8.
 */
package nlk.xml;

import core.util.SysUtils;

import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtColor;
import nlk.base.ExtDate;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.ExtPoint;
import nlk.base.ExtVector;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.LocalStyleInfo;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.SimpleCMapComp;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.util.base64.Base64Utils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A class that encodes (exports) a <CODE>ConceptMap</CODE> into CXL.
 */
public class CXLExporter
{
  /**
   * Namespace URIs announced for the default, dc, dcterms and vcard prefixes before the root
   * element; the prefixed element names in writeMetaData rely on these bindings.
   */
  public final static String DUBLIN_CORE_ELEMENTS_URI = "http://purl.org/dc/elements/1.1/";
  public final static String DUBLIN_CORE_TERMS_URI = "http://purl.org/dc/terms/";
  public final static String CMAP_URI = "http://cmap.quadenia.us/xml/cmap/";
  public final static String VCARD_URI = "http://www.w3.org/2001/vcard-rdf/3.0#";

  /**
   * Values for the version argument of doEncode. Only writeImages reads it: below CXL_3_0 the
   * Base64 image bytes go in a bytes attribute, and otherwise they go in the image element's text.
   */
  public static final int CXL_2_0 = 2;
  public static final int CXL_3_0 = 3;
  public static final int CXL_CURRENT_VERSION = CXL_3_0;


//////////////////////////////////////////////   BEGIN PUBLIC METHODS

  /**
   * Encodes (exports) a <CODE>ConceptMap</CODE> into CXL and returns the result
   * in a byte array.
   *
   * <p>
   * Note: This method includes the CXL meta data.
   * <p>
   *
   * @param cmap the ConceptMap
   * @return a byte array with the CXL version of the cmap encoded according to the CXL DTD.
   */
  public static byte[] getEncodedMapBytes(ConceptMap cmap) {
    // Goes through the four-argument doEncode with the current CXL version and metadata included.
    // It returns null when encoding throws, because doEncode catches the SAXException and prints
    // it.
    return doEncode(cmap, false, false);
  }


  /**
   * Same as <CODE>getEncodedMapBytes(cmap)</CODE>, but allows you to specify options.
   *
   * @param cmap the ConceptMap
   * @param onlyGraphStructure if set to true, the CXL returned does not include the stylesheets, appearance,
   *                           images, etc.
   * @param omitDeclaration if set to true, the CXL returned does not include the XML Declaration node <code><?xml ... ?></CODE>
   * @return a byte array with the CXL version of the cmap encoded according to the CXL DTD.
   * @see #getEncodedMapBytes(ConceptMap)
   */
  public static byte[] getEncodedMapBytes(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration ) {
    return doEncode(cmap, onlyGraphStructure, omitDeclaration);
  }

  
  /**
   * Encodes (exports) a <CODE>ConceptMap</CODE> into CXL and returns the result
   * in a String.
   *
   * @param cmap the ConceptMap
   * @return a String with the CXL version of the cmap encoded according to the CXL DTD.
   */
  public static String getEncodedMap(ConceptMap cmap) {
    // A null result from doEncode means the SAXException was already printed; it is passed on as
    // null rather than thrown.
    byte b[] = doEncode(cmap, false, false);
    if (b == null) {
      return null;
    }
    try {
      // The bytes came from an OutputStreamWriter set to UTF-8, so they are decoded with the same
      // charset.
      return new String(b, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  

  /**
   * Same as <CODE>getEncodedMap(cmap)</CODE>, but allows you to specify some options.
   *
   * @param cmap the ConceptMap
   * @param onlyGraphStructure if set to true, the CXL returned does not include the stylesheets, appearance,
   *                           images, etc.
   * @param omitDeclaration if set to true, the CXL returned does not include the XML Declaration node <code><?xml ... ?></CODE>
   * @return a String with the CXL version of the cmap encoded according to the CXL DTD.
   * @see #getEncodedMap(ConceptMap)
   */
  public static String getEncodedMap(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration ) {
    // Fixes the version to CXL_CURRENT_VERSION, which is CXL_3_0, so inline images are written as
    // element text rather than as an attribute.
    return getEncodedMap(cmap, onlyGraphStructure, omitDeclaration, CXL_CURRENT_VERSION);
  }
  
  
  /**
   * Same as <CODE>getEncodedMap(cmap)</CODE>, but allows you to specify some options.
   *
   * @param cmap the ConceptMap
   * @param onlyGraphStructure if set to true, the CXL returned does not include the stylesheets, appearance,
   *                           images, etc.
   * @param omitDeclaration if set to true, the CXL returned does not include the XML Declaration node <code><?xml ... ?></CODE>
   * @param version the CXL version to write
   * @return a String with the CXL version of the cmap encoded according to the CXL DTD.
   * @see #getEncodedMap(ConceptMap)
   */
  public static String getEncodedMap(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, int version ) {
    // Same null-on-failure contract as the one-argument getEncodedMap, but the caller's version is
    // passed through to writeImages.
    byte b[] = doEncode(cmap, onlyGraphStructure, omitDeclaration, version);
    if (b == null) {
      return null;
    }
    try {
      return new String(b, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  

  /**
   * Encodes the <CODE>StyleSheet</CODE> into CXL
   *
   * @param ss the StyleSheet to encode.
   * @return the CXL as a String.
   * @exception SAXException if an error occurred when encoding the StyleSheet into the CXL format.
   */
  public static String getEncodedStyleSheetAsString(StyleSheet ss) throws SAXException {
    String retStr = null;
    // The style sheet is wrapped in an otherwise empty map so the regular map encoder can write
    // it; the GraphicalConceptMap built over that map carries ss as its style sheet.
    ConceptMap cmap = new ConceptMap();
    GraphicalConceptMap gcmNew = new GraphicalConceptMap(cmap);
    gcmNew.setStyleSheet(ss);

    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    OutputStreamWriter osw = null;
    try {
       osw = new OutputStreamWriter(baos, "UTF-8");
      // omitMetaData is true, so the result holds no res-meta block, only the map element with its
      // style-sheet list. The ContentHandler is asked for us-ascii, while the bytes pass through a
      // UTF-8 writer.
      doEncode(cmap, false, false, true, osw, null, "us-ascii");
      // The buffer is read before the writer is closed in the finally block.
      retStr = baos.toString();
    } catch (UnsupportedEncodingException e) {
      // UnsupportedEncodingException is rethrown as SAXException, so callers handle a single
      // exception type.
      throw new SAXException("UTF-8 is not supported.");
    } finally {
      if (osw != null) {
        try { osw.close();  } catch (IOException ioe) { }
      }
    }
    return retStr;
  }
  
  
  
  /**
   * Encodes the <CODE>StyleSheet</CODE> into CXL and saves it to a file.
   *
   * @param ss the StyleSheet to encode.
   * @param filename the target file name.
   * @exception SAXException if an error occurred when encoding the StyleSheet into the CXL format.
   * @exception FileNotFoundException if an issue occured when saving to the given file.
   * @exception IOException if an issue occured when saving to the given file.
   */
  public static void writeEncodedStyleSheet(StyleSheet ss, String filename)
      throws SAXException, FileNotFoundException, IOException
  {
    // Same wrapping as getEncodedStyleSheetAsString, but the result is written to filename with
    // images inline and metadata omitted.
    ConceptMap cmap = new ConceptMap();
    GraphicalConceptMap gcmNew = new GraphicalConceptMap(cmap);
    gcmNew.setStyleSheet(ss);
    writeEncodedMap(cmap, filename, false, true);
  }
  
  

  /**
   * Encodes (exports) a <CODE>ConceptMap</CODE> into CXL and saves it to
   * a file (filename).
   *
   * @param cmap the ConceptMap
   * @param filename the target file name.
   * @exception SAXException if an error occured when encoding the ConceptMap into the CXL format.
   * @exception FileNotFoundException if an issue occured when saving the ConceptMap to the given file.
   * @exception IOException if an issue occured when saving the ConceptMap to the given file.
   */
  public static void writeEncodedMap(ConceptMap cmap, String filename)
      throws SAXException, FileNotFoundException, IOException
  {
    // Images stay inline and metadata is included; the returned array of file names is dropped.
    writeEncodedMap(cmap, filename, false, false);
  }


  /**
   * A Writer that drops characters which are not valid in XML and rewrites the
   * encoding in the XML declaration to UTF-8.
   */
  public static class MyUTF8OutputStream extends Writer
  {
    /**
     * The wrapped Writer receives all output, and close and flush go straight to it.
     */
    public MyUTF8OutputStream(Writer wr) { 
      super(); 
      _wr = wr;
    }

    /**
     * ASCII prefix of an XML declaration up to the opening quote of the encoding value; the output
     * is matched against it one byte at a time.
     */
    protected final byte[] declaration = "<?xml version=\"1.0\" encoding=\"".getBytes();
    /**
     * Set once the declaration check is over, either because the encoding was rewritten or because
     * the output did not start with the prefix. From then on, every valid character passes
     * straight through.
     */
    protected boolean bWroteEncoding = false;
    /**
     * True while the characters of the original encoding name are being dropped.
     */
    protected boolean bLookingForEndQuote = false;
    /**
     * Number of prefix bytes matched so far.
     */
    protected int currentPos = 0;
    protected Writer _wr = null;
 
    public void write(int c) throws IOException {
      // Characters that XMLHelper reports as invalid in XML are dropped at every stage, so they
      // never count toward the prefix match either.
      if (!XMLHelper.isValidXMLChar(c)) {
        return;
      }
      if (bWroteEncoding) {
        _wr.write(c);
      } else {
        // putInt stores c big-endian, so byte 3 is the low-order byte of the character, and that
        // byte is compared with the ASCII prefix.
        ByteBuffer bb = ByteBuffer.wrap( new byte[4]);
        bb.putInt(c);
        byte b = bb.get(3);
        // Example: for output starting <?xml version="1.0" encoding="us-ascii"?>, each prefix
        // character is passed through. When the quote after encoding= completes the match, UTF-8
        // is written, and the skip branch then drops the characters of us-ascii up to the closing
        // quote, giving encoding="UTF-8".
        if (currentPos < declaration.length && b == declaration[currentPos]) {
          currentPos++;
          _wr.write(c);
          if (currentPos >= declaration.length) {
            bLookingForEndQuote = true;
            _wr.write("UTF-8");
          }
        } else if (bLookingForEndQuote) {
          // skip the original encoding name up to its closing quote
          if (b == '"') {
            // The closing quote ends the rewrite and is itself written, so the attribute stays
            // well formed; the characters before it were discarded.
            bWroteEncoding = true;
            _wr.write(c);
          }
        } else {
          // The first character that breaks the prefix match ends the check for good. An example
          // is output starting with <cmap when the declaration is omitted; that character and all
          // later ones are written unchanged.
          bWroteEncoding = true;
          _wr.write(c);
        }
      }
    }
    
    public void close() throws IOException {
      _wr.close();
    }
    public void flush() throws IOException  {
      _wr.flush();
    }
    public void write(char[] cbuf, int off, int len) throws IOException {
      // Each char goes through write(int), so array writes also get the declaration check and the
      // XML character filtering.
      for (int i = off; i < off + len; i++) {
        write(cbuf[i]);
      }
    }
  }


  /**
   * Encodes (exports) a <CODE>ConceptMap</CODE> into CXL and saves it to
   * a file (filename).
   *
   * @param cmap the ConceptMap
   * @param filename the target file name.
   * @param bSeparateImageFiles a boolean indicator that requests that images be written out to separate relative image files
   *                            instead of by byte stream within the CXL file.
   * @param omitMetaData if true, the resource meta data is not exported.
   * @return a String array of the filenames (including the just-generated XML file name [element 0] and any image files generated [elements 1 through N]).
   * @exception SAXException if an error occured when encoding the ConceptMap into the CXL format.
   * @exception FileNotFoundException if an issue occured when saving the ConceptMap to the given file.
   * @exception IOException if an issue occured when saving the ConceptMap to the given file.
   */
  public static String[] writeEncodedMap(ConceptMap cmap, String filename, boolean bSeparateImageFiles,
                                         boolean omitMetaData)
      throws SAXException, FileNotFoundException, IOException
  {
    // A directory target is replaced by a file named cmap.cxl inside it.
    File f = new File(filename);
    if (f.isDirectory()) {
      f = new File(f, "cmap.cxl");
    }
    Vector<String> imgFiles = null;
    // The CXL file itself is handed to writeImages, which takes from it the base name and the
    // directory for image files; null keeps the images inline.
    File parent = (bSeparateImageFiles ? f : null);
    FileOutputStream fos = new FileOutputStream(f);
    BufferedOutputStream bStream = new BufferedOutputStream(fos);
    OutputStreamWriter osw = null;
    try {
       // The writer uses us-ascii, the same encoding the ContentHandler is created with in
       // doEncode.
       osw = new OutputStreamWriter(bStream, "us-ascii");
      // omitMetaData is forwarded, while the graph-structure and omit-declaration options stay
      // off.
      imgFiles = doEncode(cmap, false, false, omitMetaData, osw, parent, "us-ascii");
    } catch (UnsupportedEncodingException e) {
      throw new SAXException("UTF-8 is not supported.");
    } finally {
      if (osw != null) {
        try { osw.close();  } catch (IOException ioe) { }
      }
    }
    // Example: writing map.cxl with two separate images gives {"map.cxl", "relbkimg_map_0.jpg",
    // "relbkimg_map_1.jpg"}. Only the name of the CXL file is returned, not its path, and without
    // images the array has one element.
    String[] retNames = null;
    if (imgFiles == null || imgFiles.isEmpty()) {
      retNames = new String[1];
      retNames[0] = f.getName();
    } else {
      retNames = new String[imgFiles.size()+1];
      retNames[0] = f.getName();
      for (int i=0; i<imgFiles.size(); i++) {
        retNames[i+1] = imgFiles.elementAt(i);
      }
    }
    return retNames;
  }




  public static void writeEncodedMap(ConceptMap cmap, Writer writer)
      throws SAXException
  {
    // Writes a full document with metadata and the current version to writer. Images stay inline
    // because no parent file is given.
    doEncode(cmap, false, false, writer);
  }





//////////////////////////////////////////////   BEGIN HELPER METHODS

  protected static byte[] doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration) {
    // The byte-array path, used by getEncodedMapBytes and by the shorter getEncodedMap overloads.
    return doEncode(cmap, onlyGraphStructure, omitDeclaration, CXL_CURRENT_VERSION);
  }
  
  
  protected static byte[] doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, int version) {
    
    // 1024 only sets the buffer's first capacity; the buffer grows as needed.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    OutputStreamWriter osw = null;
    try {
      osw = new OutputStreamWriter(baos, "UTF-8");
    } catch ( UnsupportedEncodingException e1 ) {
      e1.printStackTrace();
      return null;
    }

    try {
      // Metadata is always included and no parent file is given, so images stay inline and the
      // returned file name list is ignored.
      doEncode(cmap, onlyGraphStructure, omitDeclaration, false, osw, null, "UTF-8", version);
    } catch ( SAXException e ) {
      e.printStackTrace();
      return null;
    }
    // The caller receives the raw buffer contents, which the writer produced as UTF-8.
    return baos.toByteArray();
  }


  protected static void doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, Writer wr)
      throws SAXException
  {
    // Delegates with no parent file, so images are embedded in the CXL.
    doEncode(cmap, onlyGraphStructure, omitDeclaration, wr, null);
  }

  protected static Vector<String> doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, Writer wr, File parent)
      throws SAXException
  {
    // Defaults: metadata included, current CXL version.
    return doEncode(cmap, onlyGraphStructure, omitDeclaration, false, wr, parent, "UTF-8", CXL_CURRENT_VERSION);
  }

  protected static Vector<String> doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, boolean omitMetaData, Writer wr, File parent, String format)
      throws SAXException
  {
    // Uses the current CXL version.
    return doEncode(cmap, onlyGraphStructure, omitDeclaration, omitMetaData, wr, parent, format, CXL_CURRENT_VERSION);
  }
  
  protected static Vector<String> doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, boolean omitMetaData, Writer wr, File parent, String format, int version)
      throws SAXException
  {
    // A null map fails here with SAXException, while the byte-array path turns that failure into a
    // null result.
    if (cmap == null) {
      throw new SAXException("cmap is NULL");
    }
    // The caller's writer is wrapped in MyUTF8OutputStream. The handler is asked for us-ascii
    // output, with the declaration omitted when omitDeclaration is set; a null handler is turned
    // into a SAXException.
    ContentHandler hd = XMLHelper.createContentHandler(new MyUTF8OutputStream(wr), omitDeclaration, "us-ascii");
    if (hd == null) {
      throw new SAXException("unable to create ContentHandler with the Writer.");
    }

    AttributesImpl atts = new XMLHelper().new MyAttribImpl();

    // The four prefix mappings are each started and ended before the root cmap element is opened.
    hd.startDocument();
    hd.startPrefixMapping("", CMAP_URI);
    hd.endPrefixMapping("");
    hd.startPrefixMapping("dc", DUBLIN_CORE_ELEMENTS_URI);
    hd.endPrefixMapping("dc");
    hd.startPrefixMapping("dcterms", DUBLIN_CORE_TERMS_URI);
    hd.endPrefixMapping("dcterms");
    hd.startPrefixMapping("vcard", VCARD_URI);
    hd.endPrefixMapping("vcard");

    hd.startElement("","","cmap",atts);

    // writeMetaData writes nothing when the map has no ResourceInfo.
    if (!omitMetaData) {
      writeMetaData(hd, atts, cmap.getResourceInfoRef());
    }
    // The returned list holds image file names only when parent is set and the full content is
    // written; otherwise it is null.
    Vector<String> vFileNames = writeContentData(hd, atts, cmap, onlyGraphStructure, parent, version);
    
    hd.endElement("","","cmap");
    hd.endDocument();
    return vFileNames;
  }


  /**
   * Writes res-meta into a document the caller has already started, after announcing the dc,
   * dcterms and vcard prefixes. startDocument and endDocument are left to the caller.
   */
  public static void doEncodeMetadata(ContentHandler ch, ResourceInfo ri)
      throws SAXException
  {
    AttributesImpl atts = new XMLHelper().new MyAttribImpl();

    ch.startPrefixMapping("dc", DUBLIN_CORE_ELEMENTS_URI);
    ch.endPrefixMapping("dc");
    ch.startPrefixMapping("dcterms", DUBLIN_CORE_TERMS_URI);
    ch.endPrefixMapping("dcterms");
    ch.startPrefixMapping("vcard", VCARD_URI);
    ch.endPrefixMapping("vcard");

    writeMetaData(ch, atts, ri);
  }

  /**
   * Encodes ResourceInfo item, including XML Declaration and Namespace Indications
   * @param ri ResourceInfo
   * @return the XML Standalone-string representation of the ResourceInfo
   */
  public static String doEncodeMetadata(ResourceInfo ri)
  {
    // Includes both the XML declaration and the namespace prefix announcements.
    return doEncodeMetadata(ri, true, true);
  }
  
  public static String doEncodeMetadata(ResourceInfo ri, boolean includeXMLDeclaration, boolean includeNamespaces)
  {
    if (ri == null) {
      return null;
    }

    // The Xerces serializer is configured for us-ascii output with one-space indentation, CRLF
    // line ends and wrapping at 256 columns. The declaration it writes is rewritten to UTF-8 by
    // MyUTF8OutputStream.
    OutputFormat of = new OutputFormat("XML", "us-ascii", true);
    of.setIndent(1);
    of.setIndenting(true);
    of.setLineSeparator("\r\n");
    of.setLineWidth(256);  //wrap lines at this length
    of.setOmitXMLDeclaration(!includeXMLDeclaration);
    StringWriter sw = new StringWriter ();
    XMLSerializer serializer = new XMLSerializer (new MyUTF8OutputStream(sw), of);
    // Namespace handling in the serializer is turned off, so prefixed element names such as
    // dc:title are written as plain qualified names.
    serializer.setNamespaces(false);
    AttributesImpl atts = new XMLHelper().new MyAttribImpl();

    ContentHandler hd = null;
    try {
      // Any failure, whether creating the handler or writing, gives null after the error is
      // printed.
      hd = serializer.asContentHandler ();
    } catch (IOException e) {
      System.out.println("Error creating content handler");
      e.printStackTrace();
      return null;
    }

    try {
      hd.startDocument();
      if (includeNamespaces) {
        hd.startPrefixMapping("dc", DUBLIN_CORE_ELEMENTS_URI);
        hd.endPrefixMapping("dc");
        hd.startPrefixMapping("dcterms", DUBLIN_CORE_TERMS_URI);
        hd.endPrefixMapping("dcterms");
        hd.startPrefixMapping("vcard", VCARD_URI);
        hd.endPrefixMapping("vcard");
      }

      writeMetaData(hd, atts, ri);
      hd.endDocument();
      // The StringWriter holds the whole serialized text once endDocument has been called.
      return sw.toString();

    } catch (SAXException e) {
      e.printStackTrace();
      return null;
    }
  }


  /**
   * Writes the resource meta data as a <res-meta> element made of Dublin Core
   * elements, with vCard elements for the creator, contributor and rights holder.
   * dc:source holds "cmap:ServerId:FolderId:ResourceId" when any of those ids is known.
   */
  protected static void writeMetaData(ContentHandler hd, AttributesImpl atts, ResourceInfo ri)
         throws SAXException
  {
    // With no ResourceInfo there is no res-meta element at all, not even an empty one.
    if (ri == null) {
      return;
    }
    // atts is cleared once and never filled in this method, so every metadata element, including
    // those from writeOneElement, is written without attributes.
    atts.clear();
    hd.startElement("","","res-meta",atts);

    ObjectId idTmp = null;
    String sTmp = null;
    ExtDate date = null;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    
    // Null and empty strings are treated alike: no element is written.
    sTmp = ri.getResourceName();
    if (sTmp != null && sTmp.length() > 0) {
      writeOneElement(hd, atts, "dc:title", sTmp);
    }
    sTmp = ri.getResourceDescription();
    if (sTmp != null && sTmp.length() > 0) {
      writeOneElement(hd, atts, "dc:description", sTmp);
    }
    // getKeywords must not return null, and each keyword is cast to String. The keywords become
    // one comma-joined dc:subject; for example, ["physics","energy"] gives physics,energy.
    Vector keywords = ri.getKeywords();
    if (!keywords.isEmpty()) {
      StringBuffer sb = new StringBuffer();
      Object[] words = keywords.toArray();
      sb.append((String)words[0]);
      for (int i=1; i<words.length; i++) {
        sb.append(",");
        sb.append((String)words[i]);
      }
      writeOneElement(hd, atts, "dc:subject", sb.toString());
    }

    // The creator, author and owner blocks follow one pattern. The wrapper element is written only
    // when at least one of name, email or organization is non-empty, and inside it vcard:FN,
    // vcard:EMAIL and vcard:ORG with vcard:Orgname appear only for the non-empty ones.
    String name = ri.getResourceCreator();
    String email = ri.getResourceCreatorEmail();
    String org = ri.getResourceCreatorOrganization();
    if ((name != null && name.length() > 0) || 
        (email != null && email.length() > 0) || 
        (org != null && org.length() > 0)) 
    {
      hd.startElement("","","dc:creator",atts);
      if (name != null && name.length() > 0) {
        writeOneElement(hd, atts, "vcard:FN", name);
      }
      if (email != null && email.length() > 0) {
        writeOneElement(hd, atts, "vcard:EMAIL", email);
      }
      if (org != null && org.length() > 0) {
        hd.startElement("","","vcard:ORG",atts);
         writeOneElement(hd, atts, "vcard:Orgname", org);
         hd.endElement("","","vcard:ORG");
      }
      hd.endElement("","","dc:creator");
    }

    // The resource author is exported as dc:contributor.
    name = ri.getResourceAuthor();
    email = ri.getResourceAuthorEmail();
    org = ri.getResourceAuthorOrganization();
    if ((name != null && name.length() > 0) || 
        (email != null && email.length() > 0) || 
        (org != null && org.length() > 0)) 
    {
      hd.startElement("","","dc:contributor",atts);
      if (name != null && name.length() > 0) {
        writeOneElement(hd, atts, "vcard:FN", name);
      }
      if (email != null && email.length() > 0) {
        writeOneElement(hd, atts, "vcard:EMAIL", email);
      }
      if (org != null && org.length() > 0) {
        hd.startElement("","","vcard:ORG",atts);
         writeOneElement(hd, atts, "vcard:Orgname", org);
         hd.endElement("","","vcard:ORG");
      }
      hd.endElement("","","dc:contributor");
    }

    // The resource owner is exported as dcterms:rightsHolder.
    name = ri.getResourceOwner();
    email = ri.getResourceOwnerEmail();
    org = ri.getResourceOwnerOrganization();
    if ((name != null && name.length() > 0) || 
        (email != null && email.length() > 0) || 
        (org != null && org.length() > 0)) 
    {
      hd.startElement("","","dcterms:rightsHolder",atts);
      if (name != null && name.length() > 0) {
        writeOneElement(hd, atts, "vcard:FN", name);
      }
      if (email != null && email.length() > 0) {
        writeOneElement(hd, atts, "vcard:EMAIL", email);
      }
      if (org != null && org.length() > 0) {
        hd.startElement("","","vcard:ORG",atts);
         writeOneElement(hd, atts, "vcard:Orgname", org);
         hd.endElement("","","vcard:ORG");
      }
      hd.endElement("","","dcterms:rightsHolder");
    }

    // turn the "+HHMM" time zone into "+HH:MM"
    date = ri.getTimeResourceAddedRef();
    if (date != null) {
      // Example: a formatted value ending in -0500 becomes one ending in -05:00; the last two
      // characters are moved after an inserted colon.
      sTmp = sdf.format(date);
      sTmp = sTmp.substring(0, sTmp.length()-2) + ":" + sTmp.substring(sTmp.length()-2, sTmp.length());
      writeOneElement(hd, atts, "dcterms:created", sTmp);
    }
    date = ri.getTimeResourceModifiedRef();
    if (date != null) {
      // Same zone reformatting as for the creation time.
      sTmp = sdf.format(date);
      sTmp = sTmp.substring(0, sTmp.length()-2) + ":" + sTmp.substring(sTmp.length()-2, sTmp.length());
      writeOneElement(hd, atts, "dcterms:modified", sTmp);
    }

    // Language with an optional country: en with US gives en-US. A locale with an empty language
    // writes nothing.
    if (ri.getLocale() != null && ri.getLocale().getLanguage().length() > 0) {
      sTmp = ri.getLocale().getLanguage();
      String sCountry = ri.getLocale().getCountry();
      if (sCountry != null && sCountry.length() > 0) {
        sTmp = sTmp + "-" + sCountry;
      }
      writeOneElement(hd, atts, "dc:language", sTmp);
    }

    MIMEType mt = ri.getResourceMIMETypeRef();
    if (mt != null) {
      // The MIME type is written in its toString form.
      writeOneElement(hd, atts, "dc:format", mt.toString());
    }

    String otherTypeInfo = ri.getResourceOtherTypeInfo();
    // Unlike the earlier text fields, an empty string here still produces an empty dc:type
    // element; only null is skipped.
    if (otherTypeInfo != null) {
      writeOneElement(hd, atts, "dc:type", otherTypeInfo);
    }

    // Always written, even when every other field is missing; the text is a fixed label followed
    // by the application version from SysUtils.
    writeOneElement(hd, atts, "dc:publisher", "FIHMC CmapTools "+SysUtils.getApplicationVersion());

    // A negative size means no dc:extent; 2048 becomes 2048 bytes.
    if (ri.getResourceSize() >= 0) {
      sTmp = Long.toString(ri.getResourceSize());
      writeOneElement(hd, atts, "dc:extent", sTmp+" bytes");
    }


    // Each missing id is replaced by its placeholder. For example, when only a resource id R1 is
    // known the text is cmap:?SID?:?FID?:R1.
    sTmp = "cmap:";
    idTmp = ri.getCachedServerId();
    if (idTmp != null) {
      sTmp += idTmp.toString();
    } else {
      sTmp += "?SID?";
    }
    idTmp = ri.getCachedProjectId();
    if (idTmp != null) {
      sTmp += ":" + idTmp.toString();
    } else {
      sTmp += ":?FID?";
    }
    idTmp = ri.getResourceId();
    if (idTmp != null) {
      sTmp += ":" + idTmp.toString();
    } else {
      sTmp += ":?RID?";
    }
    // dc:source is left out only when all three ids are missing, which the case-insensitive
    // comparison with the all-placeholder text detects.
    if (!sTmp.equalsIgnoreCase("cmap:?SID?:?FID?:?RID?")) {
      writeOneElement(hd, atts, "dc:source", sTmp);
    }

    hd.endElement("","","res-meta");
    return;
  }



  /**
   * Writes the <map> element: the concepts, linking phrases and connections and,
   * unless onlyGraphStructure is set, the resources, appearances, style sheets,
   * extra properties and images.
   *
   * @return the names of the image files written separately, or null.
   */
  protected static Vector<String> writeContentData(ContentHandler hd, AttributesImpl atts, ConceptMap cmap, boolean onlyGraphStructure, 
                                        File parent, int version)
         throws SAXException
  {
    // A null map writes nothing and returns no file names.
    if (cmap == null) {
      return null;
    }
    
    // The cast requires the selected graphical representation to be a GraphicalConceptMap or null.
    // When it is null, no size, style, appearance or graphical property data is collected.
    GraphicalConceptMap gcmap = (GraphicalConceptMap)cmap.getSelectedGraphicalRepRef();
  
    String sTmp = null;
    int iTmp = 0;
    // These collections are shared through htExtraInfo under fixed string keys. The writers called
    // below fill and read them by those names, so the keys must match on both sides.
    Vector vResGrps = new Vector(11);
    Vector vGCs = new Vector(11);
    Vector vGLFs = new Vector(11);
    Vector vStyleSheets = new Vector(11);
    Vector<String> vFileNames = null; 
    Hashtable htExtraProps = new Hashtable(11);
    Hashtable htExtraGProps = new Hashtable(11);

    // ResGrps, GCs, GLFs, GCons, GResGrps and GResLinks collect entities found while writing the
    // graph. StyleSheets holds sheets to write, and Images maps image IDs to ImageInfo. The two
    // property tables map entity ids to their extra key-value tables.
    Hashtable htExtraInfo = new Hashtable(6);
    htExtraInfo.put("ResGrps", vResGrps);
    htExtraInfo.put("GCs", vGCs);
    htExtraInfo.put("GLFs", vGLFs);
    htExtraInfo.put("GCons", new Vector(11));
    htExtraInfo.put("GResGrps", new Vector(11));
    htExtraInfo.put("GResLinks", new Vector(11));
    htExtraInfo.put("StyleGroups", new Vector(5));
    htExtraInfo.put("StyleSheets", vStyleSheets);
    htExtraInfo.put("LocalStyles", new Hashtable(11));
    htExtraInfo.put("Images", new Hashtable(5));
    htExtraInfo.put("ExtraProperties", htExtraProps);
    htExtraInfo.put("ExtraGraphicalProperties", htExtraGProps);
    
    atts.clear();
    // The map element's attributes are built in this order: root-id, header, footer, width,
    // height, default-stylesheet-id. Each is added only when there is a value.
    if (cmap.getRootConceptRef() != null) {
      atts.addAttribute("","","root-id","IDREF",cmap.getRootConceptRef().getId().toString());
    }
    sTmp = cmap.getHeaderText();
    if (sTmp != null && sTmp.length() > 0) {
      atts.addAttribute("","","header","CDATA",sTmp);
    }
    sTmp = cmap.getFooterText();
    if (sTmp != null && sTmp.length() > 0) {
      atts.addAttribute("","","footer","CDATA",sTmp);
    }
    if (gcmap != null) {
      // SimpleCMapComp supplies the drawing context needed to measure the print bounds, and its
      // computed data is cleaned up once width and height are read. Both values are truncated to
      // int and left out when negative.
      SimpleCMapComp scmc = new SimpleCMapComp(gcmap);
      Rectangle2D r2d = gcmap.getPrintBounds2D(scmc.getDrawingContext());
      iTmp = (int)r2d.getWidth();
      if (iTmp >= 0) {
        atts.addAttribute("","","width","CDATA",String.valueOf(iTmp));
      }
      iTmp = (int)r2d.getHeight();
      if (iTmp >= 0) {
        atts.addAttribute("","","height","CDATA",String.valueOf(iTmp));
      }
      scmc.cleanUpComputedData();
      
      // The map's style sheet and its latest-changes sheet are renamed _Default_ and
      // _LatestChanges_ before being queued. writeStyleSheet uses these names as literal element
      // IDs, and the renaming alters the sheet objects held by the map.
      StyleSheet ss = gcmap.getStyleSheet();
      if (ss != null && !vStyleSheets.contains(ss)) {
        ss.setName("_Default_");
        vStyleSheets.add(ss);
      }
      ss = gcmap.getLatestChangesStyleSheet();
      if (ss != null && !vStyleSheets.contains(ss)) {
        ss.setName("_LatestChanges_");
        vStyleSheets.add(ss);
      }
      ss = gcmap.getDefaultNamedStyleSheet();
      // A named default sheet not called _Default_ gets a default-stylesheet-id attribute and is
      // queued for the style-sheet list. checkSSid first makes sure its id cannot clash with the
      // literal _Default_ ID.
      if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))) {
        checkSSid(ss);
        atts.addAttribute("", "", "default-stylesheet-id", "IDREF", ss.getId().toString());
        if (!vStyleSheets.contains(ss)) {
          vStyleSheets.add(ss);
        }
      }
    }

    // Extra properties of the map and of its graphical form are both keyed by the map id, but they
    // go into separate tables, so neither overwrites the other.
    getExtraInfo(cmap.cloneHashtable(), cmap.getDefaultKeys(), cmap.getId().toString(), htExtraProps);
    if (gcmap != null) {
      getExtraInfo(gcmap.cloneHashtable(), gcmap.getDefaultKeys(), cmap.getId().toString(), htExtraGProps);
    }

    // atts now holds the map attributes, so it must not be cleared before this startElement.
    hd.startElement("","","map",atts);

    // The graph lists run first because they fill GCs, GLFs, GCons and ResGrps, which the resource
    // and appearance writers below depend on.
    writeNodeList(hd, atts, "concept", gcmap, cmap.getConceptRefs(), htExtraInfo, vGCs);
    writeNodeList(hd, atts, "linking-phrase", gcmap, cmap.getLinkingPhraseRefs(), htExtraInfo, vGLFs);
    writeConnectionList(hd, atts, gcmap, cmap.getConnectionRefs(), htExtraInfo);

    // With onlyGraphStructure, whatever was collected above is simply not written, and no file
    // names are returned.
    if (!onlyGraphStructure) {
      // Resource groups must come before the appearance writers, because this call fills GResGrps
      // and GResLinks.
      writeResourceGroupList(hd, atts, gcmap, htExtraInfo);

     writeGraphicalNodeList(hd, atts, "concept", vGCs.elements(), htExtraInfo);
     writeGraphicalNodeList(hd, atts, "linking-phrase", vGLFs.elements(), htExtraInfo);
     writeGraphicalConnectionList(hd, atts, htExtraInfo);
     writeGraphicalResourceGroupsAndLinksList(hd, atts, htExtraInfo);
    
      // Style groups and the appearance writers queue style sheets, so writeStyleSheets runs after
      // them. Images are written last because the appearance writers and writeStyleSheets register
      // background images through addNodeStyles and addMapStyles.
      writeStyleGroups(hd, atts, gcmap, htExtraInfo);

     writeStyleSheets(hd, atts, htExtraInfo);
     // writeStyleGroups adds entries to the graphical property table, so the property lists are
     // written after it.
     writeExtraProperties(hd, atts, "extra-properties", htExtraProps);
     writeExtraProperties(hd, atts, "extra-graphical-properties", htExtraGProps);
     vFileNames = writeImages(hd, atts, htExtraInfo, parent, version);
    }
    
    hd.endElement("","","map");
    return vFileNames;
  }




//----------------------------------------------------------------------
// Node-specific element encoding methods 
//----------------------------------------------------------------------

  public static void writeNodeList(ContentHandler hd, AttributesImpl atts, String sTag, GraphicalConceptMap gcmap, Enumeration eNodes, Hashtable htExtraInfo, Vector vGNodes)
         throws SAXException
  {
    // An empty enumeration writes no list element at all.
    if (!eNodes.hasMoreElements()) {
      return;  //we don't write out empty elements
    }
    // ResGrps and ExtraProperties are filled here for later writers, and vGNodes receives each
    // node's graphical form for the appearance list of the same tag.
    Vector vResGrps = (Vector)htExtraInfo.get("ResGrps");
    Hashtable htExtraProperties = (Hashtable)htExtraInfo.get("ExtraProperties");
    ObjectId contId = null;

    if (gcmap != null) {
      contId = gcmap.getId();
    }

    Node n = null;
    GraphicalNode gn = null;
    String sTmp = null;
    Integer iTmp = null;
    Double dTmp = null;
    Boolean bTmp = null;
    Enumeration en = null;
    ResourceLink rl = null;
    ExtVector vRules = null;

    Enumeration enr = null;
    String[] rule = null;

    // The entries are wrapped in a list element named after sTag, for example concept-list.
    atts.clear();
    hd.startElement("","",sTag+"-list",atts);
    while (eNodes.hasMoreElements()) {
      n = (Node)eNodes.nextElement();

      atts.clear();
      // parent-id is written only for nodes nested inside another node.
      atts.addAttribute("","","id","ID",n.getId().toString());
      if (n.getParentBigNodeRef() != null) {
        atts.addAttribute("","","parent-id","IDREF",n.getParentBigNodeRef().getId().toString());
      }
      // A null label is written as an empty string, so the label attribute is always present.
      sTmp = n.getLabel();
      if (sTmp == null) {
        sTmp = "";
      }
      atts.addAttribute("","","label","CDATA",sTmp);
      // Comments are read from the node's properties: COMMENT_DISPLAY becomes short-comment and
      // COMMENT_NOT_DISPLAY becomes long-comment. Each value is cast to String.
      sTmp = (String)n.get("COMMENT_DISPLAY");
      if (sTmp != null) {
        atts.addAttribute("","","short-comment","CDATA",sTmp);
      }
      sTmp = (String)n.get("COMMENT_NOT_DISPLAY");
      if (sTmp != null) {
        atts.addAttribute("","","long-comment","CDATA",sTmp);
      }
      sTmp = n.getURI();
      if (sTmp != null ) {
        atts.addAttribute("","","uri","CDATA",sTmp);
      }
      if (n.getNodeLocked()) {
        atts.addAttribute("","","edit-locked","CDATA","true");
      }
      iTmp = n.getGroupType();
      // Group type 2 is written as tree, any other non-zero value as stack, and 0 or null not at
      // all.
      if (iTmp != null && iTmp.intValue() != 0) {
        sTmp = (iTmp.intValue() == 2 ? "tree" : "stack");
        atts.addAttribute("","","group-type","CDATA",sTmp);
      }
      iTmp = n.getGroupOrder();
      if (iTmp != null) {
        atts.addAttribute("","","group-order","CDATA",iTmp.toString());
      }
      bTmp = n.getGroupConnected();
      if (bTmp != null && bTmp.booleanValue()) {
        atts.addAttribute("","","group-connected","CDATA","true");
      }
      // The _weight and _weightIsChangable properties are exported as state and
      // state-is-changeable; the casts require Double and Boolean values.
      dTmp = (Double)n.get("_weight");
      if (dTmp != null) {
        atts.addAttribute("","","state","CDATA",dTmp.toString());
      }
      bTmp = (Boolean)n.get("_weightIsChangable");
      if (bTmp != null) {
        atts.addAttribute("","","state-is-changeable","CDATA",(bTmp.booleanValue() ? "true" : "false"));
      }

//    Node-level rules are written as <if-rule> elements.
//        _rulesVector format: idx 0:IfRule, 1:condCheck, 2:condValue, 3:resTrue, 4:resFalse, 5:revNodes
      hd.startElement("","",sTag,atts);
      // The node element is already open with its attributes, so atts can now be reused for the
      // if-rule children.
      vRules = (ExtVector)n.get("_rulesVector");
      if (vRules != null && !vRules.isEmpty()) {
        enr = vRules.elements();
        while (enr.hasMoreElements()) {
          sTmp = (String)enr.nextElement();
          // Each rule string must split into exactly six colon-separated fields starting with
          // IfRule; anything else, including a rule whose value contains a colon, is skipped.
          // Example: IfRule:gt:5:show:null:null gives condition-check gt, condition-value 5 and
          // result-true show, and omits result-false and reverse-nodes because their text is null
          // in any case.
          rule = sTmp.split(":");
          if (rule.length == 6 && rule[0].equals("IfRule")) {
            atts.clear();
            atts.addAttribute("","","condition-check","CDATA",rule[1]);
            atts.addAttribute("","","condition-value","CDATA",rule[2]);
            atts.addAttribute("","","result-true","CDATA",rule[3]);
            if (!rule[4].toLowerCase().equals("null")) {
              atts.addAttribute("","","result-false","CDATA",rule[4]);
            }
            if (!rule[5].toLowerCase().equals("null")) {
              atts.addAttribute("","","reverse-nodes","CDATA",rule[5]);
            }
            hd.startElement("","","if-rule",atts);
            hd.endElement("","","if-rule");
          }
        }
      }
      hd.endElement("","",sTag);

      // Without a graphical map no graphical nodes are collected, so no appearance list is written
      // for this tag.
      if (contId != null) {
        try {
          gn = (GraphicalNode)n.getGraphicalRepRef(contId);
          // A node with no graphical form in this map throws ItemNotFoundXcp and is skipped
          // silently.
          vGNodes.add(gn);
        } catch (ItemNotFoundXcp xcp) {
          // no graphical representation in this map
        }
      }

      // COLLECT any Shortcuts
      rl = n.getShortcut();
      // A shortcut is exported as a synthetic resource group holding only that link. Its graphical
      // group has the icon name shortcut, which getResourceGroupType maps to group-type shortcut.
      ResourceGroup rg = null;
      if (rl != null) {
        rg = new ResourceGroup();
        if (gcmap != null) {
          GraphicalResourceGroup grg = new GraphicalResourceGroup(new ObjectId());
          grg.setIconName("shortcut");
          try {
            rg.addGraphicalRepRef(gcmap, grg);
          } catch (DuplicateElementXcp xcp) {
            // won't happen, because rg is newly created
          }
        }
        rg.setNodeRef(n);
        try {
          rg.addResourceLinkRef(rl);
        } catch (DuplicateElementXcp xcp) {
          // won't happen, because rg is newly created
        }
        vResGrps.add(rg);
      }
      
      // COLLECT any regular ResourceGroups
      en = n.getResourceGroupRefs();
      while (en.hasMoreElements()) {
        rg = (ResourceGroup)en.nextElement();
        // A group with no node reference is removed from n and added back. If re-adding throws
        // DuplicateElementXcp, the group is not collected.
        if (null == rg.getNodeRef()) {
          System.out.println("***>>> Fixing a RG's Node Ref");
          try {
            n.removeResourceGroup(rg.getId());
          } catch (ItemNotFoundXcp xcp) {
            // ignored
          }
          try {
            n.addResourceGroupRef(rg);
          } catch (DuplicateElementXcp e) {
            e.printStackTrace();
            continue;
          }
        }
        vResGrps.add(rg);
      }
      
      // Node properties other than the default keys are stored under the node id for the
      // extra-properties list.
      getExtraInfo(n.cloneHashtable(), n.getDefaultKeys(), n.getId().toString(), htExtraProperties);
    }  //end of while
    hd.endElement("","",sTag+"-list");
    return;
  }







//----------------------------------------------------------------------
// Connection-specific element encoding methods 
//----------------------------------------------------------------------

  public static void writeConnectionList(ContentHandler hd, AttributesImpl atts, GraphicalConceptMap gcmap, Enumeration eConns, Hashtable htExtraInfo)
         throws SAXException
  {
    // Null or empty input writes nothing.
    if (eConns == null || !eConns.hasMoreElements()) {
      return;  //we don't write out empty elements
    }
    Vector vGCons = (Vector)htExtraInfo.get("GCons");
    Hashtable htExtraProperties = (Hashtable)htExtraInfo.get("ExtraProperties");

    ObjectId contId = null;
    if (gcmap != null) {
      contId = gcmap.getId();
    }

    Connection con = null;
    GraphicalConnection gCon = null;
  
    atts.clear();
    hd.startElement("","","connection-list",atts);
    while (eConns.hasMoreElements()) {
      atts.clear();
      con = (Connection)eConns.nextElement();
      // Each connection is written as an empty element, and isBidirectional appears only when
      // true.
      atts.addAttribute("","","id","ID",con.getId().toString());
      if (con.isBidirectional()) {
        atts.addAttribute("","","isBidirectional","CDATA","true");
      }
      // Both end nodes must be set, because their ids are read without null checks.
      atts.addAttribute("","","from-id","IDREF",con.getFirstNodeRef().getId().toString());
      atts.addAttribute("","","to-id","IDREF",con.getSecondNodeRef().getId().toString());
  
      hd.startElement("","","connection",atts);
      hd.endElement("","","connection");
  
      // Graphical forms are collected into GCons for writeGraphicalConnectionList; connections
      // with no form in this map are skipped.
      if (contId != null) {
        try {
          gCon = (GraphicalConnection)con.getGraphicalRepRef(contId);
          vGCons.add(gCon);
        }
        catch (ItemNotFoundXcp xcp) {
          // no graphical representation in this map
        }
      }

      // Connection extra properties go into the same table as node properties, keyed by connection
      // id.
      getExtraInfo(con.cloneHashtable(), con.getDefaultKeys(), con.getId().toString(), htExtraProperties);
    }  //end of while
    hd.endElement("","","connection-list");
    return;
  }








//----------------------------------------------------------------------
// Resource-Group/Resource-Link-specific element encoding methods 
//----------------------------------------------------------------------

  protected static void writeResourceGroupList(ContentHandler hd, AttributesImpl atts, GraphicalConceptMap gcmap, Hashtable htExtraInfo)
         throws SAXException
  {
    // Reads the ResGrps filled by writeNodeList, and fills GResGrps and GResLinks for
    // writeGraphicalResourceGroupsAndLinksList.
    Vector vResGrps = (Vector)htExtraInfo.get("ResGrps");
    Vector vGResGrps = (Vector)htExtraInfo.get("GResGrps");
    Vector vGResLinks = (Vector)htExtraInfo.get("GResLinks");
    Hashtable htExtraProperties = (Hashtable)htExtraInfo.get("ExtraProperties");

    Object[] objs = null;
    int i = 0;
    ObjectId contId = null;
    if (gcmap != null) {
      contId = gcmap.getId();
    }
  
    Enumeration en = null;
    String sTmp = null;
    ResourceLink rl = null;
    GraphicalResourceLink grl = null;
    MIMEType mt = null;
    ResourceReference rr = null;
    Object obj = null;
    ResourceGroup rg = null;
    GraphicalResourceGroup grg = null;
    
    // The resource-group-list element and its end tag are written only when at least one group was
    // collected.
    if (!vResGrps.isEmpty()) {
      atts.clear();
      hd.startElement("","","resource-group-list",atts);
  
      // Iterates over a snapshot array of the collected groups.
      objs = vResGrps.toArray();
      for (i=0; i< objs.length; i++) {
        atts.clear();
        rg = (ResourceGroup)objs[i];
        // getNodeRef is read without a null check, so every collected group needs a node.
        atts.addAttribute("","","parent-id","IDREF",rg.getNodeRef().getId().toString());
        if (contId != null) {
          try {
            grg = (GraphicalResourceGroup)rg.getGraphicalRepRef(contId);
            vGResGrps.add(grg);
            // group-type comes from the graphical group's icon name through getResourceGroupType,
            // so a group with no graphical form in this map has no group-type.
            sTmp = grg.getIconName();
            if (sTmp != null) {
              atts.addAttribute("","","group-type","CDATA",getResourceGroupType(sTmp));
            }
          }
          catch (ItemNotFoundXcp xcp) {
            // no graphical representation in this map
          }
        }
        // The group element opens before its links and closes after them; each link becomes an
        // empty resource child.
        hd.startElement("","","resource-group",atts);
      en = rg.getResourceLinkRefs();
      while (en.hasMoreElements()) {
        atts.clear();
        rl = (ResourceLink)en.nextElement();
        atts.addAttribute("","","id","ID",rl.getId().toString());
        // The link's resource name supplies the label.
        atts.addAttribute("","","label","CDATA",rl.getResourceName());
        sTmp = rl.getResourceDescription();
        if (sTmp != null ) {
          atts.addAttribute("","","description","CDATA",sTmp);
        }

        sTmp = rl.getCachedResourceName();
        if (sTmp != null) {
          atts.addAttribute("","","resource-name","CDATA",sTmp);
        }

        mt = rl.getCachedResourceMIMEType();
        if (mt != null) {
          atts.addAttribute("","","resource-mimetype","CDATA",mt.toString());
        }
  
        // Server, folder and resource ids of the referenced resource are each optional.
        rr = rl.getResourceReferenceRef();
        if (rr != null) {
          obj = rr.getServerId();
          if (obj != null) {
            atts.addAttribute("","","resource-server-id","IDREF",obj.toString());
          }
          obj = rr.getProjectId();
          if (obj != null) {
            atts.addAttribute("","","resource-folder-id","IDREF",obj.toString());
          }
          obj = rr.getResourceId();
          if (obj != null) {
            atts.addAttribute("","","resource-id","IDREF",obj.toString());
          }
        }
        // resource-url is always present: a link without a URL string gets UNKNOWN.
        if (rl.getURLString() != null) {
          atts.addAttribute("","","resource-url","CDATA",rl.getURLString());
        } else {
          atts.addAttribute("","","resource-url","CDATA","UNKNOWN");
        }
        // The _positionalClue property is exported as focus-entity-id only when it is an ObjectId.
        obj = rl.get("_positionalClue");
        if (obj != null && obj instanceof ObjectId) {
          atts.addAttribute("","","focus-entity-id","IDREF",obj.toString());
        }
  
        if (contId != null) {
          try {
            grl = (GraphicalResourceLink)rl.getGraphicalRepRef(contId);
            vGResLinks.add(grl);
  
            // A graphical link with no entity reference is pointed at rl before it is collected.
            if (grl.getEntityRef() == null) {
              System.out.println("***>>> Fixed a GraphicalResourceLink's Entity Ref!!!");
              grl.setResourceLinkRef(rl);
            }
  
            if (rg == null) {
              grg = grl.getGraphicalResourceGroupRef();
              if (grg != null) {
                rg = grg.getResourceGroupRef();
              }
            }
          }
          catch (ItemNotFoundXcp xcp) {
            // no graphical representation in this map
          }
        }
  
        // Link properties are collected before the resource element is written, keyed by link id.
        getExtraInfo(rl.cloneHashtable(), rl.getDefaultKeys(), rl.getId().toString(), htExtraProperties);
  
        hd.startElement("","","resource",atts);
        hd.endElement("","","resource");
      }
      hd.endElement("","","resource-group");
  
      // The group's own properties are collected after all its links, keyed by group id.
      getExtraInfo(rg.cloneHashtable(), rg.getDefaultKeys(), rg.getId().toString(), htExtraProperties);
    }
  
    hd.endElement("","","resource-group-list");
  }
  }



/**
 * Maps an icon name to the CXL group-type value, ignoring case and surrounding spaces; the input
 * must not be null. Example: " RG:Image " becomes image, while an unlisted name gives the same
 * text-and-image that rg:text/html gives.
 */
public static String getResourceGroupType(String groupType) {
  String retVal = "text-and-image"; 
  groupType = groupType.trim().toLowerCase();
      if (groupType.equals("rg:x-unknown/x-unknown")) { retVal = "unknown"; }
        else if (groupType.equals("rg:image")) { retVal = "image"; }
        else if (groupType.equals("rg:x-soup/x-storable")) { retVal = "soup"; }
        else if (groupType.equals("rg:x-compositehtml/x-storable")) { retVal = "html"; }
        else if (groupType.equals("rg:x-cmap/x-storable")) { retVal = "cmap"; }
        else if (groupType.equals("rg:text/plain")) { retVal = "text"; } 
        else if (groupType.equals("rg:text/html")) { retVal = "text-and-image"; }
        else if (groupType.equals("rg:audio")) { retVal = "audio"; }
        else if (groupType.equals("rg:video")) { retVal = "video"; }
        else if (groupType.equals("rg:x-exec")) { retVal = "executable"; }
        else if (groupType.equals("rg:x-cdt/x-mbx")) { retVal = "discussion-thread"; }
        else if (groupType.equals("rg:x-org/x-storable")) { retVal = "organizer"; }
        else if (groupType.equals("rg:x-orgemail/x-storable")) { retVal = "email"; }
        else if (groupType.equals("shortcut")) { retVal = "shortcut"; }
        else if (groupType.equals("rg:text/x-url")) { retVal = "webaddress"; }
  return retVal;
}



//----------------------------------------------------------------------
// StyleGroup-specific element encoding methods 
//----------------------------------------------------------------------

  // Style sheet groups are stored as extra graphical properties of the map:
  // "StyleSheetGroup_N" -> "groupName:styleSheetId:styleSheetId..."
  protected static void writeStyleGroups(ContentHandler hd, AttributesImpl atts, GraphicalConceptMap gcmap, Hashtable htExtraInfo)
         throws SAXException
  {
    // Style groups exist only on a graphical map.
    if (gcmap == null) {
      return;
    }
  
    StyleSheetGroup ssg = null;
    StyleSheet ss = null;
    int iTmp = 0;
    Enumeration en = null;
    Enumeration enss = null;
    StringBuffer sb = new StringBuffer();
    
    boolean bNeedToAdd = false;
    Vector vStyleSheets = (Vector)htExtraInfo.get("StyleSheets");
    Hashtable htExtraGProps = (Hashtable)htExtraInfo.get("ExtraGraphicalProperties");
    
    // The group entries go under the map's resource id when there is one, otherwise under the map
    // id. That id later becomes the properties-list id in writeExtraProperties.
    ResourceInfo ri = gcmap.getConceptMapRef().getResourceInfoRef();
    ObjectId id = gcmap.getConceptMapRef().getId();
    if (ri != null && ri.getResourceId() != null) {
      id = ri.getResourceId();
    }
    // Reuses the table getExtraInfo stored for the graphical map when the keys agree. Otherwise a
    // new table is stored, and only if this method puts something in it.
    Hashtable htExtraMapProps = (Hashtable)htExtraGProps.get(id.toString());
    if (htExtraMapProps == null) {
      htExtraMapProps = new Hashtable(11);
      bNeedToAdd = true;
    }
    
    atts.clear();
    en = gcmap.getAllStyleSheetGroups();
    while (en.hasMoreElements()) {
      ssg = (StyleSheetGroup)en.nextElement();
      enss = ssg.getAllStyleSheets();
      // Example: a group Main with sheets S1 and S2 gives Main:S1:S2 under StyleSheetGroup_0, and
      // the next group goes under StyleSheetGroup_1.
      sb.delete(0, sb.length());
      sb.append(ssg.getName());
      while (enss.hasMoreElements()) {
        ss = (StyleSheet)enss.nextElement();
        // The _Default_ sheet is never listed in a group. Every other member gets a unique id
        // through checkSSid and is queued for the style-sheet list.
        if (ss.getName() != null && ss.getName().equalsIgnoreCase("_Default_")) {
          continue;
        }
        checkSSid(ss);
        if (!vStyleSheets.contains(ss)) {
          vStyleSheets.add(ss);
        }
        sb.append(":");
        sb.append(ss.getId().toString());
      }
      // A group with an empty name and no listed sheets gives an empty string and uses up no
      // index.
      if (sb.length() > 0) {
        htExtraMapProps.put("StyleSheetGroup_"+iTmp, sb.toString());
        iTmp++;
      }
    }
    
    if (bNeedToAdd && !htExtraMapProps.isEmpty()) {
      htExtraGProps.put(id.toString(), htExtraMapProps);
    }
  }





//----------------------------------------------------------------------
// Appearance-specific element encoding methods 
//----------------------------------------------------------------------

  // gives a style sheet whose id is "_Default_" a new unique id
  private static void checkSSid(StyleSheet ss) {
    // writeStyleSheet uses the literal ID _Default_ for the sheet named _Default_. Any other sheet
    // whose id text is _Default_ therefore gets a fresh ObjectId, which keeps element IDs unique.
    // A null ss is allowed and ignored.
    if (ss != null && ss.getId() != null && ss.getId().toString().equalsIgnoreCase("_Default_")) {
      ss.setIdToNewId(new ObjectId());
    }
  }

// sTag is "concept" or "linking-phrase"
  public static void writeGraphicalNodeList(ContentHandler hd, AttributesImpl atts, String sTag, Enumeration eGNodes, Hashtable htExtraInfo)
         throws SAXException
  {
    // eGNodes iterates the vector writeNodeList filled for the same tag; if it is empty, no list
    // element is written.
    if (!eGNodes.hasMoreElements()) {
      return;  //we don't write out empty elements
    }
    Vector vStyleSheets = (Vector)htExtraInfo.get("StyleSheets");
    Hashtable htExtraProperties = (Hashtable)htExtraInfo.get("ExtraGraphicalProperties");

    GraphicalNode gn = null;
    Enumeration en = null;
    StyleSheet ss = null;
    String sTmp = null;
    int size1 = -1;
    int size2 = -1;
    
    
    atts.clear();
    hd.startElement("","",sTag+"-appearance-list",atts);
  
    while (eGNodes.hasMoreElements()) {
      atts.clear();
      gn = (GraphicalNode)eGNodes.nextElement();
      // id refers back to the node element written by writeNodeList.
      atts.addAttribute("","","id","IDREF",gn.getNodeRef().getId().toString());
      // Negative coordinates and non-positive sizes are left out.
      if (gn.getX() >= 0) {
        atts.addAttribute("","","x","CDATA",String.valueOf(gn.getX()));
      }
      if (gn.getY() >= 0) {
        atts.addAttribute("","","y","CDATA",String.valueOf(gn.getY()));
      }
      size1 = gn.getWidth();
      if (size1 > 0) {
        atts.addAttribute("","","width","CDATA",String.valueOf(size1));
      }
      size1 = gn.getHeight();
      if (size1 > 0) {
        atts.addAttribute("","","height","CDATA",String.valueOf(size1));
      }
      if (gn.isExpanded()) {
        atts.addAttribute("","","expanded","CDATA","true");
      }
      // The node's own style sheet holds its direct overrides, which addNodeStyles writes as
      // attributes. Its parent, unless named _Default_, is referenced by stylesheet-id and queued
      // for the style-sheet list.
      ss = gn.getStyleSheet();
      if (ss != null) {
        if (gn instanceof GraphicalConcept) {
          sTmp = GraphicalConcept.getEntityStyleType();
        } else {
          sTmp = GraphicalLinkingPhrase.getEntityStyleType();
        }
        // The entity id is passed so that a background image is registered as
        // id:concept:background-image or id:linking-phrase:background-image.
        addNodeStyles(atts, ss, sTmp+".", gn.getEntityRef().getId(), htExtraInfo);
        ss = ss.getParent();
        if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))){
          checkSSid(ss);
          atts.addAttribute("", "", "stylesheet-id", "IDREF", ss.getId().toString());
          if (!vStyleSheets.contains(ss)) {
            vStyleSheets.add(ss);
          }
        }
      }

      // Graphical properties go into the ExtraGraphicalProperties table, keyed by the entity id.
      getExtraInfo(gn.cloneHashtable(), gn.getDefaultKeys(), gn.getEntityRef().getId().toString(), htExtraProperties);

      hd.startElement("","",sTag+"-appearance",atts);
      
      // Each local style becomes one localized-style child carrying one style attribute. Entries
      // with a null attribute or value, or with an attribute not handled below, produce nothing.
      en = gn.getLocalStyles();
      if (en.hasMoreElements()) {
        LocalStyleInfo lsi = null;
        while (en.hasMoreElements()) {
          lsi = (LocalStyleInfo)en.nextElement();
          if (lsi._attrib == null || lsi._value == null) {
            continue;
          }
          atts.clear();
          // -99 marks an unset start or end index, which is then left out.
          if (lsi._startIndex != -99) {
            atts.addAttribute("","","begin","CDATA",""+lsi._startIndex);
          }
          if (lsi._endIndex != -99) {
            atts.addAttribute("","","end","CDATA",""+lsi._endIndex);
          }
          if (lsi._attrib.equals(TextAttribute.FAMILY)) {
            atts.addAttribute("","","font-name","CDATA",""+lsi._value);
          }
          else if (lsi._attrib.equals(TextAttribute.SIZE)) {
            atts.addAttribute("", "", "font-size", "CDATA", "" + lsi._value);
          }
          else if (lsi._attrib.equals(TextAttribute.WEIGHT)) {
            // Any weight other than WEIGHT_BOLD is written as not-bold; likewise, any posture
            // other than POSTURE_OBLIQUE becomes not-italic.
            if (lsi._value.equals(TextAttribute.WEIGHT_BOLD)) {
              atts.addAttribute("","","font-style","CDATA", "bold");
            } else {
              atts.addAttribute("","","font-style","CDATA", "not-bold");
            }
          }
  
          else if (lsi._attrib.equals(TextAttribute.POSTURE)) {
            if (lsi._value.equals(TextAttribute.POSTURE_OBLIQUE)) {
              atts.addAttribute("","","font-style","CDATA", "italic");
            } else {
              atts.addAttribute("","","font-style","CDATA", "not-italic");
            }
          }
          
          else if (lsi._attrib.equals(TextAttribute.UNDERLINE)) {
            // Underline uses the opposite test: only UNDERLINE_OFF gives not-underlined, and every
            // other value gives underlined.
            if (lsi._value.equals(GraphicalNode.UNDERLINE_OFF)) {
              atts.addAttribute("","","font-style","CDATA", "not-underlined");
            } else {
              atts.addAttribute("","","font-style","CDATA", "underlined");
            }
          }
  
          else if (lsi._attrib.equals(TextAttribute.FOREGROUND)) {
            // Color styles whose value is not an ExtColor are skipped without writing an element.
            if (!(lsi._value instanceof ExtColor)) {
              continue;
            }
            atts.addAttribute("","","font-color","CDATA", colorToRGB((ExtColor)lsi._value));
          }
  
          else if (lsi._attrib.equals(TextAttribute.BACKGROUND)) {
            if (!(lsi._value instanceof ExtColor)) {
              continue;
            }
            atts.addAttribute("","","font-back-color","CDATA", colorToRGB((ExtColor)lsi._value));
          }
          
          else if (lsi._attrib.equals(TextAttribute.SUPERSCRIPT)) {
            // SUPERSCRIPT_SUB and SUPERSCRIPT_SUPER map to subscript and superscript; any other
            // value gives not-supersubscript.
            if (lsi._value.equals(TextAttribute.SUPERSCRIPT_SUB)) {
              atts.addAttribute("","","font-style","CDATA", "subscript");
            } else if (lsi._value.equals(TextAttribute.SUPERSCRIPT_SUPER)) {
              atts.addAttribute("","","font-style","CDATA", "superscript");
            } else {
              atts.addAttribute("","","font-style","CDATA", "not-supersubscript");
            }
          } else {
            continue;
          }
          hd.startElement("","","localized-style",atts);
          hd.endElement("","","localized-style");
        }
      }

      hd.endElement("","",sTag+"-appearance");
    }  //end of while

    hd.endElement("","",sTag+"-appearance-list");
    return;
  }



  protected static void writeGraphicalConnectionList(ContentHandler hd, AttributesImpl atts, Hashtable htExtraInfo)
         throws SAXException
  {
    // GCons is filled by writeConnectionList.
    Vector vGCons = (Vector)htExtraInfo.get("GCons");
    if (vGCons == null || vGCons.isEmpty()) {
      return;  //we don't write out empty elements
    }
    Vector vStyleSheets = (Vector)htExtraInfo.get("StyleSheets");
    Hashtable htExtraProperties = (Hashtable)htExtraInfo.get("ExtraGraphicalProperties");

    GraphicalConnection gCon = null;
    Object[] objs = vGCons.toArray();
    StyleSheet ss = null;
    Enumeration en = null;
    ExtPoint pt = null;
    int i = 0;
    String sTmp = null;
  
    atts.clear();
    hd.startElement("","","connection-appearance-list",atts);
  
    for (i=0; i<objs.length; i++) {
      gCon = (GraphicalConnection)objs[i];
      atts.clear();
      // id refers back to the connection element. For both ends, positions 1 to 8 run clockwise
      // from top to top-left, and any other value, such as 0, becomes center; so 3 gives right.
      atts.addAttribute("", "", "id", "IDREF", gCon.getConnectionRef().getId().toString());
      //one of: top, top-right, right, bottom-right, bottom, bottom-left, left, top-left, center
      switch (gCon.getFirstNodeConnectionPointPos()) {
        case 1: sTmp = "top"; break;
        case 2: sTmp = "top-right"; break;
        case 3: sTmp = "right"; break;
        case 4: sTmp = "bottom-right"; break;
        case 5: sTmp = "bottom"; break;
        case 6: sTmp = "bottom-left"; break;
        case 7: sTmp = "left"; break;
        case 8: sTmp = "top-left"; break;
        default: sTmp = "center"; break;
      }
      atts.addAttribute("", "", "from-pos", "CDATA", sTmp);
      switch (gCon.getSecondNodeConnectionPointPos()) {
        case 1: sTmp = "top"; break;
        case 2: sTmp = "top-right"; break;
        case 3: sTmp = "right"; break;
        case 4: sTmp = "bottom-right"; break;
        case 5: sTmp = "bottom"; break;
        case 6: sTmp = "bottom-left"; break;
        case 7: sTmp = "left"; break;
        case 8: sTmp = "top-left"; break;
        default: sTmp = "center"; break;
      }
      atts.addAttribute("", "", "to-pos", "CDATA", sTmp);

      // Same style handling as for nodes: the connection's own overrides become attributes, and a
      // non-default parent is referenced as stylesheet-id. Connection styles register no images.
      ss = gCon.getStyleSheet();
      if (ss != null) {
        addConnectionStyles(atts, ss);
        ss = ss.getParent();
        if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))){
          checkSSid(ss);
          atts.addAttribute("", "", "stylesheet-id", "IDREF", ss.getId().toString());
          if (!vStyleSheets.contains(ss)) {
            vStyleSheets.add(ss);
          }
        }
      }
      
      getExtraInfo(gCon.cloneHashtable(), gCon.getDefaultKeys(), gCon.getEntityRef().getId().toString(), htExtraProperties);
      
      hd.startElement("","","connection-appearance",atts);
  
  
      // Each control point becomes a control-point child with its x and y.
      en = gCon.getControlPointRefs();
      if (en.hasMoreElements()) {
        while (en.hasMoreElements()) {
          pt = (ExtPoint)en.nextElement();
          atts.clear();
          atts.addAttribute("","","x","CDATA",String.valueOf(pt.x));
          atts.addAttribute("","","y","CDATA",String.valueOf(pt.y));
  
          hd.startElement("","","control-point",atts);
          hd.endElement("","","control-point");
        }
      }
  
      hd.endElement("","","connection-appearance");
    }  //end of For
  
    hd.endElement("","","connection-appearance-list");
    return;
  }









  protected static void writeGraphicalResourceGroupsAndLinksList(ContentHandler hd, AttributesImpl atts, Hashtable htExtraInfo)
         throws SAXException
  {
    // Both lists come from writeResourceGroupList.
    Vector vGResGrps = (Vector)htExtraInfo.get("GResGrps");
    Vector vGResLinks = (Vector)htExtraInfo.get("GResLinks");
    Vector vStyleSheets = (Vector)htExtraInfo.get("StyleSheets");
    Hashtable htExtraProperties = (Hashtable)htExtraInfo.get("ExtraGraphicalProperties");

    Object[] objs = null;
    int i = 0;
    GraphicalResourceGroup grg = null;
    GraphicalResourceLink grl = null;
    StyleSheet ss = null;
  
    // Resource groups contribute only extra graphical properties. These are keyed by the group's
    // entity id when set, and otherwise by the graphical group's own id.
    if (!vGResGrps.isEmpty()) {
      objs = vGResGrps.toArray();
  
      for (i=0; i<objs.length; i++) {
        grg = (GraphicalResourceGroup)objs[i];
        String id = grg.getId().toString();
        if (grg.getEntityRef() != null) {
          id = grg.getEntityRef().getId().toString();
        }
        getExtraInfo(grg.cloneHashtable(), grg.getDefaultKeys(), id, htExtraProperties);
      }  //end of For
    }
      
      
    
    if (!vGResLinks.isEmpty()) {  //don't write out empty elements
    
      boolean bFoundOne = false;
      objs = vGResLinks.toArray();
    
      // A separate attribute object lets the shared atts open the list element in the middle of
      // the loop without losing the link's attributes.
      AttributesImpl RLatts = new XMLHelper().new MyAttribImpl();
      for (i=0; i<objs.length; i++) {
        grl = (GraphicalResourceLink)objs[i];
        // Every graphical link's properties are collected, whether or not it has a style sheet.
        getExtraInfo(grl.cloneHashtable(), grl.getDefaultKeys(), grl.getEntityRef().getId().toString(), htExtraProperties);
        ss = grl.getStyleSheet();
        if (ss != null) {
          RLatts.clear();
          RLatts.addAttribute("","","id","IDREF",grl.getResourceLinkRef().getId().toString());
          addResourceStyles(RLatts, ss);
          // If only the id attribute is set, the link has no own styles and is skipped. The list
          // element opens lazily on the first link that has styles, so a set of plain links writes
          // nothing.
          if (RLatts.getLength() > 1) {  //only write out if there's something besides the id
            if (!bFoundOne) {
              bFoundOne = true;
              atts.clear();
              hd.startElement("","","resource-appearance-list",atts);
            }
            // The parent sheet is referenced and queued only for links that have their own styles.
            ss = ss.getParent();
            if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))){
              checkSSid(ss);
              if (!vStyleSheets.contains(ss)) {
                vStyleSheets.add(ss);
              }
              RLatts.addAttribute("", "", "stylesheet-id", "IDREF", ss.getId().toString());
            }
            hd.startElement("","","resource-appearance",RLatts);
            hd.endElement("","","resource-appearance");
          }
        }
      }
      if (bFoundOne) {
        hd.endElement("","","resource-appearance-list");
      }
    }
    return;
  }




  protected static void writeStyleSheet(ContentHandler hd, AttributesImpl atts, StyleSheet ss, Hashtable htExtraInfo)
         throws SAXException
  {
    if (ss == null) {
      return;
    }
    // ssAtts holds the style-sheet element's attributes, while atts is reused for each child style
    // element.
    AttributesImpl ssAtts = new XMLHelper().new MyAttribImpl();
    boolean bStartedSSElement = false;
    boolean bIsDefault = false;
  
    String sTmp = ss.getName();
    // The _Default_ and _LatestChanges_ sheets use their names as the element ID and carry no name
    // attribute. Other sheets use their id and an optional name.
    if (sTmp != null && (sTmp.equals("_Default_") || sTmp.equals("_LatestChanges_"))) {
      if (sTmp.equals("_Default_")) {
        bIsDefault = true;
      }
      ssAtts.addAttribute("","","id","ID",sTmp);
    } else {
      String ssId = ss.getId().toString();
      ssAtts.addAttribute("", "", "id", "ID", ssId);
      if (sTmp != null) {
        ssAtts.addAttribute("", "", "name", "CDATA", sTmp);
      }
    }
    // A parent named _Default_ is implied and not referenced; this name test is case-sensitive.
    if (ss.getParent() != null && (ss.getParent().getName() == null || !ss.getParent().getName().equals("_Default_"))) { 
      ssAtts.addAttribute("", "", "parent-id", "IDREF", ss.getParent().getId().toString());
    }

    // the <style-sheet> element is only started once there is a style to write
    if (bIsDefault) {
      // Only the _Default_ sheet gets a map-style child, and its background image key uses the
      // sheet's id.
      atts.clear();
      addMapStyles(atts, ss, ss.getId(), htExtraInfo);
      if (atts.getLength() > 0) {
        if (!bStartedSSElement) {
          hd.startElement("","","style-sheet",ssAtts);
          bStartedSSElement = true;
        }
        hd.startElement("","","map-style",atts);
        hd.endElement("","","map-style");
      }
    }

    // Children are written in the order map, concept, linking-phrase, connection, resource, each
    // only when the sheet itself defines such styles. The first non-empty child opens the
    // style-sheet element, so a sheet with no own styles produces no element at all.
    atts.clear();
    // Node images registered here are keyed by the sheet id, for example
    // sheetId:concept:background-image.
    addNodeStyles(atts, ss, GraphicalConcept.getEntityStyleType()+".", ss.getId(), htExtraInfo);
    if (atts.getLength() > 0) {
      if (!bStartedSSElement) {
        hd.startElement("","","style-sheet",ssAtts);
        bStartedSSElement = true;
      }
      hd.startElement("","","concept-style",atts);
      hd.endElement("","","concept-style");
    }

    atts.clear();
    addNodeStyles(atts, ss, GraphicalLinkingPhrase.getEntityStyleType()+".", ss.getId(), htExtraInfo);
    if (atts.getLength() > 0) {
      if (!bStartedSSElement) {
        hd.startElement("","","style-sheet",ssAtts);
        bStartedSSElement = true;
      }
      hd.startElement("","","linking-phrase-style",atts);
      hd.endElement("","","linking-phrase-style");
    }

    atts.clear();
    addConnectionStyles(atts, ss);
    if (atts.getLength() > 0) {
      if (!bStartedSSElement) {
        hd.startElement("","","style-sheet",ssAtts);
        bStartedSSElement = true;
      }
      hd.startElement("","","connection-style",atts);
      hd.endElement("","","connection-style");
    }

    atts.clear();
    addResourceStyles(atts, ss);
    if (atts.getLength() > 0) {
      if (!bStartedSSElement) {
        hd.startElement("","","style-sheet",ssAtts);
        bStartedSSElement = true;
      }
      hd.startElement("","","resource-style",atts);
      hd.endElement("","","resource-style");
    }
    if (bStartedSSElement) {
      hd.endElement("","","style-sheet");
    }
  }

  // Writes the collected StyleSheets, plus their non-default parents, as a <style-sheet-list>
  protected static void writeStyleSheets(ContentHandler hd, AttributesImpl atts, Hashtable htExtraInfo)
         throws SAXException
  {
    // Expects the earlier writers to have queued all sheets already, which is why writeContentData
    // calls this after them.
    Vector vStyleSheets = (Vector)htExtraInfo.get("StyleSheets");
    if (vStyleSheets.isEmpty()) {
      return;  //we don't write out empty elements
    }

    Object[] objs = null;
    int i = 0;
    String sTmp = null;
    StyleSheet ss = null;
  
    if (!vStyleSheets.isEmpty()) {  //don't write out empty elements
      // The loop bound is re-read on each pass, so parents appended here are visited too, and
      // whole ancestor chains are queued until null or a sheet named _Default_. Example: A with
      // parent B, whose parent is _Default_, queues B on A's pass and nothing on B's.
      for (i=0; i<vStyleSheets.size(); i++) {
        ss = (StyleSheet)(vStyleSheets.elementAt(i));
        ss = ss.getParent();
        // checkSSid accepts null. It gives the parent a fresh id if the id text is _Default_,
        // before any parent-id attribute is written from that id.
        checkSSid(ss);
        if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))) {
          if (!vStyleSheets.contains(ss)) {
            vStyleSheets.add(ss);
          }
        }
      }

      hd.startElement("","","style-sheet-list",atts);
      // Sheets are written in queue order from a snapshot. writeStyleSheet may register background
      // images, which writeImages emits afterwards.
      objs = vStyleSheets.toArray();
      for (i=0; i<objs.length; i++) {
        ss = (StyleSheet)objs[i];
        writeStyleSheet(hd, atts, ss, htExtraInfo);
      }
      hd.endElement("","","style-sheet-list");
    }
    return;
  }




  /**
   * A class to hold Image Information for Images being exported as CXL
   */
  protected static class ImageInfo
  {
    /**
     * The image whose bytes are exported; entries whose image is null are skipped by writeImages.
     */
    ExtIcon image = null;
    /**
     * Optional ids and URL, each written as an attribute of the image element when non-null.
     */
    String serverId = null;
    String folderId = null;
    String resourceId = null;
    String resourceURL = null;
  }
  


  // Images go to separate files next to the CXL file when parent is given,
  // otherwise they are Base64 encoded into the CXL (as an attribute before version 3).
  protected static Vector<String> writeImages(ContentHandler hd, AttributesImpl atts, Hashtable htExtraInfo, File parent, int version)
         throws SAXException
  {
    // Images are registered by addMapStyles and addNodeStyles under keys such as
    // id:map:background-image. These keys become the image element IDs that the background-image
    // attributes refer to. An empty table writes nothing and returns null.
    Hashtable htImages = (Hashtable)htExtraInfo.get("Images");
    if (htImages.isEmpty()) {
      return null;  //we don't write out empty elements
    }
  
    Enumeration en = null;
    String key = null;
    ImageInfo imgInfo = null;
    int imgNum = 0;
    Vector<String> vFileNames = new Vector<String>(htImages.size());
    
    atts.clear();
    hd.startElement("","","image-list",atts);
    // Hashtable key order is not defined, and the image order and file numbering follow it.
    en = htImages.keys();    
    while (en.hasMoreElements()) {
      key = (String)en.nextElement();
      imgInfo = (ImageInfo)htImages.get(key);
      if (imgInfo == null || imgInfo.image == null) {
       continue;
      }
      atts.clear();
      atts.addAttribute("","","id","ID",key);
      if (imgInfo.serverId != null) {
        atts.addAttribute("","","resource-server-id","IDREF", imgInfo.serverId);
      }
      if (imgInfo.folderId != null) {
        atts.addAttribute("","","resource-folder-id","IDREF", imgInfo.folderId);
      }
      if (imgInfo.resourceId != null) {
        atts.addAttribute("","","resource-id","IDREF", imgInfo.resourceId);
      }
      if (imgInfo.resourceURL != null) {
        atts.addAttribute("","","resource-url","CDATA", imgInfo.resourceURL);
      }

      boolean addBytesAsNodeValue = false;
      if (parent != null) {
        // The extension is stripped only when the last dot is after index 1. So map.cxl gives
        // relbkimg_map_0.jpg, while for a.cxl the dot is at index 1, the name is kept whole, and
        // the result is relbkimg_a.cxl_0.jpg.
        String name = parent.getName();
        int ext = name.lastIndexOf('.');
        if (ext > 1) {
          name = name.substring(0, ext);
        }
        name = "relbkimg_" + name + "_" + imgNum + ".jpg";
        // Here bytes holds the relative file name instead of image data.
        atts.addAttribute("", "", "bytes", "CDATA", name);

        // Image files go into the same directory as the CXL file.
        File f = new File(parent.getParentFile(), name);
        OutputStream os = null;
        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(f);
          os = new BufferedOutputStream(fos);
          os.write(imgInfo.image.getBytes());
          // The counter and the name list advance only after a successful write. On failure the
          // error is printed, and the image element is still written.
          imgNum++;
          vFileNames.add(name);
        } catch (Exception e) {
          if (fos != null) {
            try { fos.close(); } catch (IOException ioe) { }
          }
          e.printStackTrace();
        } finally {
          if (os != null) {
            try { os.close(); } catch (IOException ioe) { }
          }
        }
      } else {
        // From version 3 on, the Base64 text is emitted as character content after the image
        // element is started, instead of as an attribute.
        if (version < CXL_3_0) {
          atts.addAttribute("", "", "bytes", "CDATA", Base64Utils.encode(imgInfo.image.getBytes()));
        } else {
          addBytesAsNodeValue = true;
        }
      }
      hd.startElement("","","image",atts);
      if (addBytesAsNodeValue) {
        char[] b64image = Base64Utils.encode(imgInfo.image.getBytes()).toCharArray();
        hd.characters(b64image, 0, b64image.length);
      }
      hd.endElement("","","image"); 
    }
    hd.endElement("","","image-list");
    return vFileNames;
  }


  
  
  protected static void writeExtraProperties(ContentHandler hd, AttributesImpl atts, String sTag, Hashtable htExtraProperties)
         throws SAXException
  {
    // An empty table writes no list element.
    if (htExtraProperties.isEmpty()) {
      return;  //we don't write out empty elements
    }
    Enumeration en = null;
    String key = null;
    Hashtable htExtras = null;
    Enumeration en2 = null;
    Object value = null;
    ByteArrayOutputStream baos = null;

    atts.clear();
    // The wrapper is named from sTag, giving extra-properties-list or
    // extra-graphical-properties-list, and holds one properties-list per entity id.
    hd.startElement("","",sTag+"-list",atts);
    en = htExtraProperties.keys();
    while (en.hasMoreElements()) {
      key = (String)en.nextElement();
      htExtras = (Hashtable)htExtraProperties.get(key);
      atts.clear();
      atts.addAttribute("","","id","IDREF",key);
      hd.startElement("","","properties-list",atts);
      en2 = htExtras.keys();
      while (en2.hasMoreElements()) {
        key = (String)en2.nextElement();
        value = htExtras.get(key);
  
        // Only String values become key/value property elements. Other values are reported on
        // standard output and skipped, and null values are skipped silently.
        if (value != null) {
          if (value instanceof String) {
            atts.clear();
            atts.addAttribute("","","key","CDATA", key);
            atts.addAttribute("","","value","CDATA", value.toString());
            hd.startElement("","","property",atts);
            hd.endElement("","","property");
          }
          else {
            System.out.println("***>>>Unable to export 'EXTRA PROPERTY': "+key+" because value is not a string: "+value.toString());
          }
        }
      }  //end of inner while, props list
      hd.endElement("","","properties-list");
    }
    hd.endElement("","",sTag+"-list");
    return;
  }



  // Stores the non-default entries of htExtras under key in htExtraProperties
  protected static void getExtraInfo(Hashtable htExtras, Vector vKeys, String key, Hashtable htExtraProperties) {
    // Removes the default keys from htExtras itself, then stores the table under key only if
    // entries remain. A later call with the same key into the same table replaces the earlier
    // entry. Example: entries x and y, with y a default key, leave just x stored.
    if (htExtras == null || htExtras.isEmpty()) {
      return;  //we don't write out empty elements
    }
    // With no default keys, every entry is kept.
    if (vKeys != null && !vKeys.isEmpty()) {
      Enumeration en = vKeys.elements();
      while (en.hasMoreElements()) {
        htExtras.remove(en.nextElement());
      }
      if (htExtras.isEmpty()) {
        return;  //we don't write out empty elements
      }
    }

    // A null key or target table discards the result.
    if (key != null && htExtraProperties != null) {
      htExtraProperties.put(key, htExtras);
    }
  }




//----------------------------------------------------------------------
// Conversion and XML-utility methods
//----------------------------------------------------------------------

  protected static void writeOneElement(ContentHandler hd, AttributesImpl atts, String element, String value)
     throws SAXException
  {
    // A null value writes nothing, but an empty string still writes an empty element. Illegal XML
    // characters are stripped first. atts is used as given, so callers clear it beforehand.
    if (value != null) {
      value = XMLHelper.stripIllegalXMLChars(value);
      hd.startElement("","",element,atts);
      hd.characters(value.toCharArray(), 0, value.length());
      hd.endElement("","",element);
    }
  }


  /**
   * Produces r,g,b,a, with alpha 0 when transparent and 255 otherwise; opaque red gives
   * 255,0,0,255.
   */
  protected static String colorToRGB(ExtColor color) {
    StringBuffer sRGB = new StringBuffer();
    sRGB.append(color.getRed());
    sRGB.append(",");
    sRGB.append(color.getGreen());
    sRGB.append(",");
    sRGB.append(color.getBlue());
    sRGB.append(",");
    sRGB.append(color.isTransparent() ? "0" : "255");
    return sRGB.toString();
  }




//----------------------------------------------------------------------
// Style-specific element data-fetching methods 
//----------------------------------------------------------------------

  // Only styles set in ss itself (not inherited from a parent) are written.
  protected static void addMapStyles(AttributesImpl atts, StyleSheet ss, ObjectId id, Hashtable htExtraInfo) {
    // Keys are the map entity style type, a dot and a property name. Each attribute needs ss
    // itself to hold the key, as getStyleSheetContainingKey tests, so values inherited from a
    // parent are not repeated.
    String styleType = GraphicalConceptMap.getEntityStyleType()+".";
    String sTmp = null;
    Object obj = null;
    Hashtable htImages = (Hashtable)htExtraInfo.get("Images");
    Integer x1 = null;
    Integer y1 = null;
    Integer x2 = null;
    Integer y2 = null;

    sTmp = styleType+"width";
    // width and height are written only for positive Integer values.
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer && ((Integer)obj).intValue() > 0)) {
      atts.addAttribute("","","width","CDATA",obj.toString());
    }
    sTmp = styleType+"height";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer && ((Integer)obj).intValue() > 0)) {
      atts.addAttribute("","","height","CDATA",obj.toString());
    }

    sTmp = styleType+"background.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof ExtColor)) {
      atts.addAttribute("","","background-color","CDATA",colorToRGB((ExtColor)obj));
    }

    sTmp = styleType+"background.bitmap";
    // An ExtIcon is registered in Images under id:map:background-image, and the attribute points
    // at that key; any other value is written as its text.
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      if (obj instanceof ExtIcon) {
        ImageInfo imgInfo = new ImageInfo();
        imgInfo.image = (ExtIcon)obj;
        sTmp = id.toString()+":map:background-image";
        htImages.put(sTmp, imgInfo);
        obj = sTmp;  //this way, the logic below will still work
      }
      atts.addAttribute("","","background-image","IDREF",obj.toString());
    }
    sTmp = styleType+"background.bitmap.draw_mode";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      // Draw mode 1 gives not-drawn, 2 gives tiled, and anything else full.
      switch ((Integer)obj) { 
        case 1: sTmp = "not-drawn"; break;
        case 2: sTmp = "tiled"; break;
        default: sTmp = "full";
      }
      atts.addAttribute("", "", "image-style", "CDATA", sTmp);
    }
    sTmp = styleType+"background.bitmap.x1";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      x1 = (Integer)obj;
    }
    sTmp = styleType+"background.bitmap.y1";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      y1 = (Integer)obj;
    }
    sTmp = styleType+"background.bitmap.x2";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      x2 = (Integer)obj;
    }
    sTmp = styleType+"background.bitmap.y2";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      y2 = (Integer)obj;
    }
    // image-top-left needs x1 and y1; image-bottom-right also needs those two plus x2 and y2. For
    // example, x1=10, y1=20, x2=300, y2=200 gives 10,20 and 300,200.
    if (x1 != null && y1 != null) {
      atts.addAttribute("", "", "image-top-left", "CDATA", ""+x1.intValue()+","+y1.intValue());
      if (x2 != null && y2 != null) {
        atts.addAttribute("", "", "image-bottom-right", "CDATA", ""+x2.intValue()+","+y2.intValue());
      }
    }

  }
 
  /**
   * Adds to atts the node styles defined in ss itself for the given prefix, which is a concept or
   * linking-phrase style type with a trailing dot. id names any background image registered in
   * Images.
   */
  protected static void addNodeStyles(AttributesImpl atts, StyleSheet ss, String styleType, ObjectId id, Hashtable htExtraInfo) {
    String sTmp = null;
    Object obj = null;
    Hashtable htImages = (Hashtable)htExtraInfo.get("Images");
    Integer HorAlign = null;
    Integer VerAlign = null;
    Boolean bHasShadow = null;
    ExtColor cShadowColor = null;

    sTmp = styleType+"text.font.name";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","font-name","CDATA",obj.toString());
    }

    sTmp = styleType+"text.font.size";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","font-size","CDATA",obj.toString());
    }
    
    // Font style bits are 1 bold, 2 italic and 4 underlined, written in the order italic, bold,
    // underlined. So 3 gives italic|bold, 0 gives plain, and 8, with none of these bits, also
    // gives plain. A non-Integer value writes nothing.
    sTmp = styleType+"text.font.style";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      if (obj instanceof Integer) {
        int istyle = ((Integer)obj).intValue();
        if (istyle == 0) {
          sTmp = "plain";
        } else {
          StringBuffer sb = new StringBuffer();
          if (0 != (istyle & 2)) {
            sb.append("italic|");
          }
          if (0 != (istyle & 1)) {
            sb.append("bold|");
          }
          if (0 != (istyle & 4)) {
            sb.append("underlined|");
          }
          if (sb.length() > 0) {
            sb.setLength(sb.length()-1);
          } else {
            sb.append("plain");
          }
          sTmp = sb.toString();
        }
        atts.addAttribute("", "", "font-style", "CDATA", sTmp);
      }
    }

    sTmp = styleType+"text.font.leading";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","font-leading","CDATA",obj.toString());
    }
    
    sTmp = styleType+"text.blank.line.height";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","blank-line-height","CDATA",obj.toString());
    }

    sTmp = styleType+"text.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof ExtColor)) {
      atts.addAttribute("","","font-color","CDATA",colorToRGB((ExtColor)obj));
    }

    sTmp = styleType+"insets";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      // Only the bottom inset is exported, as text-margin.
      if (obj instanceof ExtInsets) {
        atts.addAttribute("", "", "text-margin", "CDATA", ""+((ExtInsets)obj).bottom);
      }
    }

    sTmp = styleType+"background.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof ExtColor)) {
      atts.addAttribute("","","background-color","CDATA",colorToRGB((ExtColor)obj));
    }

    sTmp = styleType+"background.bitmap";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      if (obj instanceof ExtIcon) {
        ImageInfo imgInfo = new ImageInfo();
        imgInfo.image = (ExtIcon)obj;
        // The middle part of the key is concept when the style type contains that word, and
        // linking-phrase otherwise.
        sTmp = id.toString()+":"+(styleType.indexOf("concept") != -1 ? "concept" : "linking-phrase")+":background-image";
        htImages.put(sTmp, imgInfo);
        obj = sTmp;  //this way, the logic below will still work
      }
      atts.addAttribute("","","background-image","IDREF",obj.toString());
    }

    sTmp = styleType+"background.bitmap.draw_mode";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      // sTmp is reset so that draw mode 1, which sets no style, adds no background-image-style.
      sTmp = null;
      // Modes 2, 3 and 4 give tiled, scaled and cropped; any other mode except 1 gives full.
      switch ((Integer)obj) {
        // Draw mode 1 overrides background-image with "none" instead of setting a style. This runs
        // after the image attribute, so an existing image attribute is set to "none".
        case 1:
          // Example: if an ExtIcon was registered just above, mode 1 replaces the key in the
          // attribute with none, while the Images entry remains.
          int bgIdx = atts.getIndex("background-image");
          if (bgIdx >= 0) {
            atts.setValue(bgIdx, "none");
          } else {
            atts.addAttribute("","","background-image","IDREF","none");
          }
          break;
        case 2: sTmp = "tiled"; break;
        case 3: sTmp = "scaled"; break;
        case 4: sTmp = "cropped"; break;
        default: sTmp = "full";
      }
      if (sTmp != null) {
        atts.addAttribute("", "", "background-image-style", "CDATA", sTmp);
      }
    }
    sTmp = styleType+"background.bitmap.layout";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      sTmp = null;
      // Layouts 2 to 5 give left, right, top and bottom; any other value writes no attribute.
      switch ((Integer)obj) {
        case 2: sTmp = "left"; break;
        case 3: sTmp = "right"; break;
        case 4: sTmp = "top"; break;
        case 5: sTmp = "bottom"; break;
        default: break;
      }
      if (sTmp != null) {
        atts.addAttribute("", "", "background-image-layout", "CDATA", sTmp);
      }
    }

    sTmp = styleType+"line.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof ExtColor)) {
      atts.addAttribute("","","border-color","CDATA",colorToRGB((ExtColor)obj));
    }

    sTmp = styleType+"line.type";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      // Type 1 is none, 3 dotted, 4 dashed, 5 dash-dot, 6 dash-dot-dot, and anything else,
      // including 2, solid.
      switch ((Integer)obj) {
        case 1: sTmp = "none"; break;
        case 3: sTmp = "dotted"; break;
        case 4: sTmp = "dashed"; break;
        case 5: sTmp = "dash-dot"; break;
        case 6: sTmp = "dash-dot-dot"; break;
        default: sTmp = "solid";
      }
      atts.addAttribute("","","border-style","CDATA",sTmp);
    }

    sTmp = styleType+"line.thickness";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","border-thickness","CDATA",obj.toString());
    }

    sTmp = styleType+"border.shape";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      // Shape 1 is rectangle, 3 is oval, and any other value rounded-rectangle.
      switch (((Integer)obj).intValue()) {
        case 1: sTmp = "rectangle"; break;
        case 3: sTmp = "oval"; break;
        default: sTmp = "rounded-rectangle";
      }
      atts.addAttribute("","","border-shape","CDATA",sTmp);
    }

    sTmp = styleType+"border.shape.rrarc";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","border-shape-rrarc","CDATA",obj.toString());
    }

    sTmp = styleType+"text.horizontal_alignment";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      HorAlign = (Integer)obj;
    }
    
    sTmp = styleType+"text.vertical_alignment";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      VerAlign = (Integer)obj;
    }
    
//    text-alignment is one of: top, top-left, top-right, left, center, right, bottom, bottom-left, bottom-right
    if (HorAlign != null || VerAlign != null) {
      // When only one alignment is set on ss itself, the other is read with ss.get and defaults to
      // 1 when absent. So text-alignment is written whenever either alignment is set here.
      if (HorAlign == null) {
        HorAlign = (Integer)ss.get(styleType+"text.horizontal_alignment");
        if (HorAlign == null) {
          HorAlign = 1;
        }
      }
      else if (VerAlign == null) {
        VerAlign = (Integer)ss.get(styleType+"text.vertical_alignment");
        if (VerAlign == null) {
          VerAlign = 1;
        }
      }

      sTmp = "";
      // Vertical 4 gives top, 5 bottom, and anything else center; horizontal 2 adds left and 3
      // adds right, replacing center. Examples: 4 and 2 give top-left, 1 and 3 give right, 5 and 1
      // give bottom.
      switch (VerAlign.intValue()) {
        case 4: sTmp = "top"; break;
        case 5: sTmp = "bottom"; break; 
        default: sTmp = "center";
      }
      switch (HorAlign.intValue()) {
        case 2:
          if (sTmp.equals("center")) {
            sTmp = "left";
          } else {
            sTmp += "-left";
          }
          break;
        case 3:
          if (sTmp.equals("center")) {
            sTmp = "right";
          } else {
            sTmp += "-right";
          }
          break;
        default:
      }
      atts.addAttribute("", "", "text-alignment", "CDATA", sTmp);
    }

    sTmp = styleType+"border.shadow.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      if (obj instanceof ExtColor) {
        cShadowColor = (ExtColor)obj;
      }
    }
    sTmp = styleType+"border.has.shadow";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      if (obj instanceof Boolean) {
        bHasShadow = (Boolean)obj;
      }
    }
    // The flag and color combine as follows. True with a color gives the color; true without a
    // color gives stylesheet-shadow-color. False gives none whatever the color, and a color with
    // no flag gives if-stylesheet-has-shadow followed by the color.
    if (bHasShadow != null) {
      if (cShadowColor == null) {
        atts.addAttribute("","","shadow-color","CDATA", (bHasShadow.booleanValue() ? "stylesheet-shadow-color" : "none"));
      } else {
        if (bHasShadow.booleanValue()) {
          atts.addAttribute("","","shadow-color","CDATA", colorToRGB(cShadowColor));
        } else {
          atts.addAttribute("","","shadow-color","CDATA", "none");
        }
      }
    } else {
      if (cShadowColor != null) {
        atts.addAttribute("","","shadow-color","CDATA", "if-stylesheet-has-shadow " + colorToRGB(cShadowColor));
      }
    }

    // The width and height keys become minimum sizes here, unlike in addMapStyles, where they are
    // the map size.
    sTmp = styleType+"width";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("", "", "min-width", "CDATA", obj.toString());
    }
  
    sTmp = styleType+"height";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("", "", "min-height", "CDATA", obj.toString());
    }
    
    sTmp = styleType+"text.max.width";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","max-width","CDATA",obj.toString());
    }

    sTmp = styleType+"group.child_space";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","group-child-spacing","CDATA",obj.toString());
    }
    sTmp = styleType+"group.parent_space";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","group-parent-spacing","CDATA",obj.toString());
    }
  }  //end of the method

  
  
  /**
   * Adds the connection styles defined in ss itself, using the connection entity style type as the
   * key prefix; no images are involved.
   */
  protected static void addConnectionStyles(AttributesImpl atts, StyleSheet ss) {
    String styleType = GraphicalConnection.getEntityStyleType()+".";
    String sTmp = null;
    Object obj = null;
    
    sTmp = styleType+"line.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof ExtColor)) {
      atts.addAttribute("","","color","CDATA", colorToRGB((ExtColor)obj));
    }

    // Same line type table as the node border-style.
    sTmp = styleType+"line.type";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      switch (((Integer)obj).intValue()) {
        case 1: sTmp = "none"; break;
        case 3: sTmp = "dotted"; break;
        case 4: sTmp = "dashed"; break;
        case 5: sTmp = "dash-dot"; break;
        case 6: sTmp = "dash-dot-dot"; break;
        default: sTmp = "solid";
      }
      atts.addAttribute("","","style","CDATA",sTmp);
    }


    sTmp = styleType+"line.thickness";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","thickness","CDATA",obj.toString());
    }


    // Line styles 2 to 5 give bezier-3pt, bezier-4pt, vector and spline, and anything else
    // straight. A non-Integer value writes nothing.
    sTmp = styleType+"line.style";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      if (obj instanceof Integer) {
        switch (((Integer)obj).intValue()) {
          case 2: sTmp = "bezier-3pt"; break;
          case 3: sTmp = "bezier-4pt"; break;
          case 4: sTmp = "vector"; break;
          case 5: sTmp = "spline"; break;
          default: sTmp = "straight";
        }
        atts.addAttribute("","","type","CDATA",sTmp);
      }
    }

    sTmp = styleType+"direction";
    // Direction 1 gives yes, 4 no, 5 if-to-concept, and anything else if-to-concept-and-slopes-up.
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof Integer)) {
      switch (((Integer)obj).intValue()) {
        case 1: sTmp = "yes"; break;
        case 4: sTmp = "no"; break;
        case 5: sTmp = "if-to-concept"; break;
        default: sTmp = "if-to-concept-and-slopes-up";
      }
      atts.addAttribute("","","arrowhead","CDATA",sTmp);
    }
  
  }  //end of the method




  /**
   * Adds the resource link styles defined in ss itself: font name, size and style, text color and
   * background color. The resulting attribute count decides whether writeStyleSheet writes a
   * resource-style child.
   */
  protected static void addResourceStyles(AttributesImpl atts, StyleSheet ss) {
    String styleType = GraphicalResourceLink.getEntityStyleType()+".";
    String sTmp = null;
    Object obj = null;
    
    sTmp = styleType+"text.font.name";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      // The font name value is cast to String.
      atts.addAttribute("","","font-name","CDATA",(String)obj);
    }
    
    sTmp = styleType+"text.font.size";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      atts.addAttribute("","","font-size","CDATA",obj.toString());
    }

    // Same font style bit mapping as in addNodeStyles: 5 gives bold|underlined.
    sTmp = styleType+"text.font.style";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && null != (obj = ss.get(sTmp))) {
      if (obj instanceof Integer) {
        int istyle = ((Integer)obj).intValue();
        if (istyle == 0) {
          sTmp = "plain";
        } else {
          StringBuffer sb = new StringBuffer();
          if (0 != (istyle & 2)) {
            sb.append("italic|");
          }
          if (0 != (istyle & 1)) {
            sb.append("bold|");
          }
          if (0 != (istyle & 4)) {
            sb.append("underlined|");
          }
          if (sb.length() > 0) {
            sb.setLength(sb.length()-1);
          } else {
            sb.append("plain");
          }
          sTmp = sb.toString();
        }
        atts.addAttribute("", "", "font-style", "CDATA", sTmp);
      }
    }
    
    sTmp = styleType+"text.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof ExtColor)) {
      atts.addAttribute("","","font-color","CDATA",colorToRGB((ExtColor)obj));
    }
    
    sTmp = styleType+"background.color";
    if (ss.getStyleSheetContainingKey(sTmp) == ss && (null != (obj = ss.get(sTmp)) && obj instanceof ExtColor)) {
      atts.addAttribute("","","background-color","CDATA",colorToRGB((ExtColor)obj));
    }
  
  }
  
  
}
