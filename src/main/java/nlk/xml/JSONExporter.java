/*
 * Turns a concept map into one JSON document holding its metadata, structure, layout, style
 * sheets, extra properties and background images, and returns it as UTF-8 bytes or a String or
 * writes it to a file or Writer. Every entry point ends in the eight-argument doEncode. That
 * method optionally builds "resource-info" through writeMetaData, builds "map" through
 * writeContentData, and prints the tree with two-space indentation through MyUTF8OutputStream.
 * writeContentData first walks concepts, linking phrases and connections, filling collector
 * vectors and tables held in one shared htExtraInfo Hashtable. Unless only the graph structure is
 * wanted, later passes then read and extend those collectors for appearance, resource groups,
 * style sheets, extra properties and images, so the order of the passes matters. When a parent
 * file is supplied, images are saved as separate files beside the JSON and their names are
 * returned to the caller.
 */
package nlk.xml;

import core.util.SysUtils;

import java.awt.font.TextAttribute;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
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
import nlk.xml.util.XMLHelper;

import org.apache.axiom.util.base64.Base64Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONExporter exports CmapTools maps in JSON form.
 *
 * The JSON Format is commonly used for Web Applications to pass data between a server and a web application.
 */
public class JSONExporter
{
    /**
     * Full export with the current version: structure, appearance, style sheets, extra properties,
     * images inlined as base64, and resource metadata. The result is UTF-8 bytes, or null when the
     * UTF-8 writer cannot be created.
     */
    public static byte[] getEncodedMapBytes(ConceptMap cmap)
                throws JSONException
    {
        return doEncode(cmap, false, false);
    } // getEncodedMapBytes(cmap)
    
    /**
     * Passes both flags to doEncode with the current version. With onlyGraphStructure true, the
     * map keeps concepts, linking phrases, connections and extra-property bookkeeping but gets no
     * resource groups, appearance, style sheets, extra-property members or images. Metadata is
     * still written.
     */
    public static byte[] getEncodedMapBytes(ConceptMap cmap,
                        boolean onlyGraphStructure,
                        boolean omitDeclaration)
                throws JSONException
    {
        return doEncode(cmap, onlyGraphStructure, omitDeclaration);
    } // getEncodedMapBytes(cmap, onlyGraphStructure, omitDeclaration)

    /**
     * Get the JSON encoding for the entire map referenced by cmap.
     *
     * Note that GraphicalResourceLinks must be visible on the concept map
     * for them to be encoded.
     *
     * This method will throw a JSONException if it is not able to encode all
     * of the data for cmap.
     * 
     * @param cmap the ConceptMap for which to retrieve the encoding.
     * 
     * @return JSON text
     * 
     * @throws JSONException if there was a problem encoding the Map.
     */
    public static String getEncodedMap(ConceptMap cmap)
            throws JSONException
    {
        // Same export as getEncodedMapBytes(cmap); the bytes are UTF-8 because doEncode writes
        // them through an OutputStreamWriter built for UTF-8.
        byte[] bytes = doEncode(cmap, false, false);
        
        // doEncode returns null only when the UTF-8 writer could not be built, and that is passed
        // on as null rather than as an empty string.
        if (bytes == null)
            return null;
        
        try {
            // Decoding with the charset used for writing keeps non-ASCII labels and comments
            // intact; if decoding throws, the trace is printed and the method falls through to
            // return null.
            return new String(bytes, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    } // getEncodedMap(cmap)

    /**
     * Get the JSON encoding for the map referenced by cmap.
     * Specify which pieces to encode through the onlyGraphStructure
     * parameter.
     * 
     * Note that GraphicalResourceLinks must be visible on the concept map
     * for them to be encoded.
     * 
     * @param cmap the ConceptMap for which to retrieve the encoding.
     * @param onlyGraphStructure true if you omit images, styles, style sheets and extra data
     * @param omitDeclaration not used by the JSON encoding
     * 
     * @return JSON text
     * 
     * @throws JSONException if there was a problem encoding the Map.
     */
    public static String getEncodedMap(ConceptMap cmap,
                        boolean onlyGraphStructure,
                        boolean omitDeclaration)
            throws JSONException
    {
        // Delegates with JSON_CURRENT_VERSION, so callers that name no version get the newest
        // encoding.
        return getEncodedMap(cmap, onlyGraphStructure, omitDeclaration, JSON_CURRENT_VERSION);
    }
    
    /**
     * Get the JSON encoding for the map referenced by cmap.
     * Specify which pieces to encode through the onlyGraphStructure
     * parameter.
     * 
     * Note that GraphicalResourceLinks must be visible on the concept map
     * for them to be encoded.
     * 
     * @param cmap the ConceptMap for which to retrieve the encoding.
     * @param onlyGraphStructure true if you omit images, styles, style sheets and extra data
     * @param omitDeclaration not used by the JSON encoding
     * @param version the encoding version
     * 
     * @return JSON text
     * 
     * @throws JSONException if there was a problem encoding the Map.
     */
    public static String getEncodedMap(ConceptMap cmap,
                        boolean onlyGraphStructure,
                        boolean omitDeclaration,
                        int version)
            throws JSONException
    {
        // Encodes into memory with the requested version; a null result again means the UTF-8
        // writer could not be created.
        byte[] bytes = doEncode(cmap, onlyGraphStructure, omitDeclaration, version);

        if (bytes == null)
            return null;
        
        try {
            // Decoded with UTF-8 to match the writer; any decoding failure is printed and turns
            // into a null return below.
            return new String(bytes, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    } // getEncodedMap(cmap, onlyGraphStructure, omitDeclaration, version)

    /**
     * Get the JSON encoding for the stylesheet, ss.
     * 
     * This method will throw a JSONException if it is not able to encode all
     * of the data for cmap.
     * 
     * @param ss
     * @return
     * @throws JSONException
     */
    public static String getEncodedStyleSheetAsString(StyleSheet ss)
    throws JSONException
    {
        // Stays null only if the encoding path throws before the assignment; otherwise it holds
        // the complete JSON text.
        String retStr = null;
        // An otherwise empty ConceptMap is paired with a GraphicalConceptMap carrying ss, so the
        // ordinary map export path can be reused to emit the style sheet and whatever it
        // references.
        ConceptMap cmap = new ConceptMap();
        GraphicalConceptMap gcmNew = new GraphicalConceptMap(cmap);
        gcmNew.setStyleSheet(ss);
        // 1024 is only the initial capacity; the byte stream grows as needed for larger sheets.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        OutputStreamWriter osw = null;
        
        try {
            osw = new OutputStreamWriter(baos, "UTF-8");
            // omitMetaData is true, so no "resource-info" member is produced. No parent file is
            // passed, so any background image found in the sheet is embedded as base64 rather than
            // written to disk.
            doEncode(cmap, false, false, true, osw, null, "us-ascii");
            // doEncode closes its writer through the try-with-resources on MyUTF8OutputStream,
            // which flushes osw into baos before toString reads the buffer.
            retStr = baos.toString();
        }
        catch (UnsupportedEncodingException e) {
            // Turns the checked encoding failure into the JSONException this method declares.
            throw new JSONException("UTF-8 is not supported.");
        }
        finally {
            // Closing again after doEncode already closed the chain is harmless for an
            // OutputStreamWriter. It matters when doEncode threw before its own close ran.
            if (osw != null) {
                try {
                    osw.close();
                }
                catch (IOException e) {
                }
            }
        }
        
        return retStr;

    } // getEncodedStyleSheetAsString(ss)
    
    /**
     * Write the JSON encoding for the stylesheet, ss, to fileName.
     * 
     * This method will throw a JSONException if it is not able to encode all
     * of the data for cmap.
     * 
     * @param ss
     * @param fileName
     * @throws JSONException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeEncodedStyleSheet(StyleSheet ss, String fileName)
        throws JSONException, FileNotFoundException, IOException
    {
        // Same wrapping as getEncodedStyleSheetAsString: a new map whose graphical view holds ss,
        // exported through the file-writing path.
        ConceptMap cmap = new ConceptMap();
        GraphicalConceptMap gcmNew = new GraphicalConceptMap(cmap);
        gcmNew.setStyleSheet(ss);
        // bSeparateImageFiles false keeps any background image inline as base64, and omitMetaData
        // true drops "resource-info" from the file.
        writeEncodedMap(cmap, fileName, false, true);

    } // writeEncodedStyleSheet(ss, fileName)

    /**
     * Write the JSON encoding for the map referenced by cmap to fileName.
     * Images will be embedded in the JSON document output vocabulary as base64 
     * encoded byte form.
     * 
     * This method will throw a JSONException if it is not able to encode all
     * of the data for cmap.
     * 
     * @param cmap
     * @param fileName
     * @throws JSONException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void writeEncodedMap(ConceptMap cmap, String fileName)
        throws JSONException, FileNotFoundException, IOException
    {
        // Images are inlined as base64 and metadata is included; the array of written file names
        // from the four-argument form is discarded, since it can only hold the JSON file name
        // here.
        writeEncodedMap(cmap, fileName, false, false);

    } // writeEncodedMap(cmap, fileName)

    /**
     * Writer decorator that forwards text to _wr, dropping every character that
     * XMLHelper.isValidXMLChar rejects. If the text begins with an XML declaration, it replaces
     * the declared encoding with UTF-8. Matching happens one character at a time against
     * declaration. The first mismatch, or the closing quote of a rewritten encoding, ends the
     * check, and after that every character passes straight through.
     */
    public static class MyUTF8OutputStream extends Writer
    {

        /**
         * Only wraps wr; flush and close on this object flush and close wr as well.
         */
        public MyUTF8OutputStream(Writer wr)
        {
            _wr = wr;
        }
        
        // Rewrites the encoding of a leading XML declaration to UTF-8.
        protected final byte[] declaration = "<?xml version=\"1.0\" encoding=\"".getBytes();
        /**
         * Set once the prefix check is over, either through a mismatch or through the closing
         * quote of a rewritten encoding; afterwards write(int) is a plain pass-through after
         * filtering.
         */
        protected boolean bWroteEncoding = false;
        /**
         * True after the whole prefix and "UTF-8" have been written, while the characters of the
         * original encoding name are being swallowed up to its closing quote.
         */
        protected boolean bLookingForEndQuote = false;
        /**
         * Count of leading characters that have matched declaration so far, which is also the
         * index of the next byte to compare.
         */
        protected int currentPos = 0;
        protected Writer _wr = null;
        
        @Override
		public void write(int c) throws IOException
        {
            // Skip characters that are not valid in XML.
            if ( !XMLHelper.isValidXMLChar(c) )
                return;
            
            // Fast path once the declaration check has finished.
            if (bWroteEncoding) {
                _wr.write(c);
            }
            else {
                // putInt stores c big-endian, so byte 3 is the low 8 bits of the character. For
                // example '<' (60) yields byte 60 and matches declaration[0]. A character above
                // 255 is compared only by its low byte.
                ByteBuffer bb = ByteBuffer.wrap(new byte[4]);
                bb.putInt(c);
                byte b = bb.get(3);
                // A matching character advances currentPos and is written unchanged, so a matched
                // prefix reaches the output exactly as given.
                if (currentPos < declaration.length && b == declaration[currentPos])  {
                    currentPos++;
                    _wr.write(c);
                    // The whole prefix up to and including the opening quote of the encoding has
                    // matched, so "UTF-8" is written at once and the old name is dropped by the
                    // branch below.
                    if (currentPos >= declaration.length) {
                    	bLookingForEndQuote = true;
                    	_wr.write("UTF-8");
                    }
                }
                else {
                	// Inside the original encoding name, every character except the closing double
                	// quote is discarded. For example, encoding="ISO-8859-1" in the input comes
                	// out as encoding="UTF-8".
                	if (bLookingForEndQuote) {
                		// The closing quote is kept and ends the rewrite; the remainder of the
                		// stream passes through.
                		if (b == 34) {	// ASCII "
                            bWroteEncoding = true;
                            _wr.write(c);
                		}
                	}
                	else {
	                    // First mismatch before the full prefix was seen, so there is no
	                    // declaration to rewrite. JSON output starting with '{' reaches this
	                    // branch on its first character and is then passed through, apart from the
	                    // invalid-character filter.
	                    bWroteEncoding = true;
	                    _wr.write(c);
                	}
                }
            }
        } // end write

		@Override
		public void close() throws IOException {
			// Closing also closes the wrapped writer; doEncode's try-with-resources therefore
			// closes whatever Writer the caller handed in.
			_wr.close();		
		} // end close

		@Override
		public void flush() throws IOException {
			// Only forwards the flush; this class keeps no buffer of its own.
			_wr.flush();		
		} // end flush

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			// Routes each character through write(int), so filtering and declaration matching see
			// every one; Writer.write(String) reaches this method through the base class.
			for (int i = off; i < off + len; i++) {
				write(cbuf[i]);
			}
		} // end write
    } // end class MyUTF8OutputStream

    /**
     * Write the CmapTools JSON encoding for the map referenced by cmap to fileName.
     * 
     * This method will throw a JSONException if it is not able to encode all
     * of the data for cmap.
     * 
     * @param cmap
     * @param fileName
     * @return
     * @throws JSONException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String[] writeEncodedMap(ConceptMap cmap,
                            String fileName,
                            boolean bSeparateImageFiles,
                            boolean omitMetaData)
            throws JSONException, FileNotFoundException, IOException
    {
	// fileName may name a directory, in which case the map is written to a file named cmap.json
	// inside it.
	File f = new File(fileName);
        
        if (f.isDirectory())
            f = new File(f, "cmap.json");
        
        // Stays null when doEncode throws, and also when writeImages returns null because no image
        // was registered.
        Vector<String> imgFiles = null;
        // writeImages treats this File as the JSON file itself. Images go into its parent
        // directory, with names derived from its base name.
        File parent = (bSeparateImageFiles ? f : null);
        // The file is opened before the try, so a FileNotFoundException reaches the caller
        // directly; the stream is later closed through osw in the finally block.
        FileOutputStream fos = new FileOutputStream(f);
        BufferedOutputStream bStream = new BufferedOutputStream(fos);
        OutputStreamWriter osw = null;
        
        try {
            // The file is written as UTF-8, so characters outside ASCII are kept as they are.
            osw = new OutputStreamWriter(bStream, "UTF-8");
            // "us-ascii" is passed as format, but the characters still pass through the UTF-8
            // writer built just above.
            imgFiles = doEncode(cmap, false, false, omitMetaData, osw, parent, "us-ascii");
        }
        finally {
            // Close failures are swallowed, so an exception thrown by doEncode, if any, is the one
            // that propagates to the caller.
            if (osw != null) {
                try {
                    osw.close();
                }
                catch (IOException e) {
                }
            }
        }
        
        String[] retNames = null;
        
        // The first entry is the JSON file name, and image files follow in the order they were
        // written. For example, cmap.json with two separately saved images gives {"cmap.json",
        // "relbkimg_cmap_0.jpg", "relbkimg_cmap_1.jpg"}.
        if ((imgFiles == null) || imgFiles.isEmpty()) {
            retNames = new String[1];
            retNames[0] = f.getName();
        }
        else {
            retNames = new String[imgFiles.size() + 1];
            retNames[0] = f.getName();
            
            for (int i=0; i < imgFiles.size(); i++)
                retNames[i+1] = imgFiles.elementAt(i);
        }
        
        return retNames;

    } // writeEncodedMap(cmap, fileName, bSeparateImageFiles, omitMetaData)

    /**
     * Write the JSON encoding for the map referenced by cmap to the specified Writer.
     * 
     * This method will throw a JSONException if it is not able to encode all
     * of the data for cmap.
     */
    public static void writeEncodedMap(ConceptMap cmap, Writer writer)
        throws JSONException
    {
            // Images are inlined and metadata is included. The writer is closed when this returns,
            // because doEncode's MyUTF8OutputStream closes the writer it wraps.
            doEncode(cmap, false, false, writer);
    } // writeEncodedMap(cmap, writer)

    /**
     * Get the JSON encoding for the resource info, ri.
     * 
     * @param ri the ResourceInfo to write out as JSON.
     * 
     * @return JSONObject
     */
    public static JSONObject getResourceInfoInJSON(ResourceInfo ri)
    {
        try {
            // With a null target object, writeMetaData only builds and returns the metadata
            // object; it returns null when ri is null.
            return writeMetaData(null, ri);
        }
        catch (JSONException e) {
            // A JSONException is printed and reported to the caller as a null result.
            e.printStackTrace();
        }
        
        return null;
    } // getResourceInfoInJSON(ri)

    protected static byte[] doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration)
                throws JSONException
    {
        // Pins the version to JSON_CURRENT_VERSION for the byte-returning path.
        return doEncode(cmap, onlyGraphStructure, omitDeclaration, JSON_CURRENT_VERSION);
    } // end doEncode(cmap, onlyGraphStructure, omitDeclaration)
    
    protected static byte[] doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, int version)
                throws JSONException
    {
    	// Encodes into memory: the eight-argument doEncode writes through MyUTF8OutputStream into
    	// this UTF-8 writer, which feeds baos.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    	OutputStreamWriter osw = null;
        
    	try {
	        osw = new OutputStreamWriter(baos, "UTF-8");
	    }
	    catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	        // A missing UTF-8 charset is reported as null, which the public String getters pass on
	        // unchanged.
	        return null;
	    }
    	// Metadata is always included on this path. No parent file is given, so images are inlined
    	// as base64, and the returned image-name vector is ignored.
    	doEncode(cmap, onlyGraphStructure, omitDeclaration, false, osw, null, "UTF-8", version);
    	// Read only after doEncode has closed, and so flushed, the writer chain; reading earlier
    	// could miss characters still buffered in the writer.
    	return baos.toByteArray();
    } // end doEncode(cmap, onlyGraphStructure, omitDeclaration, version)
    
    protected static void doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, Writer wr) throws JSONException
    {
        // With no parent file, images stay inline and no image files are written, so the returned
        // name vector is discarded.
        doEncode(cmap, onlyGraphStructure, omitDeclaration, wr, null);
    }

    /**
     * Metadata is included, and the format string is fixed to "UTF-8". When parent is non-null,
     * images are saved next to it and their names are returned.
     */
    protected static Vector<String> doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration,  Writer wr, File parent)
                throws JSONException
    {
        // If parent is not null the images are saved to separate files
        // and a Vector that contains the names of the image files is returned.
        return doEncode(cmap, onlyGraphStructure, omitDeclaration, false, wr, parent, "UTF-8");
    }

    protected static Vector<String> doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, boolean omitMetaData, Writer wr, File parent, String format)
                throws JSONException
    {
        // Pins the version; every overload that names no version ends up with
        // JSON_CURRENT_VERSION.
        return doEncode(cmap, onlyGraphStructure, omitDeclaration, omitMetaData, wr, parent, format, JSON_CURRENT_VERSION);
    }
    
    protected static Vector<String> doEncode(ConceptMap cmap, boolean onlyGraphStructure, boolean omitDeclaration, boolean omitMetaData, Writer wr, File parent, String format, int version)
            throws JSONException
    {
        // A null map fails before any JSON is built or any image file is written.
        if (cmap == null)
            throw new NullPointerException("cmap is NULL");
        
        // Root object of the output; it receives at most two members, "resource-info" and "map".
        JSONObject hd = new JSONObject();
        
        // Meta-data
        if (!omitMetaData) {
        	// Metadata comes from the map's ResourceInfo; writeMetaData adds nothing at all when
        	// that reference is null.
        	writeMetaData(hd, cmap.getResourceInfoRef());
        }

        // Builds the entire "map" member. The returned names are the image files written when
        // parent is non-null; otherwise the result is null or empty.
        Vector<String> vFileNames = writeContentData(hd, cmap, onlyGraphStructure, parent, version);

        // With a null writer the tree is still built, and image files may still be saved, but no
        // text is printed.
        if (wr != null) {
            try (MyUTF8OutputStream os = new MyUTF8OutputStream(wr);) {
            	// toString(2) pretty-prints with two-space indentation, and the text passes
            	// through MyUTF8OutputStream, which drops characters isValidXMLChar rejects.
            	os.write(hd.toString(2));
            	os.flush();
            }
            catch (IOException e) {
                // Write failures are rethrown as JSONException carrying only the original message.
                throw new JSONException(e.getMessage());
            }
        }
        
        return vFileNames;
    } // end doEncode(cmap, onlyGraphStructure, omitDeclaration, omitMetaData, wr, parent, format, version)
    
    /**
     * Builds the "resource-info" object from ri: title, description, keywords, three person
     * blocks, creation and modification times, language, a publisher string and the stored ids.
     * Every text field is written only when non-null and non-empty. The publisher string is put
     * unconditionally, ending with SysUtils.getApplicationVersion().
     */
    protected static JSONObject writeMetaData(JSONObject hd, ResourceInfo ri) throws JSONException
    {
        // No ResourceInfo means no metadata object, and nothing is added to hd.
        if (ri == null)
            return null;
        
        final String sFullName = "full-name";
        final String sDescription = "description";
        final String sKeywords = "keywords";
        
        JSONObject metaData = new JSONObject();
        
        String sTmp = null, name, email, org;
        ObjectId idTmp = null;
        ExtDate date = null;
        
        // Title
        sTmp = ri.getResourceName();
        // Null and empty strings are treated alike throughout this method: the key is left out.
        if (sTmp != null && sTmp.length() > 0)
            metaData.put("title", sTmp);
       
        // Description
        sTmp = ri.getResourceDescription();
        // Description follows the same non-null, non-empty rule as the title.
        if (sTmp != null && sTmp.length() > 0)
            metaData.put(sDescription, sTmp);
        
        // Subject (keywords)
        Vector keywords = ri.getKeywords();
        // getKeywords must not return null here. An empty vector leaves "keywords" out; otherwise
        // every element goes into one JSON array in vector order.
        if (!keywords.isEmpty()) {
            metaData.put(sKeywords, new JSONArray(keywords));
        }
        
        // Creator
        name = ri.getResourceCreator();
        email = ri.getResourceCreatorEmail();
        org = ri.getResourceCreatorOrganization();
        // Creator, contributor and rights holder share one shape. Each is an object holding only
        // the non-empty members among "full-name", "email" and "org", and it is written only when
        // at least one is present. For example, a name with no email or organization gives an
        // object with "full-name" alone.
        if ((name != null && name.length() > 0) || 
            (email != null && email.length() > 0) || 
            (org != null && org.length() > 0)) 
        {
            JSONObject jo = new JSONObject();
            if (name != null && name.length() > 0) jo.put(sFullName, name);
            if (email != null && email.length() > 0) jo.put("email", email);
            if (org != null && org.length() > 0) jo.put("org", org);

            metaData.put("creator", jo);
        }

        // Contributor
        name = ri.getResourceAuthor();
        // The contributor block is filled from the author fields of the ResourceInfo.
        email = ri.getResourceAuthorEmail();
        org = ri.getResourceAuthorOrganization();
        if ((name != null && name.length() > 0) || 
            (email != null && email.length() > 0) || 
            (org != null && org.length() > 0)) 
        {
            JSONObject jo = new JSONObject();
            if (name != null && name.length() > 0) jo.put(sFullName, name);
            if (email != null && email.length() > 0) jo.put("email", email);
            if (org != null && org.length() > 0) jo.put("org", org);

            metaData.put("contributor", jo);
        }

        // Rights holder
        name = ri.getResourceOwner();
        // The rights-holder block is filled from the owner fields.
        email = ri.getResourceOwnerEmail();
        org = ri.getResourceOwnerOrganization();
        if ((name != null && name.length() > 0) || 
            (email != null && email.length() > 0) || 
            (org != null && org.length() > 0)) 
        {
            JSONObject jo = new JSONObject();
            if (name != null && name.length() > 0) jo.put(sFullName, name);
            if (email != null && email.length() > 0) jo.put("email", email);
            if (org != null && org.length() > 0) jo.put("org", org);

            metaData.put("rightsHolder", jo);
        }

        // Date when Resource Created
        date = ri.getTimeResourceAddedRef();
        if (date != null) {
            // Stored as the value ExtDate.getTime() returns; an absent date leaves its key out,
            // and the modification time below follows the same rule.
            metaData.put("time-created", date.getTime());
        }

        // Date when Resource Modified
        date = ri.getTimeResourceModifiedRef();
        if (date != null) {
            metaData.put("time-modified", date.getTime());
        }

        // Language
        if ((ri.getLocale() != null) && (ri.getLocale().getLanguage().length() > 0)) {
            // The language code is written alone, or followed by "-" and the country when one is
            // set. For example, language "en" with country "US" gives "en-US", and "fr" with no
            // country gives "fr".
            sTmp = ri.getLocale().getLanguage();
            String sCountry = ri.getLocale().getCountry();
            if ((sCountry != null) && (sCountry.length() > 0))
                sTmp += "-" + sCountry;

            metaData.put("language", sTmp);
        }
        
        // Publisher
        metaData.put("publisher", "FIHMC CmapTools " + SysUtils.getApplicationVersion());
        
        // Server, folder and resource ids
        sTmp = "cmap:";
        // Server, folder and resource ids are written in their toString form, each only when
        // present. The folder id is taken from the cached project id.
        idTmp = ri.getCachedServerId();
        if (idTmp != null)
            metaData.put("server-id", idTmp.toString());
        
        idTmp = ri.getCachedProjectId();
        if (idTmp != null)
            metaData.put("folder-id", idTmp.toString());
        
        idTmp = ri.getResourceId();
        if (idTmp != null)
            metaData.put("resource-id", idTmp.toString());
        
        // hd is null when called through getResourceInfoInJSON; the object is then only returned
        // and not attached anywhere.
        if (hd != null) {
            hd.put("resource-info", metaData);
        }

        return metaData;
    } // end writeMetaData(hd, ri)

    /**
     * Builds the "map" member of hd and returns the names of any image files written.
     */
    protected static Vector<String> writeContentData(JSONObject hd, ConceptMap cmap, boolean onlyGraphStructure, File parent, int version)
                throws JSONException
    {
        // A null map adds nothing to hd and yields no file names.
        if (cmap == null)
            return null;

        // The selected graphical representation supplies layout, style sheets and style groups.
        // When it is null, only structural data, extra properties and resource groups without
        // graphical details are exported.
        GraphicalConceptMap gcmap = (GraphicalConceptMap) cmap.getSelectedGraphicalRepRef();
        
        JSONObject map;
        String sTmp = null;
        int iTmp = 0;
        // vGCs and vGLFs receive graphical nodes during writeNodeList for the later appearance
        // pass. vStyleSheets gathers every style sheet that writeStyleSheets must emit, and
        // entries are kept unique by contains checks.
        Vector vGCs = new Vector(11);
        Vector vGLFs = new Vector(11);
        Vector vStyleSheets = new Vector(11);
        Vector<String> vFileNames = null;
        // htExtraProps and htExtraGProps map an entity id to the table of its non-default
        // properties. They are emitted as "extra-properties" and "extra-graphical-properties".
        Hashtable htExtraProps = new Hashtable(11);
        Hashtable htExtraGProps = new Hashtable(11);
        // htExtraInfo is the shared state of the export: helper methods fetch their collectors
        // from it by these string keys, so the keys put here must match the lookups in those
        // methods.
        Hashtable htExtraInfo = new Hashtable(6);

        // "ResGrps" carries resource groups from writeNodeList to writeResourceGroupList.
        // "GResGrps" and "GResLinks" carry their graphical forms onward, "GCons" carries graphical
        // connections, and "Images" maps an image key to an ImageInfo for writeImages.
        htExtraInfo.put("ResGrps", new Vector(11));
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
        
        // Only the root concept's id is stored under "root-id"; the concept itself is written with
        // the other concepts.
        map = new JSONObject();
        
        // Root Concept
        if (cmap.getRootConceptRef() != null)
            map.put("root-id", cmap.getRootConceptRef().getId().toString());
        
        // Header - optional
        sTmp = cmap.getHeaderText();
        // Header and footer follow the same rule: a null or empty text leaves the key out.
        if (sTmp != null && sTmp.length() > 0)
            map.put("header", sTmp);
        
        // Footer - optional
        sTmp = cmap.getFooterText();
        if (sTmp != null && sTmp.length() > 0)
            map.put("footer", sTmp);
        
        if (gcmap != null) {
        	// Local style sheet
            StyleSheet ss = gcmap.getStyleSheet();
            // The map's own sheet is renamed "_Default_" on the live object. writeStyleSheet then
            // keys it by that name, and the parent-reference code skips sheets with that name.
            if (ss != null && !vStyleSheets.contains(ss)) {
            	ss.setName("_Default_");
                vStyleSheets.add(ss);
            }
            
        	// Local Latest Changes style sheet
            ss = gcmap.getLatestChangesStyleSheet();
            // Likewise the latest-changes sheet is renamed "_LatestChanges_" and keyed by that
            // name under "style-sheets".
            if (ss != null && !vStyleSheets.contains(ss)) {
            	ss.setName("_LatestChanges_");
                vStyleSheets.add(ss);
            }

            // DefaultNamedStyleSheet
            ss = gcmap.getDefaultNamedStyleSheet();
            // A default named sheet that is itself called "_Default_" gets no
            // "default-stylesheet-id". Any other has its id checked against that reserved name
            // first, then is referenced by id and queued.
            if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))) {
                checkSSid(ss);
                map.put("default-stylesheet-id", ss.getId().toString());
                if (!vStyleSheets.contains(ss))
                    vStyleSheets.add(ss);
            }
        }
        
        // The map's own properties, minus its default keys, are recorded under the map id in the
        // extra-properties table.
        getExtraInfo(cmap.cloneHashtable(), cmap.getDefaultKeys(),
        		cmap.getId().toString(), htExtraProps);
        // Graphical map properties use the same map id but the separate graphical table, so the
        // two entries never replace each other.
        if (gcmap != null)
            getExtraInfo(gcmap.cloneHashtable(), gcmap.getDefaultKeys(), cmap.getId().toString(), htExtraGProps);
        
        // Master list of concepts
        writeNodeList(map, "concept", gcmap, cmap.getConceptRefs(), htExtraInfo, vGCs);
        
        // Master list of linking-phrases
        writeNodeList(map, "linking-phrase", gcmap, cmap.getLinkingPhraseRefs(), htExtraInfo, vGLFs);

        // Master list of connections
        writeConnectionList(map, gcmap, cmap.getConnectionRefs(), htExtraInfo);
        
        // Resource groups
        if (!onlyGraphStructure) {
            // Everything in this block reads collectors filled by the three structural calls
            // above, so it must stay after them. Within it, writeResourceGroupList must precede
            // the graphical resource pass. The passes that queue style sheets must precede
            // writeStyleSheets, and writeStyleSheets must precede writeImages, because writing a
            // "_Default_" sheet can still register the map's background image.
            writeResourceGroupList(map, gcmap, htExtraInfo);
            
            // appearance concepts
            writeGraphicalNodeList(map, "concept", vGCs.elements(), htExtraInfo);
    
            // appearance linking-phrases
            writeGraphicalNodeList(map, "linking-phrase", vGLFs.elements(), htExtraInfo);
    
            // appearance connections
            writeGraphicalConnectionList(map, htExtraInfo);
    
            // appearance resources
            writeGraphicalResourceGroupsAndLinksList(map, htExtraInfo);
    
            // ConceptStyleGroup
            writeStyleGroups(map, gcmap, htExtraInfo);
            
            // style-sheets - optional
            writeStyleSheets(map, htExtraInfo);
    
            // ExtraProps - optional
            writeExtraProperties(map, "extra-properties", htExtraProps);
            
            // ExtraGraphicalProps - optional
            writeExtraProperties(map, "extra-graphical-properties", htExtraGProps);
    
            //Images - optional
            vFileNames = writeImages(map, htExtraInfo, parent, version);
        }

        // Unlike writeMetaData, this method needs a non-null hd.
        hd.put("map", map);

        // null when onlyGraphStructure is true or no image was registered; otherwise the image
        // file names written, which is empty when images were inlined.
        return vFileNames;
    } // end writeContentData

    /**
     * Writes one object per node under sTag plus "s", keyed by node id, and on the way queues each
     * node's graphical representation, its resource groups and a synthetic group for its shortcut.
     * It also records the node's extra properties.
     */
    public static void writeNodeList(JSONObject hd, String sTag, GraphicalConceptMap gcmap, Enumeration eNodes, Hashtable htExtraInfo, Vector vGNodes) throws JSONException
    {
        // An empty enumeration writes no "concepts" or "linking-phrases" member at all. In that
        // case vGNodes stays empty too, so writeGraphicalNodeList returns before looking the
        // member up.
        if (!eNodes.hasMoreElements())
            return;
        
        JSONObject nodes, node;
        // Resource groups found on each node, plus one synthetic group per shortcut, are appended
        // here for writeResourceGroupList.
        Vector vResGrps = (Vector) htExtraInfo.get("ResGrps");
        Hashtable htExtraProperties = (Hashtable) htExtraInfo.get("ExtraProperties");
        nodes = new JSONObject();
        ObjectId contId = null;
        
        // Without a graphical map no graphical nodes are collected, so the appearance pass adds
        // nothing for these nodes.
        if (gcmap != null)
            contId = gcmap.getId();
        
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
        // Written on every node as "isConcept", so a reader can tell the node kinds apart without
        // knowing which list it came from.
        boolean isConcept = sTag.equalsIgnoreCase("concept");
        
        while (eNodes.hasMoreElements()) {
            n = (Node)eNodes.nextElement();
            node = new JSONObject();
            
            // Declare a JSON object within the element to store the node attributes
            node.put("id", n.getId().toString());
            node.put("isConcept", isConcept);
            if (n.getParentBigNodeRef() != null)
                node.put("parent-id", n.getParentBigNodeRef().getId().toString());
            
            sTmp =  n.getLabel();
            if (sTmp == null)
                sTmp = "";  // the label is always written, even if it is blank
            node.put("label", sTmp);
            
            // Short Comment
            sTmp = (String)n.get("COMMENT_DISPLAY");
            // Both comments come from the node's property table, under "COMMENT_DISPLAY" and
            // "COMMENT_NOT_DISPLAY". Unlike the metadata fields, an empty string is still written.
            if (sTmp != null) {
                node.put("short-comment", sTmp);
            }
            
            // long comment
            sTmp = (String)n.get("COMMENT_NOT_DISPLAY");
            if (sTmp != null)
                node.put("long-comment", sTmp);
            
            // URI
            sTmp = n.getURI();
            if (sTmp != null)
                node.put("uri", sTmp);
            
            // Node-Lock
            if (n.getNodeLocked())
                node.put("edit-locked", true);

            // Group Data - NodeGroupType
            iTmp = n.getGroupType();
            // Group type null or 0 means the node is not a group. 2 becomes "tree" and any other
            // non-zero value becomes "stack", so 1 and 3 both give "stack".
            if (iTmp!= null && iTmp.intValue() != 0) {
                sTmp = (iTmp.intValue() == 2) ? "tree" : "stack";
                node.put("group-type", sTmp);
            }
            
            // Group Data - GroupOrder
            iTmp = n.getGroupOrder();
            // The order is written as a string, so 3 becomes "3", unlike the numeric appearance
            // values.
            if (iTmp!= null)
                node.put("group-order", iTmp.toString());
            
            // Group Data - GroupConnected
            bTmp = n.getGroupConnected();
            // Only a true value is written; false and null both leave the key out.
            if (bTmp!= null && bTmp.booleanValue())
                node.put("group-connected", true);
            
            // The node's representation in this view is queued for writeGraphicalNodeList.
            // ItemNotFoundXcp means the node has none here, and the node then gets no appearance.
            if (contId != null) {
                try {
                    gn = (GraphicalNode)n.getGraphicalRepRef(contId);
                    vGNodes.add(gn);
                }
                catch (ItemNotFoundXcp xcp) {
                }
            }
            
            // shortcut as a Resource Group /w a single Resource Link
            /*
                NOTE!
                Shortcuts do not necessarily have any properties!
                If you try adding support for them (like as an attribute in the concept)
                or a child element of that resource group,
                REMEMBER TO CHECK WHETHER THIS RESOURCE GROUP IS A SHORTCUT BEFORE ENCODING EXTRA INFO!!!
            */
            rl = n.getShortcut();
            // The shortcut becomes a fresh ResourceGroup holding only that link, so shortcuts
            // reach the output through the same "resource-groups" path as ordinary groups.
            ResourceGroup rg = null;
            
            if (rl != null) {
                rg = new ResourceGroup();
                if (gcmap != null) { // graphical rep
                    GraphicalResourceGroup grg = new GraphicalResourceGroup(new ObjectId());
                    // The icon name "shortcut" is what getResourceGroupType later maps to the
                    // group type "shortcut". Without a graphical map the synthetic group has no
                    // graphical form and therefore no group type.
                    grg.setIconName("shortcut");
                    try {
                        rg.addGraphicalRepRef(gcmap, grg);
                    }
                    catch (DuplicateElementXcp xcp) {
                    }
                }
                
                // ResLink
                rg.setNodeRef(n);
                // The node reference is set first because writeResourceGroupList reads
                // getNodeRef() for every group's "parent-id". A duplicate-link error is ignored.
                try {
                    rg.addResourceLinkRef(rl);
                }
                catch (DuplicateElementXcp xcp) {
                }
                // Queued after the node's other groups would have been, so shortcut groups precede
                // that node's ordinary groups in the output.
                vResGrps.add(rg);
            }

            // resource group 
            en = n.getResourceGroupRefs();
            while (en.hasMoreElements()) {
                rg = (ResourceGroup)en.nextElement();
                // A group whose node reference is null is removed from n and added back before
                // being queued, because writeResourceGroupList dereferences getNodeRef(). If
                // adding it back reports a duplicate, the group is skipped entirely.
                if (null == rg.getNodeRef()) {
                	System.out.println("***>>> Fixing a RG's Node Ref"); 
                	try {
                	n.removeResourceGroup(rg.getId());
                	}
                	catch (ItemNotFoundXcp xcp) {
                	}
                	try {
                        n.addResourceGroupRef(rg);
                    }
                    catch (DuplicateElementXcp e) {
                    	e.printStackTrace();
                        continue;
                    }
                }
                vResGrps.add(rg);
            }
            
            // The node's properties other than its default keys are recorded under the node id.
            getExtraInfo(n.cloneHashtable(), n.getDefaultKeys(), n.getId().toString(), htExtraProperties);
            
            // Nodes are keyed by their id string, which is how writeGraphicalNodeList finds a node
            // again to attach "appearance". For example, a concept with id "X1" ends up at
            // map.concepts["X1"].
            nodes.put(node.get("id").toString(), node);
        }
        
        // The tag is pluralised by appending "s", giving "concepts" or "linking-phrases".
        hd.put(sTag + "s", nodes);
    } // end writeNodeList(concepts, tag, nodes)

    /**
     * Writes one object per connection under "connections", keyed by id, and queues each
     * connection's graphical form for the appearance pass.
     */
    public static void writeConnectionList(JSONObject hd, GraphicalConceptMap gcmap, Enumeration eConns, Hashtable htExtraInfo) throws JSONException
    {
        // A null or empty enumeration leaves "connections" out, and nothing is queued.
        if (eConns == null || !eConns.hasMoreElements())
            return;
        
        Vector vGCons = (Vector) htExtraInfo.get("GCons");
        Hashtable htExtraProperties = (Hashtable) htExtraInfo.get("ExtraProperties");
        
        JSONObject connections = new JSONObject();
        ObjectId contId = null;
        
        if (gcmap != null)
            contId = gcmap.getId();
        
        Connection con = null;
        GraphicalConnection gCon = null;
        JSONObject connection = null;
        
        while (eConns.hasMoreElements()) {
            con = (Connection)eConns.nextElement();
            connection = new JSONObject();

            // Declare a JSON object within the element to store the connection attributes
            connection.put("id", con.getId().toString());
            // Only bidirectional connections carry the flag; its absence means the connection runs
            // one way.
            if (con.isBidirectional())
                connection.put("isBidirectional", true);
            // "from-id" and "to-id" are the ids of the first and second node, so both node
            // references must be non-null.
            connection.put("from-id", con.getFirstNodeRef().getId().toString());
            connection.put("to-id", con.getSecondNodeRef().getId().toString());
            
            // The graphical connection in this view is queued for writeGraphicalConnectionList; a
            // connection without one gets no appearance.
            if (contId != null) {
                try {
                    gCon = (GraphicalConnection)con.getGraphicalRepRef(contId);
                    vGCons.add(gCon);
                }
                catch (ItemNotFoundXcp xcp) {
                }
            }
            
            // Extra properties of the connection are recorded under its id.
            getExtraInfo(con.cloneHashtable(), con.getDefaultKeys(), con.getId().toString(), htExtraProperties);
            
            // Keyed by id like the node lists, so the appearance pass can look the connection up
            // again.
            connections.put(connection.getString("id"), connection);
        }
        
        // Connections sit beside the node lists inside "map".
        hd.put("connections", connections);
    } // end wirteConnectionList(connections, conns)

    /**
     * Turns the groups queued by writeNodeList into the "resource-groups" array. It also fills
     * GResGrps and GResLinks for writeGraphicalResourceGroupsAndLinksList, and records the extra
     * properties of groups and links.
     */
    protected static void writeResourceGroupList(JSONObject hd, GraphicalConceptMap gcmap, Hashtable htExtraInfo) throws JSONException
    {
        // ResGrps was filled during writeNodeList, so this method must run after both node lists
        // have been written.
        Vector vResGrps = (Vector) htExtraInfo.get("ResGrps");
        Vector vGResGrps = (Vector) htExtraInfo.get("GResGrps");
        Vector vGResLinks = (Vector) htExtraInfo.get("GResLinks");
        Hashtable htExtraProperties = (Hashtable) htExtraInfo.get("ExtraProperties");

        Object[] objs = null;
        int i = 0;
        ObjectId contId = null;
        
        if (gcmap != null)
            contId = gcmap.getId();
        
        Enumeration en = null;
        String sTmp = null;
        ResourceLink rl = null;
        GraphicalResourceLink grl = null;
        MIMEType mt = null;
        ResourceReference rr = null;
        Object obj = null;
        ResourceGroup rg = null;
        GraphicalResourceGroup grg = null;
        
        // With no queued group, "resource-groups" is not written. The graphical resource pass then
        // skips link appearance, because hd lacks that member.
        if (!vResGrps.isEmpty()) {
            JSONArray resGroups = new JSONArray();
            
            // Iterates over a snapshot array of the queued groups, in queue order.
            objs = vResGrps.toArray();
            
            for (i=0; i < objs.length; i++) {
                rg = (ResourceGroup) objs[i];
                JSONObject resGrp = new JSONObject();
                // Every group needs a node reference here; writeNodeList re-adds groups that
                // lacked one before queuing them.
                resGrp.put("parent-id", rg.getNodeRef().getId().toString());
                
                // The group type comes from the graphical group's icon name, so "rg:image" gives
                // "image". A group without a graphical form in this view has no group type.
                if (contId != null) {
                    try {
                    	grg = (GraphicalResourceGroup)rg.getGraphicalRepRef(contId);
                    	vGResGrps.add(grg);
                        
                        sTmp = grg.getIconName();
                        if (sTmp != null)
                            resGrp.put("group-type", getResourceGroupType(sTmp));
                    }
                    catch (ItemNotFoundXcp xcp) {
                    }
                }
                
                en = rg.getResourceLinkRefs();

                // A group without links gets no "resources" array.
                if (en.hasMoreElements()) {
                    JSONArray resources = new JSONArray();

                    while (en.hasMoreElements()) {
                        rl = (ResourceLink) en.nextElement();
                        JSONObject resLink = new JSONObject();
                        resLink.put("id", rl.getId().toString());
                        // The label is the link's resource name. org.json removes a key when put
                        // with a null value, so a link with no name has no "label".
                        resLink.put("label", rl.getResourceName());
                        
                        // Description
                        sTmp = rl.getResourceDescription();
                        if (sTmp != null)
                            resLink.put("description", sTmp);
                        
                        // ResourceName
                        sTmp = rl.getCachedResourceName();
                        if (sTmp != null)
                            resLink.put("resource-name", sTmp);
                        
                        // MimeType
                        mt = rl.getCachedResourceMIMEType();
                        if (mt != null)
                            resLink.put("resource-mimetype", mt.toString());
                        
                        // ServerId, ProjectId and Resource Id
                        rr = rl.getResourceReferenceRef();
                        // The referenced resource's server, folder and resource ids are written as
                        // strings, each only when present.
                        if (rr != null) {
                        	obj = rr.getServerId();
                        	if (obj != null)
                        		resLink.put("resource-server-id", obj.toString());
                            obj = rr.getProjectId();
                        	if (obj != null)
                        		resLink.put("resource-folder-id", obj.toString());
                            obj = rr.getResourceId();
                        	if (obj != null)
                        		resLink.put("resource-id", obj.toString());
                        }                        
                        // ResourceURL
                        if (rl.getURLString() != null) {
                        	resLink.put("resource-url", rl.getURLString());
                        } else {
                        	// A link with no URL still gets "resource-url", set to "UNKNOWN", so
                        	// that key is present on every link.
                        	resLink.put("resource-url", "UNKNOWN");
                        }
                        
                        // PositionalClue
                        obj = rl.get("_positionalClue");
                        // The positional clue is written only when it is an ObjectId; any other
                        // value stored under "_positionalClue" is ignored.
                        if (obj != null && obj instanceof ObjectId)
                            resLink.put("focus-entity-id", obj.toString());

                        // The link's graphical form in this view is queued for the graphical
                        // resource pass, which looks the link up by its entity id.
                        if (contId != null) {
                            try {
                                grl = (GraphicalResourceLink)rl.getGraphicalRepRef(contId);
                                vGResLinks.add(grl);
                                // A graphical link with a null entity reference is pointed back at
                                // rl before use, because the graphical resource pass reads
                                // getEntityRef().getId().
                                if (grl.getEntityRef() == null) {
                                	System.out.println("***>>> Fixed a GraphicalResourceLink's Entity Ref!!!");
                                	grl.setResourceLinkRef(rl);
                                }
                                if (rg == null) {
                                	grg = grl.getGraphicalResourceGroupRef();
                                	if (grg != null)
                                		rg = grg.getResourceGroupRef();
                                }
                            }
                            catch (ItemNotFoundXcp xcp) {
                            }
                        }

                        // Link properties other than its default keys are recorded under the link
                        // id.
                        getExtraInfo(rl.cloneHashtable(), rl.getDefaultKeys(), rl.getId().toString(), htExtraProperties);
                        
                        // add the resource
                        resources.put(resLink);
                    }
                    
                    // add the resources to the group
                    resGrp.put("resources", resources);
                }
                
                // add the completed resource group
                resGroups.put(resGrp);
                // Group properties are recorded under the group id once the group object is in the
                // array.
                getExtraInfo(rg.cloneHashtable(), rg.getDefaultKeys(), rg.getId().toString(), htExtraProperties);
            }
            
            // write all the previous data
            hd.put("resource-groups", resGroups);
        }
    } // end wirteResourceGroupList(resourceGroups)

    /**
     * Maps a graphical group's icon name to the group type written in "resource-groups".
     */
    public static String getResourceGroupType(String groupType)
    {
        // Any name not listed below, including an empty one, maps to "text-and-image".
        String retVal = "text-and-image";

        // Matching ignores case and surrounding spaces: " RG:Image " becomes "rg:image" and yields
        // "image". groupType must not be null.
        groupType = groupType.trim().toLowerCase();

        if (groupType.equals("rg:x-unknown/x-unknown")) {
            retVal = "unknown";
        } else if (groupType.equals("rg:image")) {
            retVal = "image";
        } else if (groupType.equals("rg:x-soup/x-storable")) {
            retVal = "soup";
        } else if (groupType.equals("rg:x-compositehtml/x-storable")) {
            retVal = "html";
        } else if (groupType.equals("rg:x-cmap/x-storable")) {
            retVal = "cmap";
        } else if (groupType.equals("rg:text/plain")) {
            retVal = "text";
        } else if (groupType.equals("rg:text/html")) {
            // "rg:text/html" maps to the same value as the fallback.
            retVal = "text-and-image";
        } else if (groupType.equals("rg:audio")) {
            retVal = "audio";
        } else if (groupType.equals("rg:video")) {
            retVal = "video";
        } else if (groupType.equals("rg:x-exec")) {
            retVal = "executable";
        } else if (groupType.equals("rg:x-cdt/x-mbx")) {
            retVal = "discussion-thread";
        } else if (groupType.equals("rg:x-org/x-storable")) {
	        retVal = "organizer";
	    } else if (groupType.equals("rg:x-orgemail/x-storable")) {
	        retVal = "email";
        } else if (groupType.equals("shortcut")) {
            retVal = "shortcut";
        } else if (groupType.equals("rg:text/x-url")) {
            retVal = "webaddress";
        }
        
        return retVal;

    } // getResourceGroupType(groupType)


    /**
     * Reserves the id "_Default_" for the map's own sheet. A sheet whose id string equals it, in
     * any case, is given a new ObjectId on the live object, so its "style-sheets" entry and
     * "stylesheet-id" references cannot collide with the "_Default_" key. Null sheets and null ids
     * are left alone.
     */
    private static void checkSSid(StyleSheet ss) {
    	if (ss == null)
    		return;
    	
    	if (ss.getId() == null)
    		return;

    	// The comparison ignores case, so an id reading "_default_" is also replaced.
    	if (ss.getId().toString().equalsIgnoreCase("_Default_")) 
    		ss.setIdToNewId(new ObjectId());
    }

	/**
	 * Records each style-sheet group of the graphical map as a string in the map's extra graphical
	 * properties, and queues the member sheets for writeStyleSheets.
	 */
	protected static void writeStyleGroups(JSONObject hd, GraphicalConceptMap gcmap, Hashtable htExtraInfo) throws JSONException
    {
        // Style-sheet groups belong to the graphical map, so nothing happens without one.
        if (gcmap == null)
            return;
        StyleSheetGroup ssg = null;
        StyleSheet ss = null;
        // Entries are named "StyleSheetGroup_0", "StyleSheetGroup_1" and so on, in enumeration
        // order, counting only groups that were recorded.
        String sTag = "StyleSheetGroup_";
        int iTmp = 0;
        Enumeration en = null;
        Enumeration enss = null;
        StringBuffer sb = new StringBuffer();
        boolean bNeedToAdd = false;
        Vector vStyleSheets = (Vector)htExtraInfo.get("StyleSheets");
        Hashtable htExtraGProps = (Hashtable)htExtraInfo.get("ExtraGraphicalProperties");
        // The entry is filed under the map's resource id when there is one, otherwise under the
        // map id. writeContentData files graphical map properties under the map id, so both land
        // in one table only when no resource id exists.
        ResourceInfo ri = gcmap.getConceptMapRef().getResourceInfoRef();
    	ObjectId id = gcmap.getConceptMapRef().getId();
        if (ri != null && ri.getResourceId() != null) {
        	id = ri.getResourceId();
        }
        
        // An existing table for that id is extended in place; otherwise a new table is made and
        // attached only if something ends up in it.
        Hashtable htExtraMapProps = (Hashtable)htExtraGProps.get(id.toString());
        
        if (htExtraMapProps == null) {
            htExtraMapProps = new Hashtable(11);
            bNeedToAdd = true;
        }
        
        // export the style sheet groups.
        en = gcmap.getAllStyleSheetGroups();
        while (en.hasMoreElements()) {
            ssg = (StyleSheetGroup)en.nextElement();
            enss = ssg.getAllStyleSheets();
            // sb is reused across groups, so it is cleared before each one.
            sb.delete(0, sb.length());
            sb.append(ssg.getName());
            while (enss.hasMoreElements()) {
                ss = (StyleSheet)enss.nextElement();
                // A sheet named "_Default_" is not listed in any group string and is not queued
                // from here.
                if (ss.getName() != null && ss.getName().equalsIgnoreCase("_Default_"))
                	continue;
                // Each other sheet gets its reserved-id check, is queued, and is appended as ":"
                // plus its id. A group "Blue" holding sheets with ids A and B gives "Blue:A:B".
                checkSSid(ss);
                if (!vStyleSheets.contains(ss))
                    vStyleSheets.add(ss);
                sb.append(":");
                sb.append(ss.getId().toString());
            }
            
            // The string always starts with the group name, so each group is normally recorded
            // even when it has no member sheets.
            if (sb.length() > 0) {
                htExtraMapProps.put(sTag + iTmp, sb.toString());
                iTmp++;
            }
        }
        
        // A newly made table is attached only when at least one group was recorded.
        if (bNeedToAdd && !htExtraMapProps.isEmpty())
            htExtraGProps.put(id.toString(), htExtraMapProps);
    } // end writeStyleSheetGroups(gcmap, vStyleSheets)

    /**
     * Adds an "appearance" object to each node already written under sTag plus "s". The object
     * holds position, size, expansion, the node's own style overrides and localized text styles,
     * and the graphical node's extra properties are recorded as well.
     */
    public static void writeGraphicalNodeList(JSONObject hd, String sTag, Enumeration eGNodes, Hashtable htExtraInfo) throws JSONException
    {
        // An empty list also covers the case where writeNodeList wrote no node object for this
        // tag.
        if (!eGNodes.hasMoreElements())
            return;

        Vector vStyleSheets = (Vector) htExtraInfo.get("StyleSheets");
        // Graphical node properties go to the graphical table, keyed by the id of the entity the
        // graphical node represents.
        Hashtable htExtraProperties = (Hashtable) htExtraInfo.get("ExtraGraphicalProperties");
        
        GraphicalNode gn = null;
        Enumeration en = null;
        StyleSheet ss = null;
        String sTmp = null;
        int size1 = -1, size2 = -1; 
        
        // The node object was written by writeNodeList under the pluralised tag; this pass only
        // adds "appearance" to its entries.
        JSONObject nodes = hd.getJSONObject(sTag + "s");
        if (nodes == null)
            return;
        
        while (eGNodes.hasMoreElements()) {
            gn = (GraphicalNode)eGNodes.nextElement();
            
            // Look up the JSON object that stores the node attributes
            JSONObject node = nodes.getJSONObject(gn.getNodeRef().getId().toString());
            if (node == null) {
                System.out.println("***ERROR*** No Node found for graphical node with id: " + gn.getNodeRef().getId().toString());
                continue;
            }
            
            // appearance tag
            JSONObject appearance = new JSONObject();
            
            // x - Optional
            if (gn.getX() >= 0)
                appearance.put("x", gn.getX());
            
            // y - Optional
            if (gn.getY() >= 0)
                appearance.put("y", gn.getY());
            
            // width && height - Optional
            size1 = gn.getWidth(); 
            // x and y are written when zero or positive, while width and height are written only
            // when positive, so a zero size is left out.
            if (size1 > 0)
            {
                appearance.put("width", size1);
            }
            size1 = gn.getHeight();
            if (size1 > 0)
            {
                appearance.put("height", size1);
            }
            // Expanded (if it's a group)
            if (gn.isExpanded())
                appearance.put("expanded", true);
            
            // The node's own style sheet holds the overrides set on this node; addNodeStyles
            // writes only keys defined directly on it.
            ss = gn.getStyleSheet();
            
            // node styles
            if (ss != null) {
                // The key prefix depends on the node kind: the concept or linking-phrase style
                // type followed by ".".
                if (gn instanceof GraphicalConcept)
                    sTmp = GraphicalConcept.getEntityStyleType();
                else
                    sTmp = GraphicalLinkingPhrase.getEntityStyleType();
                
                // The entity id names any background image, as "<id>:concept:background-image",
                // and the sheet's parent is queued in vStyleSheets unless it is the "_Default_"
                // sheet.
                addNodeStyles(appearance, ss, sTmp + ".", gn.getEntityRef().getId(), htExtraInfo, vStyleSheets);
            }
            
            // Store the extra properties for the graphical node
            getExtraInfo(gn.cloneHashtable(), gn.getDefaultKeys(), gn.getEntityRef().getId().toString(), htExtraProperties);
            
            // local styles
            en = gn.getLocalStyles();
            // Local styles become "localized-styles", one object per range whose text attribute is
            // handled below.
            if (en.hasMoreElements()) {
                LocalStyleInfo lsi = null;
                JSONArray localizedStyles = new JSONArray();
                
                while (en.hasMoreElements()) {
                    lsi = (LocalStyleInfo)en.nextElement();
                    // Entries lacking an attribute or a value are skipped.
                    if (lsi._attrib == null || lsi._value == null)
                        continue;
                    JSONObject localizedStyle = new JSONObject();
                    // -99 marks an unset index, leaving "begin" or "end" out. A range from 0 to 5
                    // gives begin 0 and end 5.
                    if (lsi._startIndex != -99)
                    	localizedStyle.put("begin", lsi._startIndex);
                    if (lsi._endIndex != -99)
                    	localizedStyle.put("end", lsi._endIndex);
                    
                    // Weight, posture, underline and super/subscript all write "font-style", one
                    // attribute per entry. Only TextAttribute.WEIGHT_BOLD counts as bold, so any
                    // other weight gives "not-bold".
                    if (lsi._attrib.equals(TextAttribute.FAMILY)) {
                    	localizedStyle.put("font-name", lsi._value);
                    } 
                    else if (lsi._attrib.equals(TextAttribute.SIZE)) {
                    	localizedStyle.put("font-size", lsi._value);
                    }
                    else if (lsi._attrib.equals(TextAttribute.WEIGHT)) {
                        if (lsi._value.equals(TextAttribute.WEIGHT_BOLD)) {
                        	localizedStyle.put("font-style", "bold");
                        }
                        else {
                        	localizedStyle.put("font-style", "not-bold");
                        }
                    }
                    else if (lsi._attrib.equals(TextAttribute.POSTURE)) {
                        // Only POSTURE_OBLIQUE counts as italic; any other posture writes
                        // "not-italic".
                        if (lsi._value.equals(TextAttribute.POSTURE_OBLIQUE)) {
                        	localizedStyle.put("font-style", "italic");
                        }
                        else {
                        	localizedStyle.put("font-style", "not-italic");
                        }
                    }
                    else if (lsi._attrib.equals(TextAttribute.UNDERLINE)) {
                        // Any underline value other than GraphicalNode.UNDERLINE_OFF counts as
                        // underlined.
                        if (lsi._value.equals(GraphicalNode.UNDERLINE_OFF)) {
                        	localizedStyle.put("font-style", "not-underlined");
                        }
                        else {
                        	localizedStyle.put("font-style", "underlined");
                        }
                    }
                    else if (lsi._attrib.equals(TextAttribute.FOREGROUND)) {
                            // A color must be an ExtColor to be converted; any other value drops
                            // the whole entry.
                            if (!(lsi._value instanceof ExtColor))
                                continue;
                            localizedStyle.put("font-color", colorToRGB((ExtColor)lsi._value));
                    }
                    else if (lsi._attrib.equals(TextAttribute.BACKGROUND)) {
                        if (!(lsi._value instanceof ExtColor))
                            continue;
                        localizedStyle.put("font-back-color", colorToRGB((ExtColor)lsi._value));
                    }
                    else if (lsi._attrib.equals(TextAttribute.SUPERSCRIPT)) {
                        // SUPERSCRIPT_SUB and SUPERSCRIPT_SUPER map to "subscript" and
                        // "superscript". Any other value, such as 0, writes "not-supersubscript".
                        if (lsi._value.equals(TextAttribute.SUPERSCRIPT_SUB)) {
                        	localizedStyle.put("font-style", "subscript");
                        }
                        else if (lsi._value.equals(TextAttribute.SUPERSCRIPT_SUPER)) {
                        	localizedStyle.put("font-style", "superscript");
                        }
                        else {
                        	localizedStyle.put("font-style", "not-supersubscript");
                        }
                    }
                    else {
                    	// Attributes not handled above are dropped without an entry.
                    	continue;
                    }
                    localizedStyles.put(localizedStyle);
                }
                // The array is written even when every local style was skipped, giving an empty
                // list.
                appearance.put("localized-styles", localizedStyles);
            }
            
            // add the completed appearance to the node
            node.put("appearance", appearance);
        }
    } // end writeGraphicalNodeList(concepts, tag, eGNodes)    

    /**
     * Adds an "appearance" object to each connection queued in "GCons", holding the attachment
     * points at both ends, the connection's own style overrides and its control points.
     */
    protected static void writeGraphicalConnectionList(JSONObject hd, Hashtable htExtraInfo) throws JSONException
    {
    	// Uses the graphical connections queued by writeConnectionList; none means no connection
    	// gets appearance data.
    	Vector vGCons = (Vector) htExtraInfo.get("GCons");
        if (vGCons == null || vGCons.isEmpty())
            return;

        GraphicalConnection gCon = null;
        Enumeration en = null;
        Vector vStyleSheets = (Vector) htExtraInfo.get("StyleSheets");
        // Graphical connection properties go to the graphical table, keyed by the id of the
        // connection they represent.
        Hashtable htExtraProperties = (Hashtable) htExtraInfo.get("ExtraGraphicalProperties");
        Object[] objs = vGCons.toArray();
        StyleSheet ss = null;
        ExtPoint pt = null;
        int i = 0;
        String sTmp = null;
        // A non-empty GCons implies that writeConnectionList already wrote "connections".
        JSONObject connections = hd.getJSONObject("connections");
        if (connections == null)
            return;
        
        for (i=0; i < objs.length; i++) {
            gCon = (GraphicalConnection) objs[i];
            // Look up the JSON object that stores the connection attributes
            JSONObject connection = connections.getJSONObject(gCon.getConnectionRef().getId().toString());
            if (connection == null) {
                System.out.println("***ERROR*** No connection found for graphical connection with id: " + gCon.getConnectionRef().getId().toString());
                continue;
            }
            
            // appearance tag
            JSONObject appearance = new JSONObject();
            // from 
            switch (gCon.getFirstNodeConnectionPointPos()) {
            // Attachment points are numbered clockwise from the top: 1 top, 2 top-right, 3 right,
            // through 8 top-left. Any other value, such as 0, means "center".
            case 1:
                sTmp = "top";
                break;
            case 2:
                sTmp = "top-right";
                break;
            case 3:
                sTmp = "right";
                break;
            case 4:
                sTmp = "bottom-right";
                break;
            case 5:
                sTmp = "bottom";
                break;
            case 6:
                sTmp = "bottom-left";
                break;
            case 7:
                sTmp = "left";
                break;
            case 8:
                sTmp = "top-left";
                break;
            default:
                sTmp = "center";
                break;
            }
            appearance.put("from-pos", sTmp);
            
            // to
            switch (gCon.getSecondNodeConnectionPointPos()) {
            // The same numbering applies to the end at the second node.
            case 1:
                sTmp = "top";
                break;
            case 2:
                sTmp = "top-right";
                break;
            case 3:
                sTmp = "right";
                break;
            case 4:
                sTmp = "bottom-right";
                break;
            case 5:
                sTmp = "bottom";
                break;
            case 6:
                sTmp = "bottom-left";
                break;
            case 7:
                sTmp = "left";
                break;
            case 8:
                sTmp = "top-left";
                break;
            default:
                sTmp = "center";
                break;
            }
            appearance.put("to-pos", sTmp);
            
            // Only overrides on the connection's own style sheet are written, under the connection
            // style type.
            ss = gCon.getStyleSheet();
            if (ss != null) {
                addConnectionStyles(appearance, ss, vStyleSheets);
            }
           
            // Store extra information for the connection
            getExtraInfo(gCon.cloneHashtable(), gCon.getDefaultKeys(), gCon.getEntityRef().getId().toString(), htExtraProperties);
            
            // control points
            en = gCon.getControlPointRefs();
        
            // Control points become {x, y} objects in enumeration order, so two bends give
            // [{"x":10,"y":20},{"x":30,"y":40}].
            if (en.hasMoreElements()) {
                JSONArray controlPoints = new JSONArray();
                while (en.hasMoreElements()) {
                    pt = (ExtPoint)en.nextElement();
                    JSONObject controlPoint = new JSONObject();
                    controlPoint.put("x", pt.x);
                    controlPoint.put("y", pt.y);
                    controlPoints.put(controlPoint);
                }
                if (controlPoints.length() > 0)
                    appearance.put("control-points", controlPoints);
            }
        
            
            // add the completed appearance to the connection
            connection.put("appearance", appearance);
        }
    } // end writeGraphicalConnectionList(connections, vGCons)



/**
 * Finds a link object by id across all groups. The id comparison ignores case. Groups without a
 * "resources" array are skipped. Returns null if no link matches.
 */
protected static JSONObject getResourceWithID(String id, JSONArray resourceGroups) throws JSONException
{
    for(int i = 0 ; i < resourceGroups.length(); i++)
    {
        JSONObject resourceGroup = resourceGroups.getJSONObject(i);
        // optJSONArray returns null instead of throwing, which is what lets groups without links
        // be skipped.
        JSONArray resources = resourceGroup.optJSONArray("resources");
        if (resources == null)
            continue;
        for(int r = 0 ; r < resources.length(); r++)
        {
            JSONObject resource = resources.getJSONObject(r);
            // Every resource object written by writeResourceGroupList has an "id", so getString
            // finds it on those objects.
            if(resource.getString("id").equalsIgnoreCase(id))
            {
                return resource;
            }
        }
    }
    return null;
}

    /**
     * Records extra properties for graphical resource groups and links, and attaches an
     * "appearance" style to each resource object whose graphical link has style overrides.
     */
    protected static void writeGraphicalResourceGroupsAndLinksList(JSONObject hd, Hashtable htExtraInfo) throws JSONException
    {
        // ResourceGroup
        Vector vGResGrps = (Vector) htExtraInfo.get("GResGrps");
        Vector vGResLinks = (Vector) htExtraInfo.get("GResLinks");
        Vector vStyleSheets = (Vector) htExtraInfo.get("StyleSheets");
        Hashtable htExtraProperties = (Hashtable) htExtraInfo.get("ExtraGraphicalProperties");
        
        Object[] objs = null;
        int i = 0;
        GraphicalResourceGroup grg = null;
        GraphicalResourceLink grl = null;
        StyleSheet ss;
        
        // Graphical groups get no appearance block; only their extra properties are recorded.
        if (!vGResGrps.isEmpty()) {
            objs = vGResGrps.toArray();
            for (i = 0; i < objs.length; i++) {
                grg = (GraphicalResourceGroup) objs[i];
                // The key is the id of the group represented, or the graphical group's own id when
                // that reference is null.
                String id = grg.getId().toString();
                if (grg.getEntityRef() != null)
                    id= grg.getEntityRef().getId().toString();
                getExtraInfo(grg.cloneHashtable(), grg.getDefaultKeys(), id, htExtraProperties);
            }
        }
        
        // Without a "resource-groups" member there is no resource object to attach link styles to.
        if (!hd.has("resource-groups")) {
            return;
        }
        
        JSONArray resourceGroups = hd.getJSONArray("resource-groups");
        if (!vGResLinks.isEmpty()) {
            objs = vGResLinks.toArray();
            for (i = 0; i < objs.length; i++) {
                grl = (GraphicalResourceLink) objs[i];
                // The entity id is the link id written as "id" in the resource objects;
                // writeResourceGroupList filled in any missing entity reference.
                String rlid = grl.getEntityRef().getId().toString();
                // A linear search over every group for each link, matching ids without regard to
                // case.
                JSONObject resource = getResourceWithID(rlid, resourceGroups);
                if(resource != null)
                {
                    // Extra properties are recorded only for links whose resource object was
                    // found.
                    getExtraInfo(grl.cloneHashtable(), grl.getDefaultKeys(), rlid, htExtraProperties);
                    ss = grl.getStyleSheet();
                    if (ss != null) {
                        JSONObject appearance = new JSONObject();
                        addResourceStyles(appearance, ss, vStyleSheets);
                        // "appearance" is attached only when addResourceStyles produced a
                        // non-empty style.
                        if (appearance.has("style")) {
                            if (appearance.getJSONObject("style").length() > 0)
                                resource.put("appearance", appearance);
                        }
                    }
                }
            }
        }
    } // end writeGraphicalResourceGroupsAndLinksList

    /**
     * Writes one entry into the "style-sheets" object for ss, holding its id, name, parent and up
     * to five style blocks: map, concept, linking phrase, connection and resource.
     */
    protected static void writeStyleSheet(JSONObject hd, StyleSheet ss, Hashtable htExtraInfo) throws JSONException
    {
        if (ss == null)
            return;
        
        boolean bStartedSSElement = false;
        boolean bIsDefault = false;
        JSONObject styleSheet = null;
        // The two renamed local sheets are keyed by their name. Every other sheet is keyed by its
        // id and keeps its name under "name".
        String sTmp = ss.getName();
        styleSheet = new JSONObject();
        // dummyParent is scratch space: each add...Styles call writes "style" into it. That member
        // is moved under the right key and removed, so the next has("style") test sees only the
        // following call's result.
        JSONObject dummyParent = new JSONObject();
        
        // id & name
        if (sTmp != null && (sTmp.equals("_Default_") || sTmp.equals("_LatestChanges_"))) {
            if (sTmp.equals("_Default_"))
                bIsDefault = true;
            styleSheet.put("id", sTmp);
        }
        else {
            String ssId = ss.getId().toString();
            styleSheet.put("id", ssId);
            if (sTmp != null)
                styleSheet.put("name", sTmp);
        }
        
        // parent-id
        if (ss.getParent() != null && (ss.getParent().getName() == null || !ss.getParent().getName().equals("_Default_"))) {
            // The parent link is omitted when the parent is the "_Default_" sheet; a parent with
            // no name is still linked.
            styleSheet.put("parent-id", ss.getParent().getId().toString());
        }
        
        // global default stylesheet style
        if (bIsDefault) {
            // Map-level settings are exported only for the "_Default_" sheet. Its background
            // image, if any, is registered as "<sheet id>:map:background-image".
            addMapStyles(dummyParent, ss, ss.getId(), htExtraInfo);
            if (dummyParent.has("style")) {
                styleSheet.put("map-style", dummyParent.getJSONObject("style"));
                dummyParent.remove("style");
            }
        }
        
        // Passing null for vStyleSheets stops parents from being queued here; writeStyleSheets has
        // already queued every ancestor before this runs.
        addNodeStyles(dummyParent, ss, GraphicalConcept.getEntityStyleType() + ".", ss.getId(), htExtraInfo, null);
        // concept stylesheet style
        if (dummyParent.has("style")) {
            styleSheet.put("concept-style", dummyParent.getJSONObject("style"));
            dummyParent.remove("style");
        }
        
        addNodeStyles(dummyParent, ss, GraphicalLinkingPhrase.getEntityStyleType() + ".", ss.getId(), htExtraInfo, null);
        // linking-phrase stylesheet style
        if (dummyParent.has("style")) {
            styleSheet.put("linking-phrase-style", dummyParent.getJSONObject("style"));
            dummyParent.remove("style");
        }
        
        addConnectionStyles(dummyParent, ss, null);
        // connection stylesheet style
        if (dummyParent.has("style")) {
            styleSheet.put("connection-style", dummyParent.getJSONObject("style"));
            dummyParent.remove("style");
        }
        
        addResourceStyles(dummyParent, ss, null);
        // resource stylesheet style
        if (dummyParent.has("style")) {
            styleSheet.put("resource-style", dummyParent.getJSONObject("style"));
            dummyParent.remove("style");
        }
        
        // write the completed style sheet to the element
        if (styleSheet.length() > 0){
            // The entry's key equals its "id", for example "_Default_" or the sheet's id string.
            hd.put(styleSheet.getString("id"), styleSheet);
        }
    } // writeStyleSheet(ss)

    /**
     * Expands the queued sheets to include all their ancestors, then writes every one into a
     * "style-sheets" object.
     */
    protected static void writeStyleSheets(JSONObject hd, Hashtable htExtraInfo) throws JSONException
    {
        Vector vStyleSheets = (Vector) htExtraInfo.get("StyleSheets");
        // No queued sheet means no "style-sheets" member.
        if (vStyleSheets.isEmpty())
            return;
        
        Object[] objs = null;
        int i = 0;
        String sTmp = null;
        StyleSheet ss = null;
        
        if (!vStyleSheets.isEmpty()) {
            // add the parent style sheets
            for (i = 0; i < vStyleSheets.size(); i++) {
                // The loop bound is re-read on each pass, so parents appended during the loop are
                // visited too and whole ancestor chains are queued. For A with parent B whose
                // parent is C, A queues B, and the later visit to B queues C.
                ss = (StyleSheet) vStyleSheets.elementAt(i);

                // Get the parent of this style sheet.
                ss = ss.getParent();
                // checkSSid accepts null, which is why it can run before the null test.
                checkSSid(ss);
                // "_Default_" parents are not queued under another key. contains keeps each sheet
                // in the list once.
                if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))) {
                    if (!vStyleSheets.contains(ss)) {
                        vStyleSheets.add(ss);
                    }
                }
            }
            JSONObject styleSheets = new JSONObject();
            
            // The snapshot is complete, because writeStyleSheet passes null to the style helpers
            // and so queues nothing more.
            objs = vStyleSheets.toArray();
            for (i = 0; i < objs.length; i++) {
                ss = (StyleSheet) objs[i];
                writeStyleSheet(styleSheets, ss, htExtraInfo);
            }
            
            //write object only if not empty
            if (styleSheets.length() > 0){
                hd.put("style-sheets", styleSheets);
            }
            
        }
    } // end writeStyleSheets(vStyleSheets)

    /**
     * Writes the images registered in "Images" under "images", keyed by their registration key.
     * The bytes are stored either as base64 text or, when parent is given, as files beside the
     * JSON whose names go in "bytes".
     */
    protected static Vector<String> writeImages(JSONObject hd, Hashtable htExtraInfo, File parent, int version) throws JSONException
    {
        Hashtable htImages = (Hashtable) htExtraInfo.get("Images");
        // Returns null rather than an empty vector when no image was registered.
        if (htImages.isEmpty())
            return null;
        
        Enumeration en = null;
        String key = null;
        ImageInfo imgInfo = null;
        int imgNum = 0;
        Vector<String> vFileNames = new Vector<String>(htImages.size());
        JSONObject images = new JSONObject();
        JSONObject image = null;
        boolean addBytesAsNodeValue;
        
        // Hashtable key order is unspecified, so file numbering and output order need not follow
        // registration order.
        en = htImages.keys();
        
        while (en.hasMoreElements()) {
            key = (String) en.nextElement();
            imgInfo = (ImageInfo) htImages.get(key);
            // Entries without an icon are skipped.
            if (imgInfo != null && imgInfo.image != null) {
                image = new JSONObject();
                
                // serverId
                if (imgInfo.serverId != null)
                	image.put("resource-server-id", imgInfo.serverId);
                // projectId
                if (imgInfo.folderId != null)
                	image.put("resource-folder-id", imgInfo.folderId);
                // resourceId
                if (imgInfo.resourceId != null)
                	image.put("resource-id", imgInfo.resourceId);
                // resourceURL
                if (imgInfo.resourceURL != null)
                	image.put("resource-url", imgInfo.resourceURL);
                
                addBytesAsNodeValue = false;

                // bytes
                if (parent != null) {
                	// parent is the JSON file, and its base name goes into each image name: for
                	// cmap.json the first image becomes relbkimg_cmap_0.jpg. A dot at index 0 or 1
                	// is not treated as an extension separator.
                	String name = parent.getName();
                    
                    int ext = name.lastIndexOf('.');
                    if (ext > 1)
                        name = name.substring(0, ext);

                    name = "relbkimg_" + name + "_" + imgNum + ".jpg";
                    // "bytes" holds the file name instead of data, and it is set before the write
                    // is attempted.
                    image.put("bytes", name);

                    // Save the image to a file...
                    File f = new File(parent.getParentFile(), name);
                    // Image files are created in the JSON file's parent directory.
                    OutputStream os = null;
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(f);
                        os = new BufferedOutputStream(fos);
                        // The ".jpg" suffix is fixed, and the bytes written are whatever
                        // ExtIcon.getBytes returns.
                        os.write(imgInfo.image.getBytes());
                        // imgNum advances, and the name is recorded, only after a successful
                        // write.
                        imgNum++;
                        vFileNames.add(name);
                    }
                    catch (Exception e) {
                        // A write failure is printed and the export carries on with the next
                        // image.
                        if (fos != null) {
                            try {
                                fos.close();
                            }
                            catch (IOException e1) {
                            }
                        }
                        e.printStackTrace();
                    }
                    finally {
                        if (os != null) {
                            try {
                                os.close();
                            }
                            catch (IOException e) {
                            }
                        }
                    }
                }
                else {
                	// Without a parent file, the bytes are embedded as base64 text under "bytes".
                	String text = Base64Utils.encode(imgInfo.image.getBytes());
                    image.put("bytes", text);
                }
                
                if (image.length() > 0)
                	images.put(key, image);
            }
            
        } // end while
        
        // add the previous data 
        if (images.length() > 0)
        	hd.put("images", images);
        
        return vFileNames;
        
    } // end writeImages(hd, htExtraInfo, parent, version)
    
    /**
     * Carries one background image from the style helpers to writeImages. addMapStyles and
     * addNodeStyles set only image, so the id and URL fields stay null and writeImages leaves
     * their keys out.
     */
    protected static class ImageInfo
    {
        ExtIcon image = null;
        String serverId = null;
        String folderId = null;
        String resourceId = null;
        String resourceURL = null;
    } // end class ImageInfo

    /**
     * Writes a table of entity id to property table as a nested object under sTag, with each
     * property value turned into text.
     */
    protected static void writeExtraProperties(JSONObject hd, String sTag, Hashtable htExtraProperties) throws JSONException
    {
        if (htExtraProperties.isEmpty())
            return;

        Enumeration en = null;
        String key = null;
        String id = null;
        Hashtable htExtras = null;
        Enumeration en2 = null;
        Object value = null;
        ByteArrayOutputStream baos = null;
        XMLEncoder xs = null;
        
        // Extra Props
        JSONObject extras = new JSONObject();
        en = htExtraProperties.keys();
        
        while (en.hasMoreElements()) {
            id = (String) en.nextElement();
            // Each entry maps an entity id to the property table getExtraInfo recorded for it.
            htExtras = (Hashtable) htExtraProperties.get(id);
            
            JSONObject props = new JSONObject();
            
            en2 = htExtras.keys();
            while (en2.hasMoreElements()) {
                key = (String) en2.nextElement();
                value = htExtras.get(key);
                if (value != null) {
                    // Strings are kept as they are. Any other value is serialized with
                    // java.beans.XMLEncoder, and the resulting XML document is stored as the
                    // property's string value.
                    if (value instanceof String) {
                        props.put(key, value.toString());
                    }
                    else {
                        baos = new ByteArrayOutputStream();
                        xs = new XMLEncoder(baos);
                        xs.writeObject(value);
                        xs.close();
                        props.put(key, baos.toString());
                    }
                }
            }
            
            // An entity whose values were all null produces no entry.
            if (props.length() > 0)
            	extras.put(id, props);
        }
        
        // add the previous data
        if (extras.length() > 0)
        	hd.put(sTag, extras);
    } // end writeExtraProperties(hd, sTag, htExtraProperties)

    /**
     * Records the properties of one entity that are not among its default keys, under key in
     * htExtraProperties.
     */
    protected static void getExtraInfo(Hashtable htExtras, Vector vKeys, String key, Hashtable htExtraProperties)
    {
        // Nothing is recorded for a null or empty table.
        if (htExtras == null || htExtras.isEmpty())
            return;

        // remove the default keys
        if (vKeys != null && !vKeys.isEmpty()) {
            // The removal changes htExtras itself, the table passed in; the callers in this class
            // pass the result of cloneHashtable().
            Enumeration en = vKeys.elements();
            while (en.hasMoreElements()) {
                htExtras.remove(en.nextElement());
            }

            // A table holding only default keys is not recorded.
            if (htExtras.isEmpty())
                return;
        }

        // A later call with the same key replaces the earlier table, since Hashtable.put
        // overwrites.
        if (key != null && htExtraProperties != null)
            htExtraProperties.put(key, htExtras);
    } // end getExtraInfo(htExtras, key, htExtraProperties)

	/**
	 * Builds the color string used by every style writer. Opaque red gives "rgba(255,0,0,255)",
	 * and a transparent blue gives "rgba(0,0,255,0)".
	 */
	protected static String colorToRGB(ExtColor color)
	{
		// alpha is 0 for transparent colors, otherwise 255
		StringBuffer sRGB = new StringBuffer("rgba(");
		sRGB.append(color.getRed());
		sRGB.append(",");
		sRGB.append(color.getGreen());
		sRGB.append(",");
		sRGB.append(color.getBlue());
		sRGB.append(",");
		sRGB.append(color.isTransparent() ? "0":"255");
		sRGB.append(")");
		
		return sRGB.toString();
	}

    /**
     * Version numbers for the version parameters; JSON_CURRENT_VERSION is what every overload
     * without a version passes.
     */
    public static final int JSON_1_0 = 1;
    public static final int JSON_CURRENT_VERSION = JSON_1_0;
    public static final int CMAP_VERSION_4_0 = 4;
    
    /**
     * Writes the map-level style keys set directly on ss as a "style" object on hd, and registers
     * the background image under the given id.
     */
    protected static void addMapStyles(JSONObject hd, StyleSheet ss, ObjectId id, Hashtable htExtraInfo)  throws JSONException
    {
        // Every key is this prefix plus a suffix such as "width".
        String styleType = GraphicalConceptMap.getEntityStyleType() + ".";
        String sTmp = null;
        Object obj = null;
        Hashtable htImages = (Hashtable) htExtraInfo.get("Images");
        Integer x1 = null, y1 = null, x2 = null, y2 = null;
        
        JSONObject style = new JSONObject();
        // map width
        sTmp = styleType + "width";
        // getStyleSheetContainingKey(key) == ss keeps only values set on this sheet itself. An
        // inherited value is left out here and appears under the parent's own entry, reached
        // through "parent-id". The same test guards every key in the add...Styles methods.
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // Zero or negative sizes are omitted.
                    if (((Integer)obj).intValue() > 0) {
                        style.put("width", obj);
                    }
                }
            }
        }
        
        // map height
        sTmp = styleType + "height";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    if (((Integer)obj).intValue() > 0) {
                        style.put("height", obj);
                    }
                }
            }
        }

        // map - background color
        sTmp = styleType + "background.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                	style.put("background-color", colorToRGB((ExtColor)obj));
            }
        }
        
        // map - background image
        sTmp = styleType + "background.bitmap";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                // An ExtIcon is registered in "Images" and replaced by its key, so
                // "background-image" refers into "images". Any other value is written with
                // toString.
                if (obj instanceof ExtIcon) {
                    ImageInfo imgInfo = new ImageInfo();
                    imgInfo.image = (ExtIcon)obj;
                    
                    sTmp = id.toString() + ":map:background-image";
                    htImages.put(sTmp, imgInfo);
                    obj = sTmp;
                }
                style.put("background-image", obj.toString());
            }
        }
        
        // background-image style - tiled or not or not drawn
        sTmp = styleType + "background.bitmap.draw_mode";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // 1 means not drawn, 2 tiled, and any other integer, including 0, full.
                    switch (((Integer)obj).intValue()) {
                    case 1:
                        sTmp = "not-drawn";
                        break;
                    case 2:
                        sTmp = "tiled";
                        break;
                    default:
                        sTmp = "full";
                        break;
                    }
                    style.put("image-style", sTmp);
                }
            }
        }
        
        // background-image-top-left
        sTmp = styleType + "background.bitmap.x1";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    x1 = (Integer)obj;
                }
            }
        }
        sTmp = styleType + "background.bitmap.y1";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    y1 = (Integer)obj;
                }
            }
        }

        // background-image-bottom-right
        sTmp = styleType + "background.bitmap.x2";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    x2 = (Integer)obj;
                }
            }
        }
        sTmp = styleType + "background.bitmap.y2";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    y2 = (Integer)obj;
                }
            }
        }
        
        // Corners are written as "x,y" strings, and the bottom-right corner only when the top-left
        // is also set. x1 10, y1 20, x2 300, y2 400 give "10,20" and "300,400"; x2 and y2 alone
        // write nothing.
        if ((x1 != null) && (y1 != null)) {
            style.put("image-top-left", x1.intValue() + "," + y1.intValue());

            if ((x2 != null) && (y2 != null)) {
            	style.put("image-bottom-right", x2.intValue() + "," + y2.intValue());
            }
        }

        // Nothing is put when no key was set on this sheet, which is why callers test
        // has("style").
        if (style.length() > 0)
        	hd.put("style", style);
    } // end addMapStyles(hd, ss)

    /**
     * Writes the node style keys set directly on ss as a "style" object on hd, translating numeric
     * codes to names and registering any background image under id. It ends with a reference to
     * the parent sheet.
     */
    protected static void addNodeStyles(JSONObject hd, StyleSheet ss, String styleType, ObjectId id,
                        Hashtable htExtraInfo, Vector vStyleSheets) throws JSONException
    {
        String sTmp = null;
        Object obj = null;
        Hashtable htImages = (Hashtable) htExtraInfo.get("Images");
        Integer HorAlign = null, VerAlign = null;
        Boolean bHasShadow = null;
        ExtColor cShadowColor = null;
        JSONObject style = new JSONObject();
        
        // font.name
        sTmp = styleType + "text.font.name";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
            	style.put("font-name", obj.toString());
            }
        }
        
        // text font size
        sTmp = styleType + "text.font.size";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
            	style.put("font-size", obj);
            }
        }
        
        // Font style (plain, bold, italic, underline, bold-italic, or bold-underline)
        sTmp = styleType + "text.font.style";
        // Bits: 1 bold, 2 italic, 4 underlined, listed as italic, bold, underlined and joined by
        // "|". 3 gives "italic|bold", 5 gives "bold|underlined", and 8, with none of these bits,
        // gives "plain".
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    int istyle = ((Integer)obj).intValue();
                    if (istyle == 0) {
                        sTmp = "plain";
                    }
                    else {
                        StringBuffer sb = new StringBuffer();
                        if ((0 != (istyle & 2))) {
                            sb.append("italic|");
                        }
                        if ((0 != (istyle & 1))){
                            sb.append("bold|");
                        }
                        if ((0 != (istyle & 4))){
                            sb.append("underlined|");
                        }
                        
                        if(sb.length()>0) {
                            // Removes the trailing "|" left by the last appended name.
                            sb.setLength(sb.length()-1);
                        }else if ( sb.length() == 0) {
                            sb.append("plain");
                        }
                        sTmp = sb.toString();
                    }
                    style.put("font-style", sTmp);                
                }
            }
        }
        // family font leading
        sTmp = styleType + "text.font.leading";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("font-leading", obj);
            }
            
        }
        
        // family font blank line height
        sTmp = styleType + "text.blank.line.height";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("blank-line-height", obj);
            }
        }
        
        // family color
        sTmp = styleType + "text.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                	style.put("font-color", colorToRGB((ExtColor)obj));
            }
        }
        
        // text-border
        sTmp = styleType + "insets";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                // Only the bottom inset is exported, as "text-margin".
                if (obj instanceof ExtInsets)
                {
                    // text margin taken from the bottom inset
                    style.put("text-margin", ((ExtInsets)obj).bottom);
                }
            }
        }
        
        // background-color
        sTmp = styleType + "background.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                {
                	style.put("background-color", colorToRGB((ExtColor)obj));
                }
            }
        }
        
        // background-image
        sTmp = styleType + "background.bitmap";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                // The image key holds the owner id and "concept" or "linking-phrase", chosen by
                // whether styleType contains "concept", as in "<id>:concept:background-image".
                if (obj instanceof ExtIcon) {
                    ImageInfo imgInfo = new ImageInfo();
                    imgInfo.image = (ExtIcon)obj;
                    
                    sTmp = id.toString() + ":" + ((styleType.indexOf("concept") != -1)? "concept" : "linking-phrase") + ":background-image";
                    htImages.put(sTmp, imgInfo);
                    obj = sTmp;
                }
                style.put("background-image", obj.toString());
            }
        }
        
        // background-image style - full (plain), tiled (not full), cropped, or scaled 
        sTmp = styleType + "background.bitmap.draw_mode";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    sTmp = null;
                    // Mode 1 replaces "background-image" with "none" and writes no image style. 2,
                    // 3 and 4 give tiled, scaled and cropped, and any other value gives full.
                    switch (((Integer)obj).intValue()) {
                    case 1:
                        style.put("background-image", "none");
                        break;
                        
                    case 2:
                        sTmp = "tiled";
                        break;
                    case 3:
                        sTmp = "scaled";
                        break;
                    case 4:
                        sTmp = "cropped";
                        break;
                    default:
                        sTmp = "full";
                        break;
                    }
                    
                    if (sTmp != null)
                        style.put("background-image-style", sTmp);
                }
            }
        }
        // background-image layout
        sTmp = styleType + "background.bitmap.layout";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    sTmp = null;
                    // Layouts 2 to 5 map to left, right, top and bottom; other values write no
                    // layout.
                    switch (((Integer)obj).intValue()) {
                    case 2:
                        sTmp = "left";
                        break;
                    case 3:
                        sTmp = "right";
                        break;    
                    case 4:
                        sTmp = "top";
                        break;
                    case 5:
                        sTmp = "bottom";
                        break;
                        
                    default:
                        break;
                    }
                    
                    if (sTmp != null)
                        style.put("background-image-layout", sTmp);
                }
            }
        }
        
        // line-color
        sTmp = styleType + "line.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                {
                	style.put("border-color", colorToRGB((ExtColor)obj));
                }
            }
        }
        
        // line-style
        sTmp = styleType + "line.type";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // Line types: 1 none, 3 dotted, 4 dashed, 5 dash-dot, 6 dash-dot-dot, and
                    // anything else, including 2, solid.
                    switch (((Integer)obj).intValue()) {
                    case 1:
                        sTmp = "none";
                        break;
                    case 3:
                        sTmp = "dotted";
                        break;
                    case 4:
                        sTmp = "dashed";
                        break;
                    case 5:
                        sTmp = "dash-dot";
                        break;
                    case 6:
                        sTmp = "dash-dot-dot";
                        break;
                    default:
                        sTmp = "solid";
                        break;
                    }
                    style.put("border-style", sTmp);
                }
            }
        }
        
        // line-thickness
        sTmp = styleType + "line.thickness";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("border-thickness", obj);
            }
        }
        
        // border-shape
        sTmp = styleType + "border.shape";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // 1 is a rectangle, 3 an oval, and anything else a rounded rectangle.
                    switch (((Integer)obj).intValue()) {
                    case 1:
                        sTmp = "rectangle";
                        break;
                    case 3:
                        sTmp = "oval";
                        break;
                    default:
                        sTmp = "rounded-rectangle";
                        break;
                    }
                    style.put("border-shape", sTmp);
                }
            }
        }
        
        // border-shape rounded rectangle arc
        sTmp = styleType + "border.shape.rrarc";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("border-shape-rrarc", obj);
            }
        }
        
        // text-alignment
        sTmp = styleType + "text.horizontal_alignment";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    HorAlign = (Integer)obj;
                }
            }
        }
        sTmp = styleType + "text.vertical_alignment";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer)
                {
                    VerAlign = (Integer)obj;
                }
            }
        }
        // Alignment is one combined value. If only one axis is set on this sheet, the other is
        // read with ss.get, without the own-key test, and defaults to 1. When HorAlign is missing,
        // VerAlign must be set, so one branch suffices.
        if ((HorAlign != null) || (VerAlign != null)) {
            // Set the left over alignment property that was not specifically set by the
            // user to the values set in the styleSheet.
            if (HorAlign == null) {
                HorAlign = (Integer)ss.get(styleType + "text.horizontal_alignment");
                if (HorAlign == null)
                    HorAlign = Integer.valueOf(1);
            }
            else if (VerAlign == null) {
                VerAlign = (Integer)ss.get(styleType + "text.vertical_alignment");
                if (VerAlign == null)
                    VerAlign = Integer.valueOf(1);
            }
            
            sTmp = "";
            
            // Vertical 4 is top, 5 bottom, and any other value center; horizontal 2 adds left, 3
            // adds right, and any other adds nothing. Vertical 4 with horizontal 2 gives
            // "top-left", 1 with 3 gives "right", and 5 with 1 gives "bottom".
            switch (VerAlign.intValue()) {
            case 4:
                sTmp = "top";
                break;
            case 5:
                sTmp = "bottom";
                break;
            default:
                sTmp = "center";
                break;
            }
            
            switch (HorAlign.intValue()) {
            case 2:
                if (sTmp.equals("center"))
                    sTmp = "left"; 
                else
                    sTmp += "-left";
                break;
            case 3:
                if (sTmp.equals("center"))
                    sTmp = "right"; 
                else
                    sTmp += "-right";
                break;
            default:
                break;
            }
            
            style.put("text-alignment", sTmp);
        }
        
        // shadow
        sTmp = styleType + "border.shadow.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                    cShadowColor = (ExtColor)obj;
            }
        }
        
        sTmp = styleType + "border.has.shadow";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Boolean)
                    bHasShadow = (Boolean)obj;
            }
        }
        
        // A flag without a color gives "stylesheet-shadow-color" or "none". A true flag with a
        // color gives the color, and a false flag gives "none". A color without a flag gives
        // "if-stylesheet-has-shadow " followed by the color, for example "if-stylesheet-has-shadow
        // rgba(0,0,0,255)".
        if (bHasShadow != null) {
            if (cShadowColor == null) {
            	style.put("shadow-color", (bHasShadow.booleanValue()?"stylesheet-shadow-color":"none"));
            }
            else if (bHasShadow.booleanValue()) {
            	style.put("shadow-color", colorToRGB(cShadowColor));
            }
            else {
            	style.put("shadow-color", "none");
            }
        }
        else if (cShadowColor != null) {
            style.put("shadow-color","if-stylesheet-has-shadow " + colorToRGB(cShadowColor));
        }
        
        // Width
        sTmp = styleType + "width";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                // The style width and height are exported as minimums, "min-width" and
                // "min-height"; "text.max.width" below becomes "max-width".
                style.put("min-width", obj);
            }
        }
        // Height
        sTmp = styleType + "height";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("min-height", obj);
            }
        }
        
        // Max Width
        sTmp = styleType + "text.max.width";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("max-width", obj);
            }
        }
        
        // group child space
        sTmp = styleType + "group.child_space";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("group-child-spacing", obj);
            }
        }
        
        // group parent_space
        sTmp = styleType + "group.parent_space";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                style.put("group-parent-spacing", obj);
            }
        }
        
        // After the own keys, the parent sheet is referenced by id unless it is the "_Default_"
        // sheet. Its id passes the reserved-name check first, and it is queued only when a vector
        // was given.
        ss = ss.getParent();
        if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))) {
            checkSSid(ss);
            style.put("stylesheet-id", ss.getId().toString());
            if (vStyleSheets != null && !vStyleSheets.contains(ss))
                vStyleSheets.add(ss);
        }
        
        // Connect the calculated styles directly to the passed element.
        if (style.length() > 0)
        	hd.put("style", style);
    } // end addNodeStyles(hd, ss, styleType)

    /**
     * Writes the connection style keys set directly on ss as a "style" object on hd, ending with a
     * reference to the parent sheet.
     */
    protected static void addConnectionStyles(JSONObject hd, StyleSheet ss, Vector vStyleSheets) throws JSONException
    {
        // Keys use the connection style type whichever entity owns ss, so a sheet passed in from
        // writeStyleSheet yields only its connection settings.
        String styleType = GraphicalConnection.getEntityStyleType() + ".";
        String sTmp = null;
        Object obj = null;
        
        JSONObject style = new JSONObject();
        // line-color
        sTmp = styleType + "line.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                	style.put("color", colorToRGB((ExtColor)obj));
            }
        }
        
        // line-style
        sTmp = styleType + "line.type";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // Same line-type table as node borders: 1 none, 3 dotted, 4 dashed, 5
                    // dash-dot, 6 dash-dot-dot, anything else solid.
                    switch (((Integer)obj).intValue()) {
                    case 1:
                        sTmp = "none";
                        break;
                    case 3:
                        sTmp = "dotted";
                        break;
                    case 4:
                        sTmp = "dashed";
                        break;
                    case 5:
                        sTmp = "dash-dot";
                        break;
                    case 6:
                        sTmp = "dash-dot-dot";
                        break;
                    default:
                        sTmp = "solid";
                        break;
                    }
                    style.put("style", sTmp);
                }
            }
        }
        
        // line-thickness
        sTmp = styleType + "line.thickness";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
            	style.put("thickness", obj);
            }
        }
        
        // connection style type - bezier, vector, spline or straight
        sTmp = styleType + "line.style";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // 2 is bezier-3pt, 3 bezier-4pt, 4 vector, 5 spline, and any other value
                    // straight.
                    switch (((Integer)obj).intValue()) {
                    case 2:
                        sTmp = "bezier-3pt";
                        break;
                    case 3:
                        sTmp = "bezier-4pt";
                        break;
                    case 4:
                        sTmp = "vector";
                        break;
                    case 5:
                        sTmp = "spline";
                        break;
                    default:
                        sTmp = "straight";
                        break;
                    }
                    style.put("type", sTmp);
                }
            }
        }
        
        // arrow head conditions
        sTmp = styleType + "direction";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // Arrowheads: 4 no, 1 yes, 5 if-to-concept, and any other value, such as 0 or
                    // 2, if-to-concept-and-slopes-up.
                    switch (((Integer)obj).intValue()) {
                    case 4:
                        sTmp = "no";
                        break;
                    case 1:
                        sTmp = "yes";
                        break;
                    case 5:
                        sTmp = "if-to-concept";
                        break;
                    default:
                        sTmp = "if-to-concept-and-slopes-up";
                        break;
                    }
                    style.put("arrowhead", sTmp);
                }
            }
        }
        
        // Same parent-reference rule as addNodeStyles: skipped for "_Default_", checked and queued
        // otherwise.
        ss = ss.getParent();
        if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))) {
            checkSSid(ss);
            style.put("stylesheet-id", ss.getId().toString());
            if (vStyleSheets != null && !vStyleSheets.contains(ss))
                vStyleSheets.add(ss);
        }
        
        if (style.length() > 0)
        	hd.put("style", style);
        
    } // end addConnectionStyles(hd, ss)


    /**
     * Writes the resource-link style keys set directly on ss as a "style" object on hd, ending
     * with a reference to the parent sheet.
     */
    protected static void addResourceStyles(JSONObject hd, StyleSheet ss, Vector vStyleSheets) throws JSONException
    {
        // A smaller set than for nodes: font name, size and style, text color and background
        // color, all under the resource-link style type.
        String styleType = GraphicalResourceLink.getEntityStyleType() + ".";
        String sTmp = null;
        Object obj = null;
        JSONObject style = new JSONObject();
        
        // font.name
        sTmp = styleType + "text.font.name";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
            	style.put("font-name", (String)obj);
            }
        }
        
        // text font size
        sTmp = styleType + "text.font.size";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
            	style.put("font-size", obj);
            }
        }
        
        // Font style (plain, bold, italic, underline, bold-italic, or bold-underline)
        sTmp = styleType + "text.font.style";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof Integer) {
                    // Same bit rules as node font styles, so 6 gives "italic|underlined" and 0
                    // gives "plain".
                    int istyle = ((Integer)obj).intValue();
                    if (istyle == 0) {
                        sTmp = "plain";
                    }
                    else {
                        StringBuffer sb = new StringBuffer();
                        if ((0 != (istyle & 2))) {
                            sb.append("italic|");
                        }
                        if ((0 != (istyle & 1))){
                            sb.append("bold|");
                        }
                        if ((0 != (istyle & 4))){
                            sb.append("underlined|");
                        }
                        
                        if(sb.length()>0) {
                            sb.setLength(sb.length()-1);
                        } else if (sb.length() == 0){
                            sb.append("plain");
                        }
                        sTmp = sb.toString();
                    }
                    style.put("font-style", sTmp);                
                }
            }
        }
        // family color
        sTmp = styleType + "text.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                	style.put("font-color", colorToRGB((ExtColor)obj));
            }
        }
        
        // background-color
        sTmp = styleType + "background.color";
        if (ss.getStyleSheetContainingKey(sTmp) == ss) {
            if (null != (obj = ss.get(sTmp))) {
                if (obj instanceof ExtColor)
                    style.put("background-color", colorToRGB((ExtColor)obj));
            }
        }
        
        //parent-style
        ss = ss.getParent();
        // Same parent-reference rule as the other style helpers.
        if (ss != null && (ss.getName() == null || !ss.getName().equalsIgnoreCase("_Default_"))) {
            checkSSid(ss);
            style.put("stylesheet-id", ss.getId().toString());
            if (vStyleSheets != null && !vStyleSheets.contains(ss))
                vStyleSheets.add(ss);
        }
        
        if (style.length() > 0)
        	hd.put("style", style);
        
    } // end addResourceStyles(hd, ss)

}
