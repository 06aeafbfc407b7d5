/*
 * Reads a CXL concept-map document into a ConceptMap, or reads only its resource metadata into a
 * ResourceInfo. The input first passes through ImageElementTransformer, which drops characters
 * invalid in XML, turns each image element's bytes attribute into element text and can copy the
 * raw input to a debug backup. A CXLDigester then parses the result, and the rules from addRules
 * call the set and add methods here. Digester runs those calls at each element's end, so child
 * elements fill pending collections that the enclosing element's callback claims and replaces.
 * After parsing, fixUpReferences resolves images, style sheets and extra properties, and only then
 * can generateConceptMap build the graphical map.
 */
package nlk.xml;

import java.awt.font.TextAttribute;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.ConceptMap;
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
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.base.StyleSheet;
import nlk.base.StyleSheetGroup;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.util.CMapCreationHelper;
import nlk.xml.util.XMLHelper;

import org.apache.commons.digester.Digester;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parse state lives in fields inherited from CmapImportHelper, such as _concepts, _linkingPhrases,
 * _connections, _resourceLinks, _styleSheets, _images, _mi, _meta and the pending vectors and
 * hashtables, mostly keyed by ObjectId. One importer reads its input stream to the end in a single
 * parse, which is why each static helper below creates a fresh importer per call.
 */
public class CXLImporter extends CmapImportHelper
{
	/**
	 * Static and shared by every importer. When non-null, getDecodedMapWithXcp copies each input
	 * it reads into a temp file in this folder. The copy is kept under a CXLError_ name when an
	 * error flag is set and deleted otherwise.
	 */
	public static String IMPORT_ERROR_DEBUG_FOLDER = null;
	/**
	 * Open only while a debug copy is being written. ImageElementTransformer writes every
	 * character it reads to it, including the characters it skips, so the copy mirrors the input
	 * after invalid XML characters are filtered out.
	 */
	protected BufferedOutputStream _backupFileOutputStream = null;
	/**
	 * Temp file behind _backupFileOutputStream; it is moved or deleted in the finally block of
	 * getDecodedMapWithXcp.
	 */
	protected File _backupFile = null;
	/**
	 * Set by generateConceptMap whenever a concept, linking phrase, connection, resource group,
	 * resource link, shortcut or parent link cannot be built. Together with the inherited
	 * _bHadErrorParsingCmapInfo it decides whether the debug copy is kept.
	 */
	protected boolean _bHadErrorParsingCXL = false;
	/**
	 * Null when the importer was built from a plain stream. When set, it supplies the main CXL
	 * stream and lets addImage open images referenced by a relbkimg name as separate streams.
	 */
	protected CXLInputStreamManager _ism = null;
	
	/**
	 * Both digesters get this importer pushed onto their stacks, so every call-method rule from
	 * addRules invokes a method of this object.
	 */
	public CXLImporter(InputStream inputStream)
	{
		_inputStream = inputStream;
		
		// Set up Digester.
		_d = new CXLDigester();
		_d.setValidating(false); // No DTD defined.
		_d.push(this); // Push "this" for callback methods.
		// The second digester does not collect image bytes and keeps the cmap element as text. It
		// is used only by parseResMetaAndKeepXML, with the reduced rule set installed below.
		_resMetaDigester = new CXLDigester(false, true);
		_resMetaDigester.setValidating(false); // No DTD defined.
		_resMetaDigester.push(this); // Push "this" for callback methods.
		// The full rule set covers res-meta, the map and every entity list; the true flag below
		// stops after res-meta and the map size.
		addRules(_d, false);
		addRules(_resMetaDigester, true);
	}
	
	/**
	 * Same setup as the stream constructor, except that the CXL stream comes from the manager,
	 * which is also kept for relative image lookups.
	 */
	public CXLImporter(CXLInputStreamManager ism)
	{
		_ism = ism;
		// Taken once here; a second parse with this importer would find this stream already read
		// to its end.
		_inputStream = ism.getCXLFileInputStream();
		
		// Set up Digester.
		_d = new CXLDigester();
		_d.setValidating(false); // No DTD defined.
		_d.push(this); // Push "this" for callback methods.
		addRules(_d, false);
		_resMetaDigester = new CXLDigester(false, true);
		_resMetaDigester.setValidating(false); // No DTD defined.
		_resMetaDigester.push(this); // Push "this" for callback methods.
		addRules(_resMetaDigester, true);
	}
	
	/**
	 * Builds a one-use importer. Read and format errors are printed and give null instead of an
	 * exception.
	 */
	public static ConceptMap getDecodedMap(CXLInputStreamManager ism) 
	{
		CXLImporter importer = new CXLImporter(ism);
		return importer.getDecodedMap();
	}
	
	/**
	 * Like getDecodedMap, but IOException and SAXException reach the caller.
	 */
	public static ConceptMap getDecodedMapWithXcp(CXLInputStreamManager ism) throws IOException, SAXException
	{
		CXLImporter importer = new CXLImporter(ism);
		return importer.getDecodedMapWithXcp();
	}
	
	/**
	 * Stream variant; images referenced by a relbkimg name cannot be loaded because no manager is
	 * present.
	 */
	public static ConceptMap getDecodedMap(InputStream inputStream) 
	{
		CXLImporter importer = new CXLImporter(inputStream);
		return importer.getDecodedMap();
	}
	
	/**
	 * Stream variant that lets IOException and SAXException reach the caller.
	 */
	public static ConceptMap getDecodedMapWithXcp(InputStream inputStream) throws IOException, SAXException
	{
		CXLImporter importer = new CXLImporter(inputStream);
		return importer.getDecodedMapWithXcp();
	}
	
	/**
	 * Reads only res-meta and the map size. The ConceptMap tables stay empty because the rules for
	 * entities are not installed on the metadata digester.
	 */
	public static ResourceInfo getDecodedResourceInfo(InputStream inputStream) 
	{
		CXLImporter importer = new CXLImporter(inputStream);
		return importer.getDecodedResourceInfo();
	}
	
	/**
	 * After this returns, getCmapCXL and getCmapPartsList give the text the metadata digester
	 * captured.
	 */
	public ResourceInfo getDecodedResourceInfo()
	{
		return parseResMetaAndKeepXML();
	}

	/**
	 * Wraps getDecodedMapWithXcp and turns every failure into a null result. A SAXException is
	 * treated as a sign that the input is not CXL, so only a short message is printed for it.
	 */
	public ConceptMap getDecodedMap() 
	{
		ConceptMap cm = null;
		try
		{
			cm = getDecodedMapWithXcp();
		}
		catch (IOException ioe)
		{
			System.out.println("Error reading input file:" + ioe.getMessage());
			ioe.printStackTrace();
		}
		catch (SAXException se)
		{
			System.out.println("The file is not in the CXL format will try Json importer");
		}
		
		return cm;
	}
	
	/**
	 * Parses with the metadata digester only. generateResourceInfo then builds the result from the
	 * fields gathered in _meta. Any read, format or missing-data failure is printed and gives
	 * null.
	 */
	public ResourceInfo parseResMetaAndKeepXML()
	{
		try
		{
			// Fills _meta through the res-meta rules and setResMapInfo. It also captures the cmap
			// element as text because this digester was built with keepCmapCXL true.
			readCXL(_resMetaDigester);
			return generateResourceInfo();
		}
		catch (IOException ioe)
		{
			System.out.println("Error reading input file:" + ioe.getMessage());
			ioe.printStackTrace();
		}
		catch (SAXException se)
		{
			System.out.println("The file is not in the CXL format will try Json importer");
		}
		catch (InvalidParameterXcp e)
		{
			System.out.println("Error missing data in input file:" + e.getMessage());
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The writer is created when the metadata digester meets a cmap start tag, so this is valid
	 * only after parseResMetaAndKeepXML has parsed a document that has one.
	 */
	public String getCmapCXL()
	{
		return _resMetaDigester._cmapStringWriter.toString();
	}
	
	/**
	 * Null when the parsed document had no cmap-parts-list element, because the parts writer is
	 * created only at that element's start tag.
	 */
	public String getCmapPartsList()
	{
		if (_resMetaDigester._partsStringWriter == null)
				return null;
		return _resMetaDigester._partsStringWriter.toString();
	}
	
	/**
	 * The steps run in a fixed order. readCXL fills the tables, fixUpReferences builds style
	 * sheets and attaches images and extra properties, and generateConceptMap turns the tables
	 * into graphical objects. Changing this order leaves style sheets unbuilt or extra info
	 * unattached.
	 */
	public ConceptMap getDecodedMapWithXcp() throws IOException, SAXException
	{
		// A failure to create the debug copy is printed and the import continues without one.
		if (IMPORT_ERROR_DEBUG_FOLDER != null)
		{
			try
			{
				_backupFile = File.createTempFile("tmp", ".cxl", new File(IMPORT_ERROR_DEBUG_FOLDER));
				_backupFileOutputStream = new BufferedOutputStream(new FileOutputStream(_backupFile));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				_backupFile = null;
				_backupFileOutputStream = null;
			}
		}
		ConceptMap cm = null;
		try
		{
			// The full digester collects image element text as image bytes. It also mirrors any
			// cmap-parts-list element into a string instead of passing it to the rules.
			readCXL(_d);
			fixUpReferences();
			cm = generateConceptMap();
			// The parts list survives on the map as a transient value under cmap-parts-list.
			if (_d._partsStringWriter != null)
				cm.putTrans("cmap-parts-list", _d._partsStringWriter.toString());
		}
		catch (IOException ioe)
		{
			// Rethrown unchanged; the catch blocks exist only so the finally block below still
			// runs.
			throw ioe;
		}
		catch (SAXException se)
		{
			throw se;
		}
		finally
		{
			// The stream is closed before the file is moved or deleted, so the file holds all that
			// was read.
			if (_backupFileOutputStream != null)
			{
				try { _backupFileOutputStream.close(); } catch (IOException e) {}
				// Either flag keeps the copy, renamed so that failed imports can be found in the
				// debug folder.
				if (_bHadErrorParsingCmapInfo || _bHadErrorParsingCXL) // rename the CXL file
				{
					File errorFileName = File.createTempFile("CXLError_", ".cxl", new File(IMPORT_ERROR_DEBUG_FOLDER));
					Files.move(_backupFile.toPath(), errorFileName.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				else // delete the CXL file that went ok
				{
					Files.deleteIfExists(_backupFile.toPath());
				}
			}
		}
		
		return cm;
	}

	/**
	 * Streaming rewriter that turns an image element carrying its data in a bytes attribute into
	 * one with the data as text. For example, <image id="a" bytes="QUJD"/> becomes <image id="a"
	 * >QUJD</image>. This lets CXLDigester collect the data through characters(). Input is split
	 * into tokens at whitespace, <, >, = and /, and each delimiter is written back unchanged.
	 */
	static class ImageElementTransformer
	{
		/**
		 * The delimiter that came just before the current token. It is '<' for an element name and
		 * ' ' for an attribute name, which is how image start tags and bytes attributes are
		 * recognized.
		 */
		public int lastCharBeforeToken = '<';
		/**
		 * Receives every character read in nextToken, skipTo and copyTo, or null when no debug
		 * copy is made.
		 */
		private final OutputStream _backupStream;

		public ImageElementTransformer(InputStream in, OutputStream out, OutputStream backupFileOutputStream) throws IOException
		{
			// Decodes UTF-8 through ValidXMLBufferedReader, so characters not allowed in XML never
			// reach the parser or the debug copy.
			_br = new ValidXMLBufferedReader(new InputStreamReader(in, "UTF-8"));
			// Output is written as UTF-8 into the caller's stream, which transformImageElements
			// reads back after transform returns.
			_bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			_backupStream = backupFileOutputStream;
		}

		/**
		 * Runs to the end of input. Tokens other than an image name or its bytes attribute are
		 * copied through, each followed by the delimiter that ended it.
		 */
		public void transform() throws IOException
		{
			String token;
			// True between an <image start token and its bytes attribute, so a bytes attribute on
			// another element is copied unchanged.
			boolean parsingImageElement = false;
			while ((token = nextToken()) != null)
			{
				// The '<' check matches only start tags. In </image the token is preceded by '/',
				// so closing tags pass through.
				if (token.equalsIgnoreCase("image") && lastCharBeforeToken == '<')
				{
					parsingImageElement = true;
					_bw.write(token);
				}
				else if (token.equals("bytes") && lastCharBeforeToken == ' ' && parsingImageElement)
				{
					// skip to the char after the equals sign then write the > sign
					skipTo('"');
					// The '=' ending the bytes token was already consumed and is not written, and
					// skipTo has dropped the opening quote. The tag is closed here, so the data
					// becomes element content.
					_bw.write('>');
					// The quoted value is copied without its closing quote.
					copyTo('"'); // copy the attribute value up to its closing quote
					// write out the closing tag:
					// </image
					_bw.write("</image");
					// Leaves _currentChar on '>', which the write after the if/else emits to
					// finish the end tag.
					skipTo('>');
					// we are done with this element
					parsingImageElement = false;
				}
				else
				{
					_bw.write(token);
				}
				// Writes the delimiter that ended the token, or '>' after the bytes branch,
				// keeping the output aligned with the input.
				_bw.write(_currentChar);
			}
			// Needed because _bw buffers. Without the flush, the ByteArrayOutputStream read by
			// transformImageElements would miss the tail of the document.
			_bw.flush();
		}
		
		/**
		 * The delimiter seen most recently; at the next delimiter it becomes lastCharBeforeToken.
		 */
		protected int previousChar = 0;
		Reader _br;
		Writer _bw;
		/**
		 * The character read last; after nextToken it holds the delimiter that ended the token.
		 */
		int _currentChar;
	
		/**
		 * Gathers characters up to the next delimiter. Delimiters met before any token character
		 * are written out directly, so runs such as "<" or "/>" pass through. Returns null at end
		 * of input.
		 */
		private String nextToken() throws IOException
		{
			StringBuilder sb = new StringBuilder();
			while ((_currentChar = _br.read()) != -1)
			{
				if (_backupStream != null)
					_backupStream.write(_currentChar);
				if (Character.isWhitespace(_currentChar) || _currentChar == '<' || _currentChar == '>' 
					|| _currentChar == '=' || _currentChar == '/')
				{
					// Shifts the delimiter history, so that for "<image " the token image is
					// returned with '<' in lastCharBeforeToken.
					lastCharBeforeToken = previousChar;
					previousChar = _currentChar;
					if (sb.length() > 0)
						return sb.toString();
					// A delimiter with no pending token is output immediately; one that ends a
					// token is written later by transform.
					_bw.write(_currentChar);
				} else {
					sb.append((char) _currentChar);
				}
			}
			return null;
		}
		
		/**
		 * Reads and discards up to and including c; the stop character is not written to the
		 * output.
		 */
		private void skipTo(int c) throws IOException
		{
			while ((_currentChar = _br.read()) != -1)
			{
				if (_backupStream != null)
					_backupStream.write(_currentChar);
				if (_currentChar == c)
					break;
			}
		}
		
		/**
		 * Copies characters to the output up to c. The stop character is consumed but not copied,
		 * which is how the closing quote of the bytes value disappears.
		 */
		private void copyTo(int c) throws IOException
		{
			while ((_currentChar = _br.read()) != -1)
			{
				if (_backupStream != null)
					_backupStream.write(_currentChar);
				if (_currentChar == c)
					break;
				_bw.write(_currentChar);
			}
		}
	};
	
	/**
	 * Produces the rewritten document as an in-memory stream, so the whole transformed input is
	 * held in memory while it is parsed. An IOException is printed and gives null.
	 */
	public static InputStream transformImageElements(InputStream source, OutputStream backupFileOutputStream) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			ImageElementTransformer tr = new ImageElementTransformer(source, baos, backupFileOutputStream);
			tr.transform();
			return new ByteArrayInputStream(baos.toByteArray());
		}
		catch (IOException xcp)
		{
			xcp.printStackTrace();
		}
		return null;
	}
	
	public void readCXL() throws IOException, SAXException
	{
		readCXL(_d);
	}
	
	/**
	 * Any digester may be passed; _d gives the full parse and _resMetaDigester the metadata-only
	 * parse. Both read the same rewritten stream.
	 */
	public void readCXL(Digester d) throws IOException, SAXException
	{
		// The debug copy is written during this transform, before parsing starts, so it is
		// complete even when the parse fails.
		InputStream in = transformImageElements(_inputStream, _backupFileOutputStream);
		try
		{
			d.parse(in);
		}
		finally
		{
			// Only the in-memory copy is closed here; _inputStream remains the caller's to close.
			try { in.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Runs after parsing and before generateConceptMap. The passes go in order: images in style
	 * values are resolved, every style sheet is built, then extra properties and extra graphical
	 * properties are attached to the map or entity whose id they name. Ids that match nothing are
	 * ignored.
	 */
	@Override
	protected void fixUpReferences()
	{
		Enumeration en = null;
		Enumeration en2 = null;
		Hashtable ht = null;
		Enumeration enStyles = null;
		String key = null;
		Object value = null;
		ObjectId id = null;
		StyleSheetGroupInfo ssgi = null;
		StyleSheetInfo ssi = null;
		NodeInfo ni = null;
		ConnectionInfo ci = null;
		ResourceLinkInfo rli = null;
		StringTokenizer tok = null;
		
		// Resolve the images for style sheets.
		en = _styleSheets.elements();
		// Placeholders from getImageInfo are replaced by the icon loaded later under the same id.
		// Entries whose image never arrived are removed, so no built style sheet holds an
		// ImageInfo.
		while (en.hasMoreElements())
		{
			ssi = (StyleSheetInfo)en.nextElement();
			enStyles = ssi.styles.keys();
			while (enStyles.hasMoreElements())
			{
				key = (String)enStyles.nextElement();
				value = ssi.styles.get(key);
				if (value instanceof ImageInfo)
				{
					value = ((ImageInfo)value).image;
					// An ImageInfo without an icon means the image element was missing or failed
					// to load.
					if (value == null)
						ssi.styles.remove(key);
					else
						ssi.styles.put(key, value);
				}
			}
		}
				
		// Transform StyleSheetInfo to StyleSheet.
		// This builds the style hierarchy structure, so it must always be done.
		en = _styleSheets.elements();
		// getStyleSheet builds and caches each StyleSheet and links it to its parent, so this pass
		// must come after the image pass. Changes made to ssi.styles after this point are not
		// reflected in the cached sheet.
		while (en.hasMoreElements())
		{
			ssi = (StyleSheetInfo)en.nextElement();
			ssi.getStyleSheet();
		}		
				
		// Attach the extra properties to the entities they belong to.
		en = _htExtraProps.keys();
		// The lookup order is the map itself, then concepts, linking phrases, connections and
		// resource links, and the first table holding the id wins.
		while (en.hasMoreElements())
		{
			id = (ObjectId)en.nextElement();
			value = _htExtraProps.get(id);
			if (value == null)
				continue;

			// The map's own property list is keyed by the resource id that setSource took from
			// res-meta.
			if (id.equals(_meta.rid))
			{
				_mi.htExtraInfo = (Hashtable)value;
				continue;
			}

			// Check concepts.
			if (_concepts.containsKey(id))
			{
				ni = (NodeInfo)_concepts.get(id);
				ni.htExtraInfo = (Hashtable)value;
				continue;
			}
			
			// Check linking phrases.
			if (_linkingPhrases.containsKey(id))
			{
				ni = (NodeInfo)_linkingPhrases.get(id);
				ni.htExtraInfo = (Hashtable)value;
				continue;
			}
			
			// Check connections.
			if (_connections.containsKey(id))
			{
				ci = (ConnectionInfo)_connections.get(id);
				ci.htExtraInfo = (Hashtable)value;
				continue;
			}
			
			// Check resource links.
			if (_resourceLinks.containsKey(id))
			{
				rli = (ResourceLinkInfo)_resourceLinks.get(id);
				rli.htExtraInfo = (Hashtable)value;
				continue;
			}
		}
		
		// Move internal graphical info to proper place.
		en = _htExtraGProps.keys();
		// Graphical properties follow the same id lookup. Some keys are consumed here and turned
		// into fields or style sheet groups instead of being stored.
		while (en.hasMoreElements())
		{
			id = (ObjectId)en.nextElement();
			value = _htExtraGProps.get(id);
			// Lists that are absent or empty are skipped; addExtraGraphicalPropertyList never
			// stores empty ones.
			if (value == null || ((Hashtable)value).isEmpty() )
				continue;
			
			// Map Info.
			if (id.equals(_meta.rid))
			{
				// The map's graphical list can hold style sheet group definitions along with plain
				// extra graphical info.
				ht = (Hashtable)value;
				// Find all StyleSheetGroup_ entries and create StyleSheetGroups.
				en2 = ht.keys();
				while (en2.hasMoreElements())
				{
					key = (String)en2.nextElement();
					// Each group value is colon separated, a name followed by style sheet ids. For
					// example "Group A:ss1:ss2" makes a group named Group A holding ss1 and ss2.
					if (key.startsWith("StyleSheetGroup_"))
					{
						value = ht.get(key);
						// The group entry is removed so that only the remaining keys become map
						// extra graphical info.
						ht.remove(key);
						
						// ":" is the only separator, so a group name cannot contain a colon.
						tok = new StringTokenizer((String)value, ":");
						ssgi = new StyleSheetGroupInfo();
						ssgi.name = tok.nextToken();
						while (tok.hasMoreTokens())
						{
							// getStyleSheetInfo creates an empty entry for an id no style-sheet
							// element defined, so the group still gets a sheet for it.
							ssi = getStyleSheetInfo(tok.nextToken());
							ssgi.styleSheets.add(ssi);
						}
						_vStyleSheetGroups.add(ssgi);
						// Built at once so that each member sheet records its group.
						// generateConceptMap later gets this same cached group.
						ssgi.getStyleSheetGroup();
					}
				}
				// Only keys that are not group entries become the map's extra graphical info.
				if (!ht.isEmpty())
					_mi.htExtraGInfo = ht;
				continue;
			}
			
			// Concept.
			if (_concepts.containsKey(id))
			{
				// For concepts, the user.set.width.height key becomes a flag. It decides later
				// whether the stored width and height are kept.
				ni = (NodeInfo)_concepts.get(id);
				ht = (Hashtable)value;

				// Find all USER_WIDTH_HEIGHT entries and set concept properties.
				en2 = ht.keys();
				while (en2.hasMoreElements())
				{
					key = (String)en2.nextElement();
					// The value compared is the decoded string stored by addExtraProperty; only
					// the exact text true sets the flag.
					if (key.equals("user.set.width.height"))
					{
						value = ht.get(key);
						if (value.equals("true"))
							ni.bUserSetWidthHeight = true;
						// The key is removed so the flag is not also stored as extra graphical
						// info.
						ht.remove(key);
					}
				}

				if (!ht.isEmpty())
					ni.htExtraGInfo = ht;
				continue;
			}
			
			// Linking phrase.
			if (_linkingPhrases.containsKey(id))
			{
				ni = (NodeInfo)_linkingPhrases.get(id);
				ht = (Hashtable)value;

				// Find all USER_WIDTH_HEIGHT entries and set linking phrase properties.
				en2 = ht.keys();
				while (en2.hasMoreElements())
				{
					key = (String)en2.nextElement();
					if (key.equals("user.set.width.height"))
					{
						value = ht.get(key);
						if (value.equals("true"))
							ni.bUserSetWidthHeight = true;
						ht.remove(key);
					}
				}

				if (!ht.isEmpty())
					ni.htExtraGInfo = ht;
				continue;
			}
			
			// Connection.
			if (_connections.containsKey(id))
			{
				// Connections and resource links keep their whole graphical list with no keys
				// extracted.
				ci = (ConnectionInfo)_connections.get(id);
				ci.htExtraGInfo = (Hashtable)value;
				continue;
			}
			
			// Resource.
			if (_resourceLinks.containsKey(id))
			{
				rli = (ResourceLinkInfo)_resourceLinks.get(id);
				rli.htExtraGInfo = (Hashtable)value;
				continue;
			}
			
		}
	}	
	
	/**
	 * Builds the graphical map from the parsed tables in dependency order. Concepts and linking
	 * phrases come first, then connections, which need both end nodes. Resource groups come next
	 * because they need their parent node, then parent links, once every node exists, and finally
	 * style sheet groups. Failures are printed, flagged in _bHadErrorParsingCXL and skipped, so a
	 * partly broken file still gives a map.
	 */
	@Override
	protected ConceptMap generateConceptMap()
	{
		// The _Default_, _LatestChanges_ and default named sheets come from setMapInfo. They are
		// null when the document had no map element.
		StyleSheet ss = (_mi.styleSheet == null) ? null : _mi.styleSheet.getStyleSheet();
		StyleSheet lcss = (_mi.latestChangesSS == null) ? null : _mi.latestChangesSS.getStyleSheet();
		StyleSheet dss = (_mi.defaultNamedStyleSheet == null) ? null : _mi.defaultNamedStyleSheet.getStyleSheet();
		ResourceInfo ri = null;
		try 
		{
			// A failure here leaves ri null and the map is still created. On success the MIME type
			// is set to the cmap type whatever res-meta's format said.
			ri = generateResourceInfo();
			ri.setResourceMIMETypeRef(CMapCreationHelper.CmapMIMEType);
		} 
		catch (InvalidParameterXcp e1) 
		{
			e1.printStackTrace();
		}
		GraphicalConceptMap gcmap = CMapCreationHelper.createCmap(ri, 
				null, _mi.header, _mi.footer, 
				_mi.width, _mi.height, ss, lcss, dss, 
				_mi.htExtraInfo, _mi.htExtraGInfo);

		// Becomes true once any concept or linking phrase has x or y at zero or above. With no
		// positions at all, the map is marked with HAS_ANY_POS_INFO false.
		boolean bHasGraphicalPosInfo = false;
		Enumeration en = null;
		Enumeration en2 = null;
		NodeInfo ni = null;
		NodeInfo niParent = null;
		ConnectionInfo ci = null;
		ResourceGroupInfo rgi = null;
		ResourceLinkInfo rli = null;
		GraphicalNode gn1 = null;
		GraphicalNode gn2 = null;
		Object[] objs = null;
		int i = 0;
		Vector localStyles = null;

		// Parents are linked only after all nodes exist, because a parent may come later in the
		// table's enumeration than its child.
		Vector _vNeedToSetParents = new Vector(11);
		
		// Add concepts.
		en = _concepts.elements();
		while (en.hasMoreElements())
		{
			// Hashtable enumeration order is not the document order, so nothing here may depend on
			// the order of nodes.
			ni = (NodeInfo)en.nextElement();
			localStyles = ni.localStyles;
			ss = (ni.styleSheet == null) ? null : ni.styleSheet.getStyleSheet();

			// Only keep the width and height the user set explicitly.
			if (!ni.bUserSetWidthHeight)
			{
				// -1 asks the creation helper for its default size. For example, an appearance
				// width of 120 without the user flag becomes -1.
				ni.width = -1;
				ni.height = -1;
			}
			
			// A stored minimum size replaces the width and height.
			if (ni.minWidth != -1 && ni.minHeight != -1)
			{
				// A stored minimum size wins even over a user-set size. For example, min-width 80
				// and min-height 40 give width 80 and height 40. Linking phrases have no such step
				// below.
				ni.width = ni.minWidth;
				ni.height = ni.minHeight;
			}
			
			// Either coordinate is enough; x 10 with y -1 still counts as position info.
			if ((ni.x >= 0) || (ni.y >= 0))
				bHasGraphicalPosInfo = true;
			
			ni.gn = CMapCreationHelper.addConcept(gcmap, 
				ni.id, null, ni.label, 
				null, ni.shortComment, 
				ni.longComment, null, ni.uri, 
				ni.editLocked, ni.groupType, ni.groupOrder, ni.groupConnected, 
				localStyles, ss, 
				ni.x, ni.y, ni.width, ni.height, null, 
				ni.bExpanded, ni.htExtraInfo, ni.htExtraGInfo);
			// A null result is logged and flagged, and the concept is skipped. Connections and
			// groups that name it then fail their lookups below.
			if (ni.gn == null)
			{
				System.out.println("*** CXLImporter:GeneratingMap: Error adding Concept: id = " + ni.id);
				_bHadErrorParsingCXL = true;
			}
			else
			{
				if (ni.parent_id != null)
					_vNeedToSetParents.add(ni);
				// The weight and its changeable flag come from the state attributes and are stored
				// as plain values on the node under these keys.
				if (ni.weight != null)
					ni.gn.getNodeRef().put("_weight", ni.weight);
				if (ni.weightIsChangeable != null)
					ni.gn.getNodeRef().put("_weightIsChangable", ni.weightIsChangeable);
			}
		}
				
		// Add linking phrases.
		en = _linkingPhrases.elements();
		while (en.hasMoreElements())
		{
			ni = (NodeInfo)en.nextElement();
			localStyles = ni.localStyles;
			ss = (ni.styleSheet == null) ? null : ni.styleSheet.getStyleSheet();
			
			// Only keep the width and height the user set explicitly.
			if (!ni.bUserSetWidthHeight)
			{
				// Same size rule as for concepts, but without the minimum size override.
				ni.width = -1;
				ni.height = -1;
			}
			
			if ((ni.x >= 0) || (ni.y >= 0))
				bHasGraphicalPosInfo = true;

			ni.gn = CMapCreationHelper.addLinkingPhrase(gcmap, 
				ni.id, null, ni.label, 
				null, ni.shortComment, 
				ni.longComment, null, ni.uri, 
				ni.editLocked, ni.groupType, ni.groupOrder, ni.groupConnected, 
				localStyles, ss, 
				ni.x, ni.y, ni.width, ni.height, null, 
				ni.bExpanded, ni.htExtraInfo, ni.htExtraGInfo);
			if (ni.gn == null)
			{
				System.out.println("*** CXLImporter:GeneratingMap: Error adding LinkingPhrase: id = " + ni.id);
				_bHadErrorParsingCXL = true;
			}
			else
			{
				if (ni.parent_id != null)
					_vNeedToSetParents.add(ni);
				if (ni.weight != null)
					ni.gn.getNodeRef().put("_weight", ni.weight);
				if (ni.weightIsChangeable != null)
					ni.gn.getNodeRef().put("_weightIsChangable", ni.weightIsChangeable);
				// Rules from if-rule elements exist only on linking phrases, as the strings built
				// by addIfRule.
				if (ni.vRules != null)
					ni.gn.getNodeRef().put("_rulesVector", ni.vRules);
			}
		}
				
		// Add connections.
		en = _connections.elements();
		while (en.hasMoreElements())
		{
			// Reset for each connection so a node from the previous pass cannot stand in for a
			// missing one.
			gn2 = null;
			gn1 = null;
			ci = (ConnectionInfo)en.nextElement();
			// See if the from node is a concept or a linking phrase.
			ni = (NodeInfo)_concepts.get(ci.firstNode_id);
			// An end may be a concept or a linking phrase. The concept table is searched first, so
			// an id present in both resolves to the concept.
			if (ni == null)
				ni = (NodeInfo)_linkingPhrases.get(ci.firstNode_id);
			if (ni != null)
				gn1 = ni.gn;
			// See if the to node is a concept or a linking phrase.
			ni = (NodeInfo)_concepts.get(ci.secondNode_id);
			if (ni == null)
				ni = (NodeInfo)_linkingPhrases.get(ci.secondNode_id);
			if (ni != null)
				gn2 = ni.gn;
			// A connection is built only when both end nodes exist as graphical nodes.
			if (gn1 != null && gn2 != null)
			{
				// This is the per-connection sheet from addConnectionAppearance, parented to the
				// sheet the appearance named.
				ss = (ci.styleSheet == null) ? null : ci.styleSheet.getStyleSheet();
				ci.gCon = CMapCreationHelper.addConnection(
					ci.id, null, 
					gn1, ci.firstConnPt , 
					gn2, ci.secondConnPt, ss, 
					ci.bBidirectional, ci.vCtrlPts, ci.htExtraInfo, ci.htExtraGInfo);
				// A connection from a node to itself is skipped silently.
				if (ci.gCon == null && gn1 != gn2)
				{
					// Only a null result between two different nodes counts as an error.
					System.out.println("*** CXLImporter:GeneratingMap: Error adding Connection: id = " + ci.id);
					_bHadErrorParsingCXL = true;
				}
			}
			else
			{
				// Each missing end is reported separately, then the connection is flagged once.
				if (gn1 == null)
					System.out.println("*** CXLImporter:GeneratingMap: Error adding Connection: can't find from = " + ci.firstNode_id);
				if (gn2 == null)
					System.out.println("*** CXLImporter:GeneratingMap: Error adding Connection: can't find to = " + ci.secondNode_id);
				_bHadErrorParsingCXL = true;
			}
		}
		
		// Add resource groups and resource links.
		en = _resourceGroups.elements();
		while (en.hasMoreElements())
		{
			gn1 = null;
			rgi = (ResourceGroupInfo)en.nextElement();
			// The group cannot be placed without a parent, so it is logged and skipped.
			if (rgi.parent_id == null)
			{
				System.out.println("*** CXLImporter:GeneratingMap: Error adding ResGrp: no parent = " + rgi.iconName);
				_bHadErrorParsingCXL = true;
				continue; // Log the problem and continue parsing the file.
			}
			// See if the parent node is a concept or a linking phrase.
			ni = (NodeInfo)_concepts.get(rgi.parent_id);
			if (ni == null)
				ni = (NodeInfo)_linkingPhrases.get(rgi.parent_id);
			if (ni != null)
				gn1 = ni.gn;
			// Also covers a parent that exists but whose graphical node failed to be created.
			if (gn1 == null)
			{
				System.out.println("*** CXLImporter:GeneratingMap: Error adding ResGrp: can't find parent = " + rgi.parent_id);
				_bHadErrorParsingCXL = true;
				continue;
			}
			// getResourceGroupType maps a shortcut group type to the plain string shortcut. Such a
			// group sets the node's shortcut instead of adding a resource group.
			if (rgi.iconName != null && rgi.iconName.trim().toLowerCase().equals("shortcut"))
			{
				// addResourceGroup never creates a group without links, so firstElement finds an
				// element. Only the first link is used.
				ni.shortcut = (ResourceLinkInfo)rgi.vResourceLinkInfos.firstElement();
				if(ni.shortcut ==  null)
				{
					System.out.println("*** CXLImporter:GeneratingMap: Error setting Shortcut: can't find resLink = " + ni.shortcut);
					_bHadErrorParsingCXL = true;
				}
				else
				{
					CMapCreationHelper.setNodeShortCut(
							ni.gn, 
							ni.shortcut.id, ni.shortcut.rr, ni.shortcut.label, 
							ni.shortcut.description, ni.shortcut.cachedName, ni.shortcut.mimeType, ni.shortcut.focus, 
							ni.shortcut.htExtraInfo);
				}
			}
			else
			{
				// Other group types become resource groups under the parent node, typed by the rg:
				// name chosen in getResourceGroupType.
				rgi.grg = CMapCreationHelper.addResourceGroup(gn1, 
					rgi.id, null, rgi.iconName, null, 
					null, rgi.htExtraInfo, rgi.htExtraGInfo,false);
				if(rgi.grg == null)
				{
					System.out.println("*** CXLImporter:GeneratingMap: Error adding ResGrp: id = " + rgi.iconName + ":" + rgi.parent_id);
					_bHadErrorParsingCXL = true;
				}
				else
				{
					// Only links queued in a group vector are added here. A link known only
					// through a resource appearance stays in _resourceLinks and is never placed.
					en2 = rgi.vResourceLinkInfos.elements();
					while (en2.hasMoreElements())
					{
						rli = (ResourceLinkInfo)en2.nextElement();
						// Each link gets the sheet built by addResourceLinkAppearance when one
						// exists.
						ss = (rli.styleSheet == null) ? null : rli.styleSheet.getStyleSheet();
						rli.grl = CMapCreationHelper.addResourceLink(rgi.grg, 
							rli.id, null, rli.rr, rli.label, 
							rli.description, rli.cachedName, 
							rli.resourceURL, rli.mimeType, rli.focus, ss, rli.htExtraInfo, rli.htExtraGInfo,false);
						if (rli.grl == null)
						{
							System.out.println("*** CXLImporter:GeneratingMap: Error adding ResLink: id = " + rli.id);
							_bHadErrorParsingCXL = true;
						}
					}
				}
			}
		}
		
		// Now set the parent pointers in all the concepts and linking phrases that have parents.
		if (!_vNeedToSetParents.isEmpty())
		{
			// Copied to an array before the loop; nodes whose parent lookup fails are logged and
			// skipped.
			objs = _vNeedToSetParents.toArray();
			for (i=0; i<objs.length; i++)
			{
				ni = (NodeInfo)objs[i];
				// A parent may be a concept or a linking phrase, with the concept table searched
				// first.
				niParent = (NodeInfo)_concepts.get(ni.parent_id);
				if (niParent == null)
					niParent = (NodeInfo)_linkingPhrases.get(ni.parent_id);
				if (ni.gn == null || niParent == null || niParent.gn == null)
				{
					if (ni.gn == null)
						System.out.println("*** CXLImporter:GeneratingMap: Error setting Parent: No GraphicalRep = " + ni.id);
					if (niParent == null)
						System.out.println("*** CXLImporter:GeneratingMap: Error setting Parent: can't find parent = " + ni.parent_id);
					else if (niParent.gn == null)
						System.out.println("*** CXLImporter:GeneratingMap: Error setting Parent: No parent GraphicalRep = " + niParent.id);
					_bHadErrorParsingCXL = true;
					continue; // Log the problem and continue parsing the file.
				}
				// Runs only when both nodes have graphical objects.
				CMapCreationHelper.setNodeParent(ni.gn, niParent.gn);
			}
		}
		
		// Add style sheet groups.
		if(!_vStyleSheetGroups.isEmpty())
		{
			// Groups were registered by fixUpReferences; getStyleSheetGroup returns the group it
			// cached then.
			objs = _vStyleSheetGroups.toArray();
			StyleSheetGroupInfo ssgi = null;
			StyleSheetGroup ssg = null;
			for (i=0; i<objs.length; i++)
			{
				ssgi = (StyleSheetGroupInfo)objs[i];
				ssg = ssgi.getStyleSheetGroup();
				if (ssg != null)
				{
					try
					{
						// A DuplicateElementXcp is ignored, and the loop goes on with the next
						// group.
						gcmap.addStyleSheetGroup(ssg);
					}
					catch (DuplicateElementXcp xcp) {}
				}
			}
		}
		
		// The result is also kept in the inherited _cmap field.
		_cmap = gcmap.getConceptMapRef();
		if (!bHasGraphicalPosInfo)
			_cmap.putTrans("HAS_ANY_POS_INFO", Boolean.FALSE);		
		return _cmap;
	}

	//
	// Callback methods to support methods used by Digester.
	//
	
	//
	// RES-META callback methods.
	//
	
	@Override
	public void setResTitle(String title)
	{
		// Called with the body text of res-meta title.
		_meta.title = title;
	}
	
	@Override
	public void setResDescription(String description)
	{
		// Called with the body text of res-meta description.
		_meta.description = description;
	}
		
	@Override
	public void setResOwner(String name, String email, String org)
	{
		// The three values come from the FN, EMAIL and ORG/Orgname children of rightsHolder; a
		// missing child passes null.
		_meta.owner_name = name;
		_meta.owner_email = email;
		_meta.owner_org = org;
	}
	
	@Override
	public void setResCreator(String name, String email, String org)
	{
		// Filled from the creator element's FN, EMAIL and ORG/Orgname children.
		_meta.creator_name = name;
		_meta.creator_email = email;
		_meta.creator_org = org;
	}	
	
	@Override
	public void setResAuthor(String name, String email, String org)
	{
		// Filled from the contributor element; the values are stored as the author.
		_meta.author_name = name;
		_meta.author_email = email;
		_meta.author_org = org;
	}
	
	@Override
	public void setResDateCreated(String dateCreated)
	{
		// parseISO8601Date never returns null; an unreadable value gives the current date.
		_meta.dateCreated = new ExtDate(parseISO8601Date(dateCreated));
	}
	
	@Override
	public void setResDateModified(String dateModified)
	{
		// Same parsing and fallback as the creation date.
		_meta.dateModified = new ExtDate(parseISO8601Date(dateModified));
	}
	
	@Override
	public void setResLanguage(String language)
	{
		// An empty or missing value leaves the language and country unchanged.
		if(language == null || language.length() <= 0)
			return;
		// "en-US" gives language en and country US, and "en" sets only the language. Only the
		// first two parts are used, so "zh-Hant-TW" gives zh and Hant.
		String[] args = language.split("-");
		_meta.language = args[0];
		if(args.length > 1)
			_meta.country = args[1];
	}
	
	@Override
	public void setResMimeType(String mimetype)
	{
		// Stored as given; the map built by generateConceptMap uses the cmap type instead.
		_meta.mimetype = mimetype;
	}
	
	@Override
	public void setResOtherTypeInfo(String otherTypeInfo)
	{
		_meta.otherTypeInfo = otherTypeInfo;
	}
	
	@Override
	public void setSource(String source)
	{
		// The value must have exactly four colon-separated parts, and the first is ignored. For
		// example "x:s1:f1:r1" sets sid s1, pid f1 and rid r1.
		if(source == null)
			return;
		String[] args = source.split(":");
		// Any other count of parts, such as three or five, leaves all three ids unchanged.
		if(args.length != 4)
			return;
		// ?SID?, ?FID? and ?RID? are placeholders; any part equal to one of them, in any case,
		// leaves that id unchanged.
		if(!args[1].equalsIgnoreCase("?SID?"))
			_meta.sid = new ObjectId(args[1]);
		if(!args[2].equalsIgnoreCase("?FID?"))
			_meta.pid = new ObjectId(args[2]);
		// rid is the id under which fixUpReferences finds the map's own extra properties.
		if(!args[3].equalsIgnoreCase("?RID?"))
			_meta.rid = new ObjectId(args[3]);
	}
	
	@Override
	public void setResReferenceURI(String uri)
	{
		_meta.refURI = uri;
	}
	
	@Override
	public void setResLocationURL(String url)
	{
		_meta.locURL = url;
	}
	
	@Override
	public void setResSize(String sizeStr)
	{
		// Kept as text; nothing here checks that it is a number.
		_meta.sizeBytesStr = sizeStr;
	}
	
	@Override
	public void setResKeywords(String keywords)
	{
		// Split on commas without trimming, so "a, b" gives "a" and " b". An empty subject gives
		// an empty vector.
		StringTokenizer tok = new StringTokenizer(keywords, ",");
		_meta.keywords = new Vector(tok.countTokens());
		while (tok.hasMoreTokens())
			_meta.keywords.add(tok.nextToken());
	}
	
	@Override
	public void setResMapInfo(String width, String height)
	{
		// Used only by the metadata digester. An unparsable width or height leaves the previous
		// value, which starts at -1.
		try
		{
			// If they are base64 encoded. Decode them before adding. Otherwise just add them.
			if (width != null)
				_meta.width = Integer.parseInt(XMLHelper.b64decodeIfNeeded(width));
		}
		catch (NumberFormatException e) {}
		try
		{
			if (height != null)
				_meta.height = Integer.parseInt(XMLHelper.b64decodeIfNeeded(height));
		}
		catch (NumberFormatException e) {}
	}
	
	// Map Info.
	@Override
	public void setMapInfo(String rootId, String header, String footer, String width, String height, String defaultStylesheetId)
	{
		// Digester calls this at the end of the map element, after every style-sheet element
		// inside it was handled, so the lookups below find sheets already filled.
		if (rootId != null)
			_mi.rootConcept_id = new ObjectId(rootId);
		
		// If they are base64 encoded. Decode them before adding. Otherwise just add them.
		_mi.header = XMLHelper.b64decodeIfNeeded(header);
		_mi.footer = XMLHelper.b64decodeIfNeeded(footer);
		// Unlike setResMapInfo, an unparsable width or height resets the value to -1.
		try
		{
			if (width != null)
				_mi.width = Integer.parseInt(XMLHelper.b64decodeIfNeeded(width));
		}
		catch (NumberFormatException xcp)
		{
			_mi.width = -1;
		}
		try
		{
			if (height != null)
				_mi.height = Integer.parseInt(XMLHelper.b64decodeIfNeeded(height));
		}
		catch (NumberFormatException xcp)
		{
			_mi.height = -1;
		}
		// Null when the map names no default style sheet; getStyleSheetInfo returns null for a
		// null id.
		_mi.defaultNamedStyleSheet = getStyleSheetInfo(defaultStylesheetId);
		// The _Default_ and _LatestChanges_ sheets are created empty when the document did not
		// define them, so both always exist once a map element is seen.
		_mi.styleSheet = getStyleSheetInfo("_Default_");
		_mi.latestChangesSS = getStyleSheetInfo("_LatestChanges_");
	}
	
	// Concepts.
	@Override
	public void addConcept(String id, String parentId, String label, String shortComment, String longComment, 
						   String uri, String editLocked, String weight, String weightIsChangeable,
						   String groupType, String groupOrder, String groupConnected)
	{
		// The order of arguments differs: addNode takes label before parentId. The weight values
		// come from the state and state-is-changeable attributes.
		addNode(id, label, parentId, shortComment, longComment, uri, editLocked, _concepts, weight, weightIsChangeable,
				groupType, groupOrder, groupConnected);
	}
	
	@Override
	public void addLinkingPhrase(String id, String parentId, String label, String shortComment, String longComment, 
									String uri, String editLocked, String weight, String weightIsChangeable,
									String groupType, String groupOrder, String groupConnected)
	{
		// Same as addConcept but stores into the linking phrase table. Rules collected from the
		// phrase's if-rule children are attached in addNode.
		addNode(id, label, parentId, shortComment, longComment, uri, editLocked, _linkingPhrases, weight, weightIsChangeable,
				groupType, groupOrder, groupConnected);
	}
	
	// if rule inside a linking phrase
	@Override
	public void addIfRule(String conditionCheck, String conditionValue, String resultTrue, String resultFalse,
			String reverseNodes)
	{
		// A rule needs its condition, its value and its true result; otherwise it is dropped.
		if (conditionCheck == null || conditionValue == null || resultTrue == null)
			return;
		// Missing optional parts are written as NULL. For example check x, value 1 and true result
		// A give "IfRule:x:1:A:NULL:NULL".
		String rule = "IfRule:" + conditionCheck + ":" + conditionValue 
				+ ":" + resultTrue
				+ ":" + (resultFalse == null ? "NULL" : resultFalse)
				+ ":" + (reverseNodes == null ? "NULL" : reverseNodes);
		// Queued until the enclosing linking phrase's callback, which fires after its children,
		// claims the vector in addNode.
		_vRules.addElement( rule );
	}
	
	// Connections.
	@Override
	public void addConnection(String id, String parentId, String fromId, String toId, String isBidirectional)
	{
		// A connection without both ends cannot be placed, so it is dropped.
		if (fromId == null || toId == null)
			return;
		
		ObjectId cid = null;
		
		// Without an id a fresh ObjectId is made, so no appearance element can match this
		// connection.
		if (id == null)
			cid = new ObjectId();
		else
			cid = new ObjectId(id);		
		
		// An appearance may have created the entry first, depending on list order; the entry is
		// reused so its style and points are kept.
		ConnectionInfo ci = (ConnectionInfo)_connections.get(cid);
		if (ci == null)
		{
			ci = new ConnectionInfo();
			ci.id = cid;
			_connections.put(cid, ci);
		}
		// Ends are replaced on each call, so a repeated id keeps the last from and to.
		ci.firstNode_id = new ObjectId(fromId);
		ci.secondNode_id = new ObjectId(toId);
		// Only true, in any case, makes it bidirectional; a missing attribute leaves the current
		// value.
		if (isBidirectional != null)
			ci.bBidirectional = XMLHelper.b64decodeIfNeeded(isBidirectional).equalsIgnoreCase("true");
	}
	
	// Resources and Resource Groups.
	@Override
	public void addResourceGroup(String parentId, String groupType)
	{
		// The resource elements inside this group were handled first and queued in
		// _vResourceLinks. No group is created when parentId is null or nothing was queued.
		if (parentId == null || _vResourceLinks.isEmpty())
			return;

		ResourceGroupInfo rgi = new ResourceGroupInfo();
		rgi.parent_id = new ObjectId(parentId);
		// The group type is mapped to an rg: name or to shortcut, which generateConceptMap handles
		// apart.
		rgi.iconName = getResourceGroupType(XMLHelper.b64decodeIfNeeded(groupType));
		// The group takes the queued vector itself, and a new one is started so links of the next
		// group are not mixed in.
		rgi.vResourceLinkInfos = _vResourceLinks;
		_vResourceLinks = new Vector(5); // reset for next resource group.
		_resourceGroups.add(rgi);
	}
	
	@Override
	public String getResourceGroupType(String groupType)
	{
		// Input is trimmed and lowercased, so " Image " gives rg:image. A null or unknown type
		// gives rg:text/html, the same as text-and-image.
		String retVal = "rg:text/html"; // Default the type.
		
		if (groupType == null)
			return retVal;
		
		groupType = groupType.trim().toLowerCase();
		
		if (groupType.equals("unknown"))
			retVal = "rg:x-unknown/x-unknown";
		else if (groupType.equals("image"))
			retVal = "rg:image";
		else if (groupType.equals("soup"))
			retVal = "rg:x-soup/x-storable";
		else if (groupType.equals("html"))
			retVal = "rg:x-compositehtml/x-storable";
		else if (groupType.equals("cmap"))
			retVal = "rg:x-cmap/x-storable";
		else if (groupType.equals("text"))
			retVal = "rg:text/plain";
		else if (groupType.equals("text-and-image"))
			retVal = "rg:text/html";
		else if (groupType.equals("audio"))
			retVal = "rg:audio";
		else if (groupType.equals("video"))
			retVal = "rg:video";
		else if (groupType.equals("executable"))
			retVal = "rg:x-exec";
		else if (groupType.equals("discussion-thread"))
			retVal = "rg:x-cdt/x-mbx";
		else if (groupType.equals("organizer"))
			retVal = "rg:x-org/x-storable";
		else if (groupType.equals("email"))
			retVal = "rg:x-orgemail/x-storable";
		else if (groupType.equals("shortcut"))
			retVal = "shortcut";
		else if (groupType.equals("webaddress"))
			retVal = "rg:text/x-url";

		return retVal;
	}
	
	@Override
	public void addResourceLink(String id, String label, String description, 
			String resourceName, String resourceMIMEType, 
			String resourceServerId, String resourceFolderId, String resourceId, 
			String resourceURL, String focusEntityId)
	{
		// A link needs either all three of server, folder and resource id, or a URL; otherwise it
		// is dropped.
		if (((resourceServerId == null) || (resourceFolderId == null) || (resourceId == null)) && 
			((resourceURL == null))) // Need to have either the IWRs or the URL.
			return;
		
		ObjectId rlid = null;
		
		// Without an id a fresh ObjectId is used, so no resource appearance can match the link.
		if (id == null)
			rlid = new ObjectId();
		else
			rlid = new ObjectId(id);
		
		// An existing entry is updated in place. It may have come from an earlier resource element
		// or from a resource appearance.
		ResourceLinkInfo rli = (ResourceLinkInfo)_resourceLinks.get(rlid);
		if (rli == null)
		{
			rli = new ResourceLinkInfo();
			rli.id = rlid;
			_resourceLinks.put(rlid, rli);
			// Only a link first seen here is queued for the enclosing group. An entry created
			// earlier, for instance by an appearance, is updated without being queued.
			_vResourceLinks.add(rli);
		}
		
		// Text fields are decoded when base64 encoded; the three server, folder and resource ids
		// are used as given.
		rli.label = XMLHelper.b64decodeIfNeeded(label);
		rli.description = XMLHelper.b64decodeIfNeeded(description);
		rli.cachedName = XMLHelper.b64decodeIfNeeded(resourceName);
		if (resourceMIMEType != null)
		{
			try
			{
				// An invalid MIME type is ignored and leaves the previous value.
				rli.mimeType = new MIMEType(XMLHelper.b64decodeIfNeeded(resourceMIMEType));
			}
			catch (InvalidParameterXcp xcp) {}
		}
		
		String refString = "";
		// For ids S, F and R the reference string is "serverId=S;projectId=F;resourceId=R;".
		if (resourceServerId != null && resourceFolderId != null && resourceId != null)
		{
			refString += "serverId=" + resourceServerId + ";";
			refString += "projectId=" + resourceFolderId + ";";
			refString += "resourceId=" + resourceId + ";";
		}
		if (resourceURL != null)
			rli.resourceURL = XMLHelper.b64decodeIfNeeded(resourceURL);
		// A URL-only link keeps whatever rr it had; an invalid reference string is ignored.
		if (refString.length() > 0)
		{
			try
			{
				rli.rr = new ResourceReference(refString);
			}
			catch (InvalidParameterXcp xcp) {}
		}
		
		// Id of the entity the link focuses on, when the attribute is present.
		if (focusEntityId != null)
			rli.focus = new ObjectId(focusEntityId);
	}
	
	// Concept Appearances.
	@Override
	public void addConceptAppearance(String id, String x, String y, String width, String height, String minWidth, String minHeight, String maxWidth, String expanded, 
		String drawOrder, String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight,
		String textMargin, String textAlignment, String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout,
		String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC, String shadowColor, String stylesheetId,
		String groupChildSpace, String groupParentSpace)
	{
		// Appearance data goes into the concept table. The entry is created if the concept element
		// has not been seen yet.
		addNodeAppearance(id, x, y, width, height, minWidth, minHeight, maxWidth, expanded, drawOrder, fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight,
				textMargin, textAlignment, backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout, borderColor, borderStyle, borderThickness, 
				borderShape, borderShapeRRARC, shadowColor, stylesheetId, groupChildSpace, groupParentSpace, _concepts);
	}
	
	// Linking Phrase Appearances.
	@Override
	public void addLinkingPhraseAppearance(String id, String x, String y, String width, String height, String minWidth, String minHeight, String maxWidth, String expanded, 
		String drawOrder, String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight,
		String textMargin, String textAlignment, String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout,
		String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC, String shadowColor, String stylesheetId,
		String groupChildSpace, String groupParentSpace)
	{
		// Same as addConceptAppearance but for the linking phrase table, which also selects the
		// linking phrase style prefix.
		addNodeAppearance(id, x, y, width, height, minWidth, minHeight, maxWidth, expanded, drawOrder, fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight,
				textMargin, textAlignment, backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout, borderColor, borderStyle, borderThickness, 
				borderShape, borderShapeRRARC, shadowColor, stylesheetId, groupChildSpace, groupParentSpace, _linkingPhrases);
	}
	
	// Localized Style.
	@Override
	@SuppressWarnings("deprecation")
	public void addLocalizedStyle(String begin, String end, String fontName, String fontSize, String fontStyle, String fontColor)
	{
		// Each style attribute becomes its own LocalStyleInfo over the begin/end range.

		LocalStyleInfo lsi = null;
		// -99 marks a bound that is missing or not an integer, since it is what the styles get in
		// that case.
		int startIndex = -99;
		int endIndex = -99;
		
		if (begin != null)
		{
			try
			{
				// Begin 0 and end 5 give every entry made by this call the range 0 to 5.
				startIndex = Integer.parseInt(XMLHelper.b64decodeIfNeeded(begin));
			}
			catch (NumberFormatException e) {}
		}
		if (end != null) 
		{
			try
			{
				endIndex = Integer.parseInt(XMLHelper.b64decodeIfNeeded(end));
			}
			catch (NumberFormatException e) {}
		}
		
		// Entries are queued in _vLocalStyles. The enclosing appearance's callback, which Digester
		// fires after this child's, moves them to the node.
		if (fontName != null)
		{
			lsi = new LocalStyleInfo();
			lsi._startIndex = startIndex;
			lsi._endIndex = endIndex;
			lsi._attrib = TextAttribute.FAMILY;
			lsi._value = XMLHelper.b64decodeIfNeeded(fontName);
			_vLocalStyles.add(lsi);
		}
		if (fontSize != null)
		{
			try
			{
				// An unparsable size is skipped with no entry.
				Float fSize = Float.valueOf(XMLHelper.b64decodeIfNeeded(fontSize));
				lsi = new LocalStyleInfo();
				lsi._startIndex = startIndex;
				lsi._endIndex = endIndex;
				lsi._attrib = TextAttribute.SIZE;
				lsi._value = fSize;
				_vLocalStyles.add(lsi);
			}
			catch (NumberFormatException e) {}
			
		}
		if (fontColor != null)
		{
			lsi = new LocalStyleInfo();
			lsi._startIndex = startIndex;
			lsi._endIndex = endIndex;
			lsi._attrib = TextAttribute.FOREGROUND;
			lsi._value = getRGBAColor(XMLHelper.b64decodeIfNeeded(fontColor));
			_vLocalStyles.add(lsi);
		}
		// plain resets weight, posture, underline and superscript with four entries. Any other
		// value is read as a "|" separated list of named styles.
		if (fontStyle != null)
		{
			fontStyle = XMLHelper.b64decodeIfNeeded(fontStyle);
			if (fontStyle.trim().toLowerCase().equals("plain"))
			{
				lsi = new LocalStyleInfo();
				lsi._startIndex = startIndex;
				lsi._endIndex = endIndex;
				lsi._attrib = TextAttribute.WEIGHT;
				lsi._value = TextAttribute.WEIGHT_REGULAR;
				_vLocalStyles.add(lsi);

				lsi = new LocalStyleInfo();
				lsi._startIndex = startIndex;
				lsi._endIndex = endIndex;
				lsi._attrib = TextAttribute.POSTURE;
				lsi._value = TextAttribute.POSTURE_REGULAR;
				_vLocalStyles.add(lsi);

				lsi = new LocalStyleInfo();
				lsi._startIndex = startIndex;
				lsi._endIndex = endIndex;
				lsi._attrib = TextAttribute.UNDERLINE;
				lsi._value = GraphicalNode.UNDERLINE_OFF;
				_vLocalStyles.add(lsi);

				lsi = new LocalStyleInfo();
				lsi._startIndex = startIndex;
				lsi._endIndex = endIndex;
				lsi._attrib = TextAttribute.SUPERSCRIPT;
				lsi._value = GraphicalNode.SUPERSCRIPT_OFF;
				_vLocalStyles.add(lsi);
			}
			else
			{
				// Split into tokens that we can search through for the styles.
				String[] styles = fontStyle.split("\\|");
				String style = "";
				for (int i=0; i<styles.length; i++)
				{
					// For example "bold|italic" adds a WEIGHT_BOLD entry and a POSTURE_OBLIQUE
					// entry over the same range.
					style = styles[i].trim().toLowerCase();
					lsi = new LocalStyleInfo();
					lsi._startIndex = startIndex;
					lsi._endIndex = endIndex;
					if (style.equals("bold"))
					{
						lsi._attrib = TextAttribute.WEIGHT;
						lsi._value = TextAttribute.WEIGHT_BOLD;
					}
					else if (style.equals("not-bold"))
					{
						lsi._attrib = TextAttribute.WEIGHT;
						lsi._value = TextAttribute.WEIGHT_REGULAR;
					}
					else if (style.equals("italic"))
					{
						lsi._attrib = TextAttribute.POSTURE;
						lsi._value = TextAttribute.POSTURE_OBLIQUE;
					}
					else if (style.equals("not-italic"))
					{
						lsi._attrib = TextAttribute.POSTURE;
						lsi._value = TextAttribute.POSTURE_REGULAR;
					}
					else if (style.startsWith("underline"))
					{
						// The underline, superscript, subscript and not- forms are matched by
						// prefix, so a name with extra text after it still counts.
						lsi._attrib = TextAttribute.UNDERLINE;
						lsi._value = TextAttribute.UNDERLINE_LOW_ONE_PIXEL;
					}
					else if (style.startsWith("not-underline"))
					{
						lsi._attrib = TextAttribute.UNDERLINE;
						lsi._value = GraphicalNode.UNDERLINE_OFF;
					}
					else if (style.startsWith("superscript"))
					{
						lsi._attrib = TextAttribute.SUPERSCRIPT;
						lsi._value = TextAttribute.SUPERSCRIPT_SUPER;
					}
					else if (style.startsWith("subscript"))
					{
						lsi._attrib = TextAttribute.SUPERSCRIPT;
						lsi._value = TextAttribute.SUPERSCRIPT_SUB;
					}
					else if (style.startsWith("not-supersubscript"))
					{
						lsi._attrib = TextAttribute.SUPERSCRIPT;
						lsi._value = GraphicalNode.SUPERSCRIPT_OFF;
					}
					else continue;
					// Unknown names hit the continue above and add nothing.
					_vLocalStyles.add(lsi);
				}
			}
		}
	}
	
	// Connection Appearances.
	@Override
	public void addConnectionAppearance(String id, String fromPos, String toPos, String drawOrder,
		String color, String style, String thickness, String type, String arrowhead, String stylesheetId)
	{
		// The appearance is matched to its connection by id, so one without an id is dropped.
		if (id == null)
			return;
		
		ObjectId cid = new ObjectId(id);		
		
		// Created when the appearance comes before its connection element; addConnection later
		// fills in the ends.
		ConnectionInfo ci = (ConnectionInfo)_connections.get(cid);
		if (ci == null)
		{
			ci = new ConnectionInfo();
			ci.id = cid;
			_connections.put(cid, ci);
		}
		
		// A missing from-pos or to-pos keeps -1; text that names no side gives 0 from
		// getAlignment.
		if (fromPos != null)
			ci.firstConnPt = getAlignment(XMLHelper.b64decodeIfNeeded(fromPos));
		if (toPos != null)
			ci.secondConnPt = getAlignment(XMLHelper.b64decodeIfNeeded(toPos));
		
		// Each appearance gets its own sheet with a fresh id. Registering it in _styleSheets makes
		// fixUpReferences build it and resolve its parent. The draw-order value is not stored.
		ci.styleSheet = getConnectionStyleSheet(color, style, thickness, type, arrowhead);
		ci.styleSheet.id = new ObjectId();
		_styleSheets.put(ci.styleSheet.id, ci.styleSheet);
		// A missing stylesheet-id makes _Default_ the parent.
		if (stylesheetId == null)
			stylesheetId = "_Default_"; 
		ci.styleSheet.parent_ss_id = new ObjectId(stylesheetId);
		// Control-point children fire before this callback, so their points are already queued;
		// the vector is claimed and replaced.
		if (!_vConnectionCtrlPts.isEmpty())
		{
			ci.vCtrlPts = _vConnectionCtrlPts;
			_vConnectionCtrlPts = new Vector(2); // reset for next connection
		}
	}
	
	/**
	 * A side is named or numbered clockwise from the top: top 1, top-right 2, right 3,
	 * bottom-right 4, bottom 5, bottom-left 6, left 7, top-left 8. Case and surrounding spaces are
	 * ignored, so " Top-Left " gives 8, and any other text gives 0. The text must not be null;
	 * both callers check.
	 */
	public static int getAlignment(String text)
	{
		int align = 0;
		String sTmp = text.trim().toLowerCase();
		if (sTmp.equals("top") || sTmp.equals("1"))
			align = 1;
		else if (sTmp.equals("top-right") || sTmp.equals("2"))
			align = 2;
		else if (sTmp.equals("right") || sTmp.equals("3"))
			align = 3;
		else if (sTmp.equals("bottom-right") || sTmp.equals("4"))
			align = 4;
		else if (sTmp.equals("bottom") || sTmp.equals("5"))
			align = 5;
		else if (sTmp.equals("bottom-left") || sTmp.equals("6"))
			align = 6;
		else if (sTmp.equals("left") || sTmp.equals("7"))
			align = 7;
		else if (sTmp.equals("top-left") || sTmp.equals("8"))
			align = 8;
		return align;
	}
	
	@Override
	public void addConnectionPoint(String x, String y)
	{
		// A point needs both coordinates.
		if (x == null || y == null)
			return;
		// A coordinate that is not an integer drops the whole point. The point is queued for the
		// enclosing connection appearance.
		try
		{
			int ix = Integer.parseInt(XMLHelper.b64decodeIfNeeded(x));
			int iy = Integer.parseInt(XMLHelper.b64decodeIfNeeded(y));
			_vConnectionCtrlPts.add(new ExtPoint(ix,iy));
		}
		catch (NumberFormatException e) {}
	}
	
	@Override
	public void addResourceLinkAppearance(String id, String fontName, String fontSize, 
		String fontStyle, String fontColor, String backgroundColor, String stylesheetId)
	{
		// Matched to its resource by id, so an appearance without one is dropped.
		if (id == null)
			return;
		
		ObjectId rlid = new ObjectId(id);		
		
		// An entry created here is not queued for any group, so it is placed only if a resource
		// element later registers the same id through addResourceLink.
		ResourceLinkInfo rli = (ResourceLinkInfo)_resourceLinks.get(rlid);
		if (rli == null)
		{
			rli = new ResourceLinkInfo();
			rli.id = rlid;
			_resourceLinks.put(rlid, rli);
		}
		
		// Own sheet with a fresh id, registered so fixUpReferences builds it. Its parent is
		// stylesheet-id, or _Default_ when missing.
		rli.styleSheet = getResourceLinkStyleSheet(
				fontName, fontSize, fontStyle, fontColor, backgroundColor);
		rli.styleSheet.id = new ObjectId();
		_styleSheets.put(rli.styleSheet.id, rli.styleSheet);
		if (stylesheetId == null)
			stylesheetId = "_Default_"; 
		rli.styleSheet.parent_ss_id = new ObjectId(stylesheetId);
	}
	
	@Override
	public void addStyleSheet(String id, String name, String parentId)
	{
		// Without an id the sheet gets a fresh one, so no element can refer to it.
		if (id == null)
			id = new ObjectId().toString();
		// Reuses an entry that an appearance, the map or a group entry may already have created
		// for this id.
		StyleSheetInfo ssi = getStyleSheetInfo(id);
		
		if (name != null)
			name = XMLHelper.b64decodeIfNeeded(name);
		
		ssi.name = name;
		// A sheet with no parent id gets _Default_ as parent, unless it is itself named _Default_.
		if (parentId == null && (name == null || !name.equals("_Default_")))
			parentId = "_Default_";
		ssi.parent_ss_id = new ObjectId(parentId);
		// The style children of this element fired before it and filled _htStyles. The sheet takes
		// that table, and a new one is started for the next sheet.
		if (!_htStyles.isEmpty())
		{
			ssi.styles = _htStyles;
			_htStyles = new Hashtable(23);
		}		
	}
	
	// Map styles.
	@Override
	public void addStyleSheetMapStyle(String backgroundColor, String backgroundImage, String imageStyle, 
		String imageTopLeft, String imageBottomRight, String width, String height)
	{
		StringTokenizer tok = null;
		// Map-level background and size settings, merged into the style table of the sheet being
		// parsed.
		if (backgroundColor != null)
			_htStyles.put("nlk.base.graphicalconceptmap.background.color", 
				getRGBAColor(XMLHelper.b64decodeIfNeeded(backgroundColor)));
		// none means no image. Otherwise the raw attribute is the image id, and a placeholder is
		// stored until fixUpReferences swaps in the icon.
		if (backgroundImage != null && !backgroundImage.trim().toLowerCase().equals("none"))
			_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap", getImageInfo(backgroundImage));
		
		if (imageStyle != null)
		 _htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.draw_mode", 
			getImageDrawMode(XMLHelper.b64decodeIfNeeded(imageStyle)));
		
		if (imageTopLeft != null)
		{
			// Each corner is "x,y". For example "10,20" gives x1 10 and y1 20, and a part
			// containing undefine is skipped.
			tok = new StringTokenizer(XMLHelper.b64decodeIfNeeded(imageTopLeft), ",");
			try
			{
				String sTmp = null;
				if ((sTmp = tok.nextToken().trim()) != null && sTmp.toLowerCase().indexOf("undefine") == -1)
					_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.x1", Integer.valueOf(sTmp));
				if ((sTmp = tok.nextToken().trim()) != null && sTmp.toLowerCase().indexOf("undefine") == -1)
					_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.y1", Integer.valueOf(sTmp));
				// The bottom-right corner is read only when the top-left one is present.
				if (imageBottomRight != null)
				{
					tok = new StringTokenizer(XMLHelper.b64decodeIfNeeded(imageBottomRight), ",");
					if ((sTmp = tok.nextToken().trim()) != null && sTmp.toLowerCase().indexOf("undefine") == -1)
						_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.x2", Integer.valueOf(sTmp));
					if ((sTmp = tok.nextToken().trim()) != null && sTmp.toLowerCase().indexOf("undefine") == -1)
						_htStyles.put("nlk.base.graphicalconceptmap.background.bitmap.y2", Integer.valueOf(sTmp));
				}

			}
			catch (Exception xcp)
			{
				// A malformed corner, for example one with a single number, stops the rest of the
				// corner parsing and is logged. Keys already stored remain.
				System.out.println("***>>> Error parsing map background position. (" + imageTopLeft + ")" +
					(imageBottomRight == null ? "" : "(" + imageBottomRight + ")"));
				xcp.printStackTrace();
			}			
		}
		// A literal -1 is skipped; an unparsable value is stored as -1 through getInteger.
		if (width != null && !width.trim().equalsIgnoreCase("-1"))
			_htStyles.put("nlk.base.graphicalconceptmap.width", 
				getInteger(XMLHelper.b64decodeIfNeeded(width), -1));
		if (height != null && ! height.trim().equalsIgnoreCase("-1"))
			_htStyles.put("nlk.base.graphicalconceptmap.height", 
				getInteger(XMLHelper.b64decodeIfNeeded(height), -1));
	}

	// Concept styles.
	@Override
	public void addStyleSheetConceptStyle(String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight,
		String textMargin, String textAlignment, String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout,
		String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC, String shadowColor,
		String minWidth, String minHeight, String maxWidth, String groupChildSpace, String groupParentSpace)
	{
		// Builds the concept keys with the concept style prefix and merges them into the sheet
		// being parsed.
		addStyleSheetNodeStyle(fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight, textMargin, textAlignment,
				backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout, borderColor, borderStyle, borderThickness, borderShape, 
				borderShapeRRARC, shadowColor, minWidth, minHeight, maxWidth, groupChildSpace, groupParentSpace, GraphicalConcept.getEntityStyleType());
	}

	// linking phrase styles.
	@Override
	public void addStyleSheetLinkingPhraseStyle(String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight,
		String textMargin, String textAlignment, String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout,
		String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC, String shadowColor,
		String minWidth, String minHeight, String maxWidth, String groupChildSpace, String groupParentSpace)
	{
		// Linking phrase keys use their own prefix, so they do not clash with concept keys in the
		// same sheet.
		addStyleSheetNodeStyle(fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight, textMargin, textAlignment,
				backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout, borderColor, borderStyle, borderThickness, borderShape, 
				borderShapeRRARC, shadowColor, minWidth, minHeight, maxWidth, groupChildSpace, groupParentSpace, GraphicalLinkingPhrase.getEntityStyleType());
	}
	
	// Connection style.
	@Override
	public void addStyleSheetConnectionStyle(String color, String style, String thickness, 
		String type, String arrowhead)
	{
		// The connection keys are built on a temporary StyleSheetInfo and copied into the pending
		// style table.
		StyleSheetInfo ssi = getConnectionStyleSheet(color, style, thickness, type, arrowhead);
		_htStyles.putAll(ssi.styles);
	}
	
	// Resource link style.
	@Override
	public void addStyleSheetResourceStyle(String fontName, String fontSize, String fontStyle, String fontColor, String backgroundColor)
	{
		// The resource link keys are built the same way and merged into the pending style table.
		StyleSheetInfo ssi = getResourceLinkStyleSheet(fontName, fontSize, fontStyle, fontColor, backgroundColor);
		_htStyles.putAll(ssi.styles);
	}
	
	// Style Sheet Group style.
	@Override
	public void addStyleSheetStyle(String key, String value)
	{
		// Converts the value into an object chosen by the key suffix:
		//  * ImageInfo (bitmap)
		//  * Color
		//  * Insets
		// otherwise into a Boolean, an Integer or a String.
		
		if (key == null || value == null)
			return;
		
		// An image id becomes a placeholder shared with any other user of the same id.
		if (key.endsWith("bitmap"))
		{
			ObjectId imgId = new ObjectId(value);
			ImageInfo ii = (ImageInfo)_images.get(imgId);
			if (ii == null)
			{
				ii = new ImageInfo();
				ii.id = imgId;
				_images.put(imgId, ii);
			}
			_htStyles.put(key, ii);
		}
		else if (key.endsWith("color"))
		{
			// Color and insets values are parsed by their own constructors from the raw string.
			ExtColor color = new ExtColor(value);
			_htStyles.put(key, color);
		}
		else if (key.endsWith("insets"))
		{
			ExtInsets insets = new ExtInsets(value);
			_htStyles.put(key, insets);
		}
              else if (value.equals("false") || value.equals("true"))
              {          
                  // Only lowercase true or false become Booleans; TRUE stays a string.
                  _htStyles.put(key, Boolean.valueOf(value));
              }
		else
                {
                    // test here for strings that are also integers and store
                    // them as integers for proper representation
                    try
                    {
                        // Integer.decode also reads hex and octal, so "0x1F" gives 31 and "010"
                        // gives 8. Anything else stays a string.
                        Integer i = Integer.decode(value);
                        if (i != null)
                        {
                            _htStyles.put(key, i);
                        }
                    }
                    catch (NumberFormatException nfe)
                    {                   
			_htStyles.put(key, value);
                    }
                }
	}
	
	public void addImage(String id, String bytes)
	{
		// Stores the icon for an image id. It is skipped when the id or the data is missing.
		if (id == null || bytes == null)
			return;
		ObjectId imgId = new ObjectId(id);
		ImageInfo ii = (ImageInfo)_images.get(imgId);
		if (ii == null)
		{
			ii = new ImageInfo();
			ii.id = imgId;
		}
		byte[] b = null;
		// A value starting with relbkimg names a separate object. It is loaded through the
		// manager, and only when one was given.
		if (bytes.startsWith("relbkimg") && _ism != null)
		{
			InputStream is = _ism.getRelativeObjectInputStream(bytes);
			if (is != null)
			{
				try
				{
					// The entry is stored only once an icon exists. A read failure is printed and
					// leaves no entry, so the style placeholder for this id is removed later.
					ii.image = new ExtIcon(is);
					_images.put(imgId, ii);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					// The stream is handed back to the manager whether or not loading worked.
					_ism.close(is);
				}
			}
		}
		else
		{
			// Any other value is passed to ExtIcon as the image data itself.
			ii.image = new ExtIcon(bytes, true);
			_images.put(imgId, ii);
		}
	}
		
	// Extra info lists.
	@Override
	public void addExtraPropertyList(String id)
	{
		// The property children fired first and filled _htProperties. The list stores that table
		// under its id and starts a new one. An empty list stores nothing and keeps the table.
		if (_htProperties.isEmpty())
			return;
		// The id links these properties to the map, a node, a connection or a resource link in
		// fixUpReferences.
		_htExtraProps.put(new ObjectId(id), _htProperties);
		_htProperties = new Hashtable(5);
	}
	
	@Override
	public void addExtraGraphicalPropertyList(String id)
	{
		// Same pending table as addExtraPropertyList; only the target table differs, being the
		// graphical one.
		if (_htProperties.isEmpty())
			return;
		_htExtraGProps.put(new ObjectId(id), _htProperties);
		_htProperties = new Hashtable(5);
	}
	
	@Override
	public void addExtraProperty(String key, String value)
	{
		// Entries with a missing key or value are dropped.
		if (key == null || value == null)
			return;

		// Decode the key and value if they are base64 encoded.
		key = XMLHelper.b64decodeIfNeeded(key);
		// Key and value are decoded when base64 encoded, and the value is always stored as a
		// string.
		value = XMLHelper.b64decodeIfNeeded(value);
		
		// Values that look like an XML document are logged, but they are stored the same way as
		// others.
		if (value.trim().toLowerCase().startsWith("<?xml ver"))
		{
			System.out.println("***>>> Tried to decode XML and failed : [" + key + "] = " + value);
			_htProperties.put(key, value);
		}
		else
		{
			_htProperties.put(key, value);			
		}
	}
	
	// IMPORTANT!!!: Can I just use the DatatypeConverter.parseDateTime in JAXB instead?
	@Override
	public Date parseISO8601Date(String date)
	{ 
		// Picks a SimpleDateFormat pattern from the shape of the text. A dateTime first loses the
		// colon in its timezone, because the Z pattern expects +hhmm.
		Date d = null;
		
		try
		{
			// Handles xsd:date or xsd:dateTime values; a dateTime must end in a "+hh:mm" style timezone.
			// Example: 2001-10-11T09:21:33.123+05:30
			// Example: 2001-10-11+02:00
			// Java formats:
			//	"yyyy-MM-dd'T'HH:mm:ss.SZ"
			//	"yyyy-MM-dd'T'HH:mm:ssZ" 
			//	"yyyy-MM-dd'T'HH:mmZ" 
			//	"yyyy-MM-dd"
			//	"yyyy-MM" 
			//	"yyyy" 
			// On failure the current date is returned.

			String sTmp = date;
			String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SZ";
			String[] args = null;
			
			// Without a T the count of '-' parts picks the pattern: "2001" gives yyyy, "2001-10"
			// gives yyyy-MM and three or more parts give yyyy-MM-dd.
			if (date.indexOf("T") == -1) // date
			{
				args = date.split("-");
				if (args.length == 1) // Format: "yyyy"
					dateFormat = "yyyy";
				else if (args.length == 2) // Format: "yyyy-MM"
					dateFormat = "yyyy-MM";
				else // Format: "yyyy-MM-dd" Optional: "+05" "+05:00"
				{
					// SimpleDateFormat.parse reads only the start of the text, so a trailing
					// "+02:00" after the day is ignored.
					dateFormat = "yyyy-MM-dd";
				}
			}
			else // dateTime
			{
				// Remove the colon from the timezone.
				sTmp = date.substring(0, date.length()-3) + date.substring(date.length()-2, date.length());
				// For example "2001-10-11T09:21+05:30" becomes "2001-10-11T09:21+0530". Splitting
				// at ':' then gives two parts and the HH:mm pattern, while a value with seconds
				// gives three parts.
				if (sTmp.indexOf(".") == -1)
				{
					args = sTmp.split(":");
					if (args.length == 2) // Format: "yyyy-MM-dd'T'HH:mmZ"
						dateFormat = "yyyy-MM-dd'T'HH:mmZ";
					else // Format: "yyyy-MM-dd'T'HH:mm:ssZ"
						dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
				} else {
					// The fraction is cut to one digit and the timezone reattached. For example
					// "2001-10-11T09:21:33.123+0530" becomes "2001-10-11T09:21:33.1+0530".
					sTmp = sTmp.substring(0, sTmp.indexOf(".") + 2) + sTmp.substring(sTmp.length()-5, sTmp.length());
					dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SZ";
				}
			}

			// A date-only value is read in the default timezone of the JVM.
			SimpleDateFormat sdf = 
				new SimpleDateFormat(dateFormat);
			d = sdf.parse(sTmp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, including a null date, prints the trace and gives the current time.
			d = new Date();
		}
		
		return d;
	}
	
	//
	// Callback methods to support the above methods.
	//
	
	@Override
	protected void addNode(String id, String label, String parentId, String shortComment, String longComment,
		String uri, String editLocked, Hashtable htNodes, String weight, String weightIsChangeable,
		String groupType, String groupOrder, String groupConnected)
	{
		// Shared by concepts and linking phrases; htNodes picks the table. An existing entry, such
		// as one an appearance created first, is reused and its fields replaced.
		ObjectId nid = null;
		
		// If they are base64 encoded. Decode them before adding. Otherwise just add them.
		label = XMLHelper.b64decodeIfNeeded(label);
		shortComment = XMLHelper.b64decodeIfNeeded(shortComment);
		longComment = XMLHelper.b64decodeIfNeeded(longComment);
		uri = XMLHelper.b64decodeIfNeeded(uri);
		
		// Without an id the node is looked up by its label.
		if (id == null)
		{
			// Without an id the entry is keyed by the label, so two id-less nodes with the same
			// label share one entry.
			if (label != null)
				nid = new ObjectId(label);
			else
				nid = new ObjectId();
		}
		else
			nid = new ObjectId(id);
		
		NodeInfo ni = (NodeInfo)htNodes.get(nid);
		if (ni == null)
		{
			ni = new NodeInfo();
			htNodes.put(nid, ni);
		}
		ni.label = label;
		if (ni.label == null)
			ni.label = "";
		// An id-less node is stored under its label key but given a fresh id of its own; later
		// lookups still use the label key.
		ni.id = nid;
		if (id == null)
			ni.id = new ObjectId();
		if (parentId != null)
			ni.parent_id = new ObjectId(parentId);
		ni.shortComment = shortComment;
		ni.longComment = longComment;
		ni.uri = uri;
		// Only true, in any case and ignoring spaces, locks editing.
		ni.editLocked = editLocked != null && editLocked.trim().equalsIgnoreCase("true");
		// stack gives group type 1 and tree gives 2. Other values leave the field as it was.
		if (groupType != null)
		{
			groupType = groupType.trim().toLowerCase();
			if (groupType.equals("stack"))
				ni.groupType = 1;
			else if (groupType.equals("tree"))
				ni.groupType = 2;
		}
		if (groupOrder != null)
		{
			try
			{
				// An unparsable order clears the value instead of keeping an old one.
				ni.groupOrder = Integer.valueOf(groupOrder.trim());
			}
			catch (NumberFormatException nfe)
			{
				ni.groupOrder = null;
			}
		}
		if (groupConnected != null && groupConnected.trim().toLowerCase().equalsIgnoreCase("true"))
			ni.groupConnected = Boolean.TRUE;
		if (weight != null)
		{
			try
			{
				// For example "0.5" gives 0.5, while text that is not a number clears the weight.
				ni.weight = Double.parseDouble(weight.trim());
			}
			catch (NumberFormatException xcp)
			{
				ni.weight = null;
			}
		}
		if (weightIsChangeable != null)
		{
			weightIsChangeable = weightIsChangeable.trim().toLowerCase();
			// true or yes give TRUE; any other present value gives FALSE.
			if (weightIsChangeable.equals("true") || weightIsChangeable.equals("yes"))
				ni.weightIsChangeable = Boolean.TRUE;
			else
				ni.weightIsChangeable = Boolean.FALSE;
		}
		// The if-rule children of a linking phrase fired before this callback. Their vector is
		// claimed and a new one started.
		if (!_vRules.isEmpty())
		{
			ni.vRules = _vRules;
			_vRules = new ExtVector(); // reset for next node
		}
	}
	
	/**
	 * Fills position, size and style for a node, creating the entry when the appearance comes
	 * first. Unparsable numbers become -1, or 0 for draw order. Every appearance gets its own
	 * style sheet, and any localized styles queued by its children are claimed at the end.
	 */
	@Override
	protected void addNodeAppearance(String id, String x, String y, String width, String height, String minWidth, String minHeight, String maxWidth, String expanded, 
		String drawOrder, String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight,
		String textMargin, String textAlignment, String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout,
		String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC, String shadowColor, String stylesheetId,
		String groupChildSpace, String groupParentSpace, Hashtable htNodes)
	{
		if (id == null)
			return;
		
		// The appearance is matched by id; an id-less node from addNode gets a fresh id, so an
		// appearance cannot find it.
		ObjectId nid = new ObjectId(id);
		
		NodeInfo ni = (NodeInfo)htNodes.get(nid);
		if (ni == null)
		{
			ni = new NodeInfo();
			ni.id = nid;
			htNodes.put(nid, ni);
		}
		
		if (x != null)
		{
			try
			{
				ni.x = Integer.parseInt(XMLHelper.b64decodeIfNeeded(x));
			}
			catch (NumberFormatException nfe)
			{
				ni.x = -1;
			}
		}
		if (y != null)
		{
			try
			{
				ni.y = Integer.parseInt(XMLHelper.b64decodeIfNeeded(y));
			}
			catch (NumberFormatException nfe)
			{
				ni.y = -1;
			}
		}
		if (width != null)
		{
			try
			{
				ni.width = Integer.parseInt(XMLHelper.b64decodeIfNeeded(width));
			}
			catch (NumberFormatException nfe)
			{
				ni.width = -1;
			}
		}
		if (height != null)
		{
			try
			{
				ni.height = Integer.parseInt(XMLHelper.b64decodeIfNeeded(height));
			}
			catch (NumberFormatException nfe)
			{
				ni.height = -1;
			}
		}
		if (minWidth != null)
		{
			try
			{
				ni.minWidth = Integer.parseInt(XMLHelper.b64decodeIfNeeded(minWidth));
			}
			catch (NumberFormatException nfe)
			{
				ni.minWidth = -1;
			}
		}
		if (minHeight != null)
		{
			try
			{
				ni.minHeight = Integer.parseInt(XMLHelper.b64decodeIfNeeded(minHeight));
			}
			catch (NumberFormatException nfe)
			{
				ni.minHeight = -1;
			}
		}
		if (expanded != null)
			ni.bExpanded = XMLHelper.b64decodeIfNeeded(expanded).equalsIgnoreCase("true");
		if (drawOrder != null)
		{
			try
			{
				// The draw order is read as given, without base64 decoding.
				ni.drawOrder = Integer.parseInt(drawOrder);
			}
			catch (NumberFormatException nfe)
			{
				ni.drawOrder = 0;
			}
		}
		
		String stylePrefix = "";
		// The table reference, not its contents, decides whether concept or linking phrase style
		// keys are used.
		if (htNodes == _concepts)
			stylePrefix = GraphicalConcept.getEntityStyleType();
		else
			stylePrefix = GraphicalLinkingPhrase.getEntityStyleType();
		
		ni.styleSheet = getNodeStyleSheet(fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight,
				textMargin, textAlignment, backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout,
				borderColor, borderStyle, borderThickness, borderShape, borderShapeRRARC, shadowColor,
				minWidth, minHeight, maxWidth, groupChildSpace, groupParentSpace, stylePrefix);
		// The fresh id keeps each node's own sheet apart, and registering it lets fixUpReferences
		// build it with its parent.
		ni.styleSheet.id = new ObjectId();
		_styleSheets.put(ni.styleSheet.id, ni.styleSheet);
		// A missing stylesheet-id makes _Default_ the parent.
		if (stylesheetId == null)
			stylesheetId = "_Default_";
		ni.styleSheet.parent_ss_id = new ObjectId(stylesheetId);
		// Claims the entries queued by this appearance's localized-style children and starts a new
		// vector.
		if (!_vLocalStyles.isEmpty())
		{
			ni.localStyles = _vLocalStyles;
			_vLocalStyles = new Vector(5); // reset for next node
		}
	}
	
	@Override
	public void addStyleSheetNodeStyle(String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight,
		String textMargin, String textAlignment, String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout,
		String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC, String shadowColor,
		String minWidth, String minHeight, String maxWidth, String groupChildSpace, String groupParentSpace, String NodeStylePrefix)
	{
		// Merges node keys into the sheet being parsed; later entries for the same key replace
		// earlier ones.
		StyleSheetInfo ssi = getNodeStyleSheet(fontName, fontSize, fontStyle, fontColor, fontLeading, blankLineHeight,
				textMargin, textAlignment, backgroundColor, backgroundImage, backgroundImageStyle, backgroundImageLayout,
				borderColor, borderStyle, borderThickness, borderShape, borderShapeRRARC, shadowColor,
				minWidth, minHeight, maxWidth, groupChildSpace, groupParentSpace, NodeStylePrefix);
		_htStyles.putAll(ssi.styles);
	}
	
	@Override
	public StyleSheetInfo getNodeStyleSheet(String fontName, String fontSize, String fontStyle, String fontColor, String fontLeading, String blankLineHeight,
		String textMargin, String textAlignment, String backgroundColor, String backgroundImage, String backgroundImageStyle, String backgroundImageLayout,
		String borderColor, String borderStyle, String borderThickness, String borderShape, String borderShapeRRARC, String shadowColor,
		String minWidth, String minHeight, String maxWidth, String groupChildSpace, String groupParentSpace, String NodeStylePrefix)
	{
		// Each present attribute becomes one key under the given prefix, and absent attributes add
		// nothing. Unparsable numbers fall back to fixed defaults: font size 12, thickness 1,
		// corner arc 15, spacings 15, leading and blank line height NaN, sizes -1.
		StyleSheetInfo ssi = new StyleSheetInfo();
		if (fontName != null)
			ssi.styles.put(NodeStylePrefix + ".text.font.name", XMLHelper.b64decodeIfNeeded(fontName));
		if (fontSize != null)
			ssi.styles.put(NodeStylePrefix + ".text.font.size", getInteger(XMLHelper.b64decodeIfNeeded(fontSize), 12));
		if (fontStyle != null)
			ssi.styles.put(NodeStylePrefix + ".text.font.style", 
				getNodeFontStyle(XMLHelper.b64decodeIfNeeded(fontStyle)));
		if (fontLeading != null)
			ssi.styles.put(NodeStylePrefix + ".text.font.leading", 
				getFloat(XMLHelper.b64decodeIfNeeded(fontLeading), Float.NaN));
		if (blankLineHeight != null)
			ssi.styles.put(NodeStylePrefix + ".text.blank.line.height", 
				getFloat(XMLHelper.b64decodeIfNeeded(blankLineHeight), Float.NaN));
		if (fontColor != null)
			ssi.styles.put(NodeStylePrefix + ".text.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(fontColor)));
		if (textMargin != null)
			ssi.styles.put(NodeStylePrefix + ".insets", getInsets(XMLHelper.b64decodeIfNeeded(textMargin)));
		// One attribute gives two keys. For example "top-left" gives horizontal 2, as it ends with
		// left, and vertical 4, as it starts with top.
		if (textAlignment != null)
		{
			textAlignment = XMLHelper.b64decodeIfNeeded(textAlignment);
			ssi.styles.put(NodeStylePrefix + ".text.horizontal_alignment", getHorizontalAlignment(textAlignment));
			ssi.styles.put(NodeStylePrefix + ".text.vertical_alignment", getVerticalAlignment(textAlignment));
		}
		if (backgroundColor != null)
			ssi.styles.put(NodeStylePrefix + ".background.color", 
				getRGBAColor(XMLHelper.b64decodeIfNeeded(backgroundColor)));
		if (backgroundImageStyle != null)
			ssi.styles.put(NodeStylePrefix + ".background.bitmap.draw_mode", 
				getImageDrawMode(XMLHelper.b64decodeIfNeeded(backgroundImageStyle)));
		// The raw, undecoded attribute is the image id; none means no image.
		if (backgroundImage != null && !backgroundImage.trim().toLowerCase().equals("none"))
			ssi.styles.put(NodeStylePrefix + ".background.bitmap", getImageInfo(backgroundImage));
		if (backgroundImageLayout != null)
		{
			backgroundImageLayout = XMLHelper.b64decodeIfNeeded(backgroundImageLayout);
			// The layout is mapped with getTextAlignment, so "top-right" gives 3.
			ssi.styles.put(NodeStylePrefix + ".background.bitmap.layout", getTextAlignment(backgroundImageLayout));
		}
		if (borderColor != null)
			ssi.styles.put(NodeStylePrefix + ".line.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(borderColor)));
		if (borderStyle != null)
			ssi.styles.put(NodeStylePrefix + ".line.type", getLineStyle(XMLHelper.b64decodeIfNeeded(borderStyle)));
		if (borderThickness != null)
			ssi.styles.put(NodeStylePrefix + ".line.thickness", 
				getInteger(XMLHelper.b64decodeIfNeeded(borderThickness), 1));
		if (borderShape != null)
			ssi.styles.put(NodeStylePrefix + ".border.shape", getBorderShape(XMLHelper.b64decodeIfNeeded(borderShape)));
		if (borderShapeRRARC != null)
			ssi.styles.put(NodeStylePrefix + ".border.shape.rrarc", 
				getFloat(XMLHelper.b64decodeIfNeeded(borderShapeRRARC), 15.0F));
		// none turns the shadow off, and stylesheet-shadow-color turns it on with the sheet's
		// color.
		if (shadowColor != null)
		{
			shadowColor = XMLHelper.b64decodeIfNeeded(shadowColor);
			if (shadowColor.equalsIgnoreCase("none"))
				ssi.styles.put(NodeStylePrefix + ".border.has.shadow", false);
			else if (shadowColor.equalsIgnoreCase("stylesheet-shadow-color"))
				ssi.styles.put(NodeStylePrefix + ".border.has.shadow", true);
			else if (shadowColor.startsWith("if-stylesheet-has-shadow"))
				// The color follows the prefix and its separator.
				ssi.styles.put(NodeStylePrefix + ".border.shadow.color", getRGBAColor(shadowColor.substring(25)));
			else
			{
				// Any other value is read as a color and also turns the shadow on.
				ssi.styles.put(NodeStylePrefix + ".border.has.shadow", true);
				ssi.styles.put(NodeStylePrefix + ".border.shadow.color", getRGBAColor(shadowColor));
			}
		}
		// The minimum width and height are stored under the plain width and height keys.
		if (minWidth != null)
			ssi.styles.put(NodeStylePrefix + ".width", getInteger(XMLHelper.b64decodeIfNeeded(minWidth), -1));
		if (minHeight != null)
			ssi.styles.put(NodeStylePrefix + ".height", getInteger(XMLHelper.b64decodeIfNeeded(minHeight), -1));
		if (maxWidth != null)
			ssi.styles.put(NodeStylePrefix + ".text.max.width", getFloat(XMLHelper.b64decodeIfNeeded(maxWidth), -1.0F));
		if (groupChildSpace != null)
			ssi.styles.put(NodeStylePrefix + ".group.child_space", 
				getInteger(XMLHelper.b64decodeIfNeeded(groupChildSpace), 15));
		if (groupParentSpace != null)
			ssi.styles.put(NodeStylePrefix + ".group.parent_space", 
				getInteger(XMLHelper.b64decodeIfNeeded(groupParentSpace), 15));
		return ssi;
	}
	
	@Override
	public StyleSheetInfo getConnectionStyleSheet(String color, String style, String thickness, String type, String arrowhead)
	{
		// Only attributes present produce keys. A thickness that is not an integer gives 1.
		StyleSheetInfo ssi = new StyleSheetInfo();
		if (color != null)
			ssi.styles.put("nlk.base.graphicalconnection.line.color", getRGBAColor(XMLHelper.b64decodeIfNeeded(color)));
		if (style != null)
			ssi.styles.put("nlk.base.graphicalconnection.line.type", getLineStyle(XMLHelper.b64decodeIfNeeded(style)));
		if (thickness != null)
			ssi.styles.put("nlk.base.graphicalconnection.line.thickness", 
				getInteger(XMLHelper.b64decodeIfNeeded(thickness), 1));
		if (type != null)
			ssi.styles.put("nlk.base.graphicalconnection.line.style", getLineType(XMLHelper.b64decodeIfNeeded(type)));
		if (arrowhead != null)
			ssi.styles.put("nlk.base.graphicalconnection.direction", 
				getArrowheadType(XMLHelper.b64decodeIfNeeded(arrowhead)));
		return ssi;
	}
	
	@Override
	public StyleSheetInfo getResourceLinkStyleSheet(String fontName, String fontSize, String fontStyle, 
		String fontColor, String backgroundColor)
	{
		// Same approach for resource links; a font size that is not an integer gives 12.
		StyleSheetInfo ssi = new StyleSheetInfo();
		if (fontName != null)
			ssi.styles.put("nlk.base.graphicalresourcelink.text.font.name", XMLHelper.b64decodeIfNeeded(fontName));
		if (fontSize != null)
			ssi.styles.put("nlk.base.graphicalresourcelink.text.font.size", 
				getInteger(XMLHelper.b64decodeIfNeeded(fontSize), 12));
		if (fontStyle != null)
			ssi.styles.put("nlk.base.graphicalresourcelink.text.font.style", 
				getNodeFontStyle(XMLHelper.b64decodeIfNeeded(fontStyle)));
		if (fontColor != null)
			ssi.styles.put("nlk.base.graphicalresourcelink.text.color", 
				getRGBAColor(XMLHelper.b64decodeIfNeeded(fontColor)));
		if (backgroundColor != null)
			ssi.styles.put("nlk.base.graphicalresourcelink.background.color", 
				getRGBAColor(XMLHelper.b64decodeIfNeeded(backgroundColor)));
		return ssi;
	}
	
	/**
	 * A null or non-integer text gives the default. For example "12px" with default 12 gives 12.
	 */
	@Override
	public Integer getInteger(String text, int defaultValue)
	{
		try
		{
			return Integer.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
	
	/**
	 * Float.valueOf also accepts forms such as "1e2" and "NaN". Other text gives the default.
	 */
	@Override
	public Float getFloat(String text, float defaultValue)
	{
		try
		{
			return Float.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
	
	// Combines "|" separated style names into bit flags: bold 1, italic 2, underline 4.
	public static Integer getNodeFontStyle(String fontStyle)
	{
		// For example "bold|italic" gives 3, while "plain" or unknown names give 0.
		int retVal = 0;
		String[] styles = fontStyle.split("\\|");
		String style = "";
		for (int i=0; i<styles.length; i++)
		{
			// Underline is matched by prefix, the others by whole name.
			style = styles[i].trim().toLowerCase();
			if (style.equals("italic"))
				retVal |= 2;
			else if (style.equals("bold"))
				retVal |= 1;
			else if (style.startsWith("underline"))
				retVal |= 4;
		}
		return retVal;
	}
	
	// Parses "r,g,b,a"; an alpha of 0 makes the color transparent. Falls back to black.
	@Override
	public ExtColor getRGBAColor(String color)
	{
		// For example "255, 0, 0, 0" gives transparent red, while an alpha of 128 stays opaque.
		String[] rgba = color.split(",");
		// Fewer than four parts, as in "255,0,0", or any part that is not an integer give black.
		if (rgba.length >= 4)
		{
			try
			{
				int r = Integer.parseInt(rgba[0].trim());
				int g = Integer.parseInt(rgba[1].trim());
				int b = Integer.parseInt(rgba[2].trim());
				int a = Integer.parseInt(rgba[3].trim());
				ExtColor retColor = new ExtColor(r, g, b);
				if (a == 0)
					retColor.setTransparent(true);
				return retColor;
			}
			catch (NumberFormatException e) {}
		}
		return new ExtColor(0, 0, 0);
	}
	
	@Override
	public ExtInsets getInsets(String textMargin)
	{
		// A single integer sets all four sides, so "6" gives 6 each. Anything else, such as
		// "1,2,3,4", prints a trace and keeps 4 on every side.
		ExtInsets insets = new ExtInsets(4, 4, 4, 4);
		try
		{
			int i = Integer.parseInt(textMargin.trim());
			insets.top = i;
			insets.bottom = i;
			insets.left = i;
			insets.right = i;
		}
		catch (NumberFormatException xcp)
		{
			xcp.printStackTrace();
		}
		return insets;
	}
	
	/**
	 * Suffixes are checked in order right, left, top, bottom, so "top-right" gives 3, "top" gives
	 * 4 and "center" gives 1.
	 */
	public static Integer getTextAlignment(String alignment)
	{
		int retVal = 1;
		alignment = alignment.trim().toLowerCase();
		if (alignment.endsWith("right"))
			retVal = 3;
		else if (alignment.endsWith("left"))
			retVal = 2;
		else if (alignment.endsWith("top"))
			retVal = 4;
		else if (alignment.endsWith("bottom"))
			retVal = 5;
		return retVal;
	}
	
	/**
	 * Only the ending counts: "top-left" gives 2 and "center" gives 1.
	 */
	public static Integer getHorizontalAlignment(String textAlignment)
	{
		int retVal = 1;
		textAlignment = textAlignment.trim().toLowerCase();
		if (textAlignment.endsWith("right"))
			retVal = 3;
		else if (textAlignment.endsWith("left"))
			retVal = 2;
		return retVal;
	}
	
	/**
	 * Only the start counts: "bottom-right" gives 5 and "center" gives 1.
	 */
	public static Integer getVerticalAlignment(String textAlignment)
	{
		int retVal = 1;
		textAlignment = textAlignment.trim().toLowerCase();
		if (textAlignment.startsWith("top"))
			retVal = 4;
		else if (textAlignment.startsWith("bottom"))
			retVal = 5;
		return retVal;
	}
	
	/**
	 * Unknown names give 5. For example "scaled" gives 3 and "tiled" gives 2.
	 */
	public static Integer getImageDrawMode(String backgroundImageStyle)
	{
		int retVal = 5;
		backgroundImageStyle = backgroundImageStyle.trim().toLowerCase();
		if (backgroundImageStyle.equals("not-drawn"))
			retVal = 1;
		else if (backgroundImageStyle.equals("cropped"))
			retVal = 4;
		else if (backgroundImageStyle.equals("scaled"))
			retVal = 3;
		else if (backgroundImageStyle.equals("tiled"))
			retVal = 2;
		return retVal;
	}
	
	/**
	 * Unknown names give 2. For example "dotted" gives 3 and "none" gives 1.
	 */
	public static Integer getLineStyle(String borderStyle)
	{
		int retVal = 2;
		borderStyle = borderStyle.trim().toLowerCase();
		if (borderStyle.equals("none"))
			retVal = 1;
		else if (borderStyle.equals("dotted"))
			retVal = 3;
		else if (borderStyle.equals("dashed"))
			retVal = 4;
		else if (borderStyle.equals("dash-dot"))
			retVal = 5;
		else if (borderStyle.equals("dash-dot-dot"))
			retVal = 6;
		return retVal;
	}
	
	/**
	 * oval gives 3 and rectangle gives 1; any other name gives 2.
	 */
	public static Integer getBorderShape(String shape)
	{
		int retVal = 2;
		shape = shape.trim().toLowerCase();
		if (shape.equals("oval"))
			retVal = 3;
		else if (shape.equals("rectangle"))
			retVal = 1;
		return retVal;
	}
	
	@Override
	public ImageInfo getImageInfo(String backgroundImage)
	{
		// The same id always yields the same entry, whether an image element came before or after
		// the style that uses it. Its icon is filled when the image is read.
		ObjectId imgId = new ObjectId(backgroundImage);
		ImageInfo ii = (ImageInfo)_images.get(imgId);
		if (ii == null)
		{
			ii = new ImageInfo();
			ii.id = imgId;
			_images.put(imgId, ii);
		}
		return ii;
	}
	
	public static Integer getLineType(String type)
	{
		// Unknown types give 1. For example "vector" gives 4 and "spline" gives 5.
		int retVal = 1;
		type = type.trim().toLowerCase();
		if (type.equals("vector"))
			retVal = 4;
		else if (type.equals("bezier-3pt"))
			retVal = 2;
		else if (type.equals("bezier-4pt"))
			retVal = 3;
		else if (type.equals("spline"))
			retVal = 5;
		return retVal;
	}
	
	public static Integer getArrowheadType(String arrowhead)
	{
		// Unknown values give 6, the same as if-to-concept-and-slopes-up. For example "yes" gives
		// 1 and "no" gives 4.
		int retVal = 6;
		arrowhead = arrowhead.trim().toLowerCase();
		if (arrowhead.equals("yes"))
			retVal = 1;
		else if (arrowhead.equals("no"))
			retVal = 4;
		else if (arrowhead.equals("if-to-concept"))
			retVal = 5;
		else if (arrowhead.equals("if-to-concept-and-slopes-up"))
			retVal = 6;
		return retVal;
	}
	
	@Override
	protected StyleSheetInfo getStyleSheetInfo(String id)
	{
		// Returns the registered sheet for an id, creating and registering an empty one when
		// absent, so forward references to a sheet work. A null id gives null.
		if (id == null)
			return null;
		ObjectId ssid = new ObjectId(id);
		StyleSheetInfo ssi = (StyleSheetInfo)_styleSheets.get(ssid);
		if (ssi == null)
		{
			ssi = new StyleSheetInfo();
			ssi.id = ssid;
			_styleSheets.put(ssid, ssi);
		}
		// The reserved ids _Default_ and _LatestChanges_ also name their sheet, whatever a
		// style-sheet element said.
		if (id.equals("_Default_"))
			ssi.name = "_Default_";
		else if (id.equals("_LatestChanges_"))
			ssi.name = "_LatestChanges_";
		return ssi;
	}
	
	/**
	 * Resource metadata gathered by the res-meta callbacks and setSource; it stays filled across
	 * the whole parse.
	 */
	public class MetaInfo
	{
		public String title = null;
		public String description = null;
		/**
		 * Filled by setResKeywords; null until a subject element is seen.
		 */
		public Vector keywords = null; // Keywords split from the comma delimited subject.
		public String mimetype = null;
		public String otherTypeInfo = null;
		public String owner_name = null;
		public String owner_email = null;
		public String owner_org = null;
		public String creator_name = null;
		public String creator_email = null;
		public String creator_org = null;
		public String author_name = null;
		public String author_email = null;
		public String author_org = null;
		public ExtDate dateCreated = null;
		public ExtDate dateModified = null;
		public String language = null;
		public String country = null;
		public String sizeBytesStr = null;
		/**
		 * The ids taken from the second, third and fourth parts of the source value.
		 */
		public ObjectId sid = null;
		public ObjectId pid = null;
		public ObjectId rid = null;
		public String refURI = null;
		public String locURL = null;
		/**
		 * -1 until setResMapInfo reads a valid number.
		 */
		public int width = -1;
		public int height = -1;
	}
	
	/**
	 * Map-level data from setMapInfo and from the map's extra property lists.
	 */
	public class MapInfo
	{
		public ObjectId rootConcept_id = null;
		public String header = null;
		public String footer = null;
		/**
		 * -1 when absent or unparsable.
		 */
		public int width = -1;
		public int height = -1;
		public CXLImporter.StyleSheetInfo defaultNamedStyleSheet = null;
		public CXLImporter.StyleSheetInfo styleSheet = null;
		public CXLImporter.StyleSheetInfo latestChangesSS = null;
		/**
		 * Set by fixUpReferences from the property lists keyed by the resource id.
		 */
		public Hashtable htExtraInfo = null;
		public Hashtable htExtraGInfo = null;
	}
	
	/**
	 * A named set of style sheets taken from a StyleSheetGroup_ graphical property of the map.
	 */
	public class StyleSheetGroupInfo
	{
		public ObjectId id = null;
		public String name = null;
		public Vector styleSheets = new Vector(3);
		protected StyleSheetGroup _ssg = null;
		
		/**
		 * Builds the group once and caches it, so fixUpReferences and generateConceptMap share one
		 * instance. Each member sheet is linked to the group and typed "" before being added. A
		 * DuplicateElementXcp on adding is ignored.
		 */
		public StyleSheetGroup getStyleSheetGroup()
		{
			if (id == null)
				id = new ObjectId();
			if (_ssg == null)
			{
				_ssg = new StyleSheetGroup(id);
				if (name != null)
					_ssg.setName(name);
				if (styleSheets != null)
				{
					Object[] objs = styleSheets.toArray();
					StyleSheetInfo ssi = null;
					StyleSheet ss = null;
					for (int i=0; i<objs.length; i++)
					{
						ssi = (StyleSheetInfo)objs[i];
						ss = ssi.getStyleSheet();
						ss.setStyleGroup(_ssg);
						// Default to an empty type.
						ss.setType("");
						try
						{
							_ssg.addStyleSheet(ss.getType(), ss);
						}
						catch (DuplicateElementXcp xcp) {}
					}
				}
			}
		return _ssg;
		}
	}
	
	/**
	 * Raw style values for one sheet plus its parent id, turned into a StyleSheet once and cached.
	 */
	public class StyleSheetInfo extends CmapImportHelper.StyleSheetInfo
	{
		public ObjectId id = null;
		public String name = null;
		public ObjectId parent_ss_id = null;
		/**
		 * Replaced as a whole by addStyleSheet. It may hold ImageInfo placeholders until
		 * fixUpReferences swaps them for icons.
		 */
		public Hashtable styles = new Hashtable(11);
		/**
		 * Cached result; once built, later changes to styles are not seen.
		 */
		protected StyleSheet _ss = null;
		
		@Override
		public StyleSheet getStyleSheet()
		{
			return getStyleSheet(null);
		}
		
		@Override
		public StyleSheet getStyleSheet(Vector vParentStylesSheets)
		{
			// The sheet is built only on the first call and copies the non-null values; the parent
			// chain is resolved through _styleSheets.
			if (_ss == null)
			{
				_ss = new StyleSheet();
				if (id != null)
					_ss.setIdToNewId(id);
				if (name != null)
					_ss.setName(name);
				Enumeration en = styles.keys();
				String key = null;
				Object value = null;
				while (en.hasMoreElements())
				{
					key = (String)en.nextElement();
					value = styles.get(key);
					if (value != null)
						_ss.put(key, value);
				}

				// The vector records the sheets already on the chain. For example, with A's parent
				// B and B's parent A, building A lists A, then builds B and lists B. B's parent A
				// is already listed, so B gets no parent and A gets B.
				if (vParentStylesSheets == null)
					vParentStylesSheets = new Vector(5);
					
				// Record this style sheet's id so a parent cycle is not followed.
				vParentStylesSheets.add(_ss.getId());

				if (parent_ss_id != null && !vParentStylesSheets.contains(parent_ss_id))
				{
					StyleSheetInfo ssi = (StyleSheetInfo)_styleSheets.get(parent_ss_id);
					if (ssi != null)
						_ss.setParent(ssi.getStyleSheet(vParentStylesSheets));
				}
			}
			return _ss;
		}
	}
	
	/**
	 * Placeholder for an image id; image stays null until the image data is read or loaded.
	 */
	public class ImageInfo extends CmapImportHelper.ImageInfo
	{
		public ObjectId id = null;
		public ResourceReference rr = null;
		public ExtIcon image = null;
	}
	
	/**
	 * Supplies the CXL stream and named side objects such as background images. addImage hands
	 * each side stream back through close(InputStream).
	 */
	public interface CXLInputStreamManager
	{
		InputStream getCXLFileInputStream();
		InputStream getRelativeObjectInputStream(String name);
		void close(String name);
		void close(InputStream is);
	}

	/**
	 * Parsed connection data, filled from the connection element and its appearance in either
	 * order.
	 */
	public class ConnectionInfo
	{
		public ObjectId id = null;
		public ObjectId parent_id = null;
		public ObjectId firstNode_id = null;
		public ObjectId secondNode_id = null;
		public boolean bBidirectional = false;
		/**
		 * From getAlignment, with 0 when the text names no side.
		 */
		public int firstConnPt = -1; // -1 means use default.
		public int secondConnPt = -1; // -1 means use default.
		public int drawOrder = 0;
		public CXLImporter.StyleSheetInfo styleSheet = null;
		public Vector vCtrlPts = null;
		public Hashtable htExtraInfo = null;
		public Hashtable htExtraGInfo = null;
		/**
		 * Set by generateConceptMap; null when the connection could not be built.
		 */
		public GraphicalConnection gCon = null;
	}
	
	/**
	 * Parsed data for a concept or a linking phrase, merged from its element, its appearance and
	 * its extra property lists.
	 */
	public class NodeInfo
	{
		public ObjectId id = null;
		public String label = null;
		public ObjectId parent_id = null;
		public String shortComment = null;
		public String longComment = null;
		public String uri = null;
		public boolean editLocked = false;
		public Double weight = null;
		public Boolean weightIsChangeable = null;
		public Integer groupType = null;
		public Integer groupOrder = null;
		public Boolean groupConnected = null;
		public ExtVector vRules = null;
		
		/**
		 * Set by fixUpReferences from the user.set.width.height property; when false,
		 * generateConceptMap drops the stored width and height.
		 */
		public boolean bUserSetWidthHeight = false;
		public int x = -1; // -1 means the pos was never set.
		public int y = -1; // -1 means the pos was never set.
		public int width = -1; // -1 means use default.
		public int height = -1; // -1 means use default.
		public int minWidth = -1; // -1 means use default.
		public int minHeight = -1; // -1 means use default.
		public boolean bExpanded = false;
		public int drawOrder = 0;
		/**
		 * The node's own sheet from its appearance, parented to the sheet the appearance named.
		 */
		public CXLImporter.StyleSheetInfo styleSheet = null;
		public Vector localStyles = null;
		/**
		 * Set by generateConceptMap from a shortcut group's first link.
		 */
		public ResourceLinkInfo shortcut = null;
		public Vector ResourceGroupInfos = null;
		public Hashtable htExtraInfo = null;
		public Hashtable htExtraGInfo = null;
		/**
		 * Set by generateConceptMap; other steps use it to find the graphical parent or connection
		 * end.
		 */
		public GraphicalNode gn = null;
	}
	
	/**
	 * One resource group and its queued links, created by addResourceGroup.
	 */
	public class ResourceGroupInfo
	{
		public ObjectId id = null;
		public String iconName = null;
		public ObjectId parent_id = null;
		/**
		 * The vector queued from the group's resource children; addResourceGroup never stores an
		 * empty one.
		 */
		public Vector vResourceLinkInfos = null;
		public Hashtable htExtraInfo = null;
		public Hashtable htExtraGInfo = null;
		public GraphicalResourceGroup grg = null;
	}
	
	/**
	 * One resource link, filled by addResourceLink and addResourceLinkAppearance in either order.
	 */
	public class ResourceLinkInfo
	{
		public ObjectId id = null;
		public String label = null;
		public String description = null;
		public String cachedName = null;
		public String resourceURL = null;
		public MIMEType mimeType = null;
		public ResourceReference rr = null; 
		public ObjectId focus = null;
		public CXLImporter.StyleSheetInfo styleSheet = null;
		public Hashtable htExtraInfo = null;
		public Hashtable htExtraGInfo = null;
		public GraphicalResourceLink grl = null;
	}
	
	/**
	 * Skips characters that XMLHelper rejects for XML. Only the single-character read is
	 * overridden, which is the only read ImageElementTransformer uses.
	 */
	static class ValidXMLBufferedReader extends BufferedReader
	{
		public ValidXMLBufferedReader(Reader reader)
		{
			super(reader);
		}
		@Override
		public int read() throws IOException
        {
			int c;	
			// Keeps reading until an allowed character or end of input, so -1 still ends the
			// stream.
			while (((c = super.read()) >= 0) && !XMLHelper.isValidXMLChar(c)) {} 
			return c;     		
		}
	}

	/**
	 * A Digester that routes some elements away from the rules. Image text is collected as image
	 * bytes when parseImages is set, and the cmap element is mirrored into a string when
	 * keepCmapCXL is set. A cmap-parts-list element is always mirrored into its own string and
	 * hidden from the rules. Prefix mappings are held until the next start tag, because SAX
	 * reports them before the element they belong to.
	 */
	class CXLDigester extends Digester
	{
            /**
             * Mappings go into _prefixes for the next element and are also passed on to a mirror
             * already active.
             */
            @Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException
		{
			super.startPrefixMapping(prefix, uri);
			_prefixes.put(prefix, uri);
			if (_parsingCmap)
            {
                _cmapContentHandler.startPrefixMapping(prefix, uri);
            }
            else if (_parsingParts)
            {
                _partsContentHandler.startPrefixMapping(prefix, uri);
            }
		}

            /**
             * SAX reports the end of a prefix mapping after the element's end tag. The flags set
             * in endElement keep routing it to the mirror that just closed, and that mirror's
             * document is ended then.
             */
            @Override
        public void endPrefixMapping(String prefix) throws SAXException
        {
            super.endPrefixMapping(prefix);
            if (_parsingCmap || _lastEndElementWasCmap)
            {
                _cmapContentHandler.endPrefixMapping(prefix);
                if (_lastEndElementWasCmap)
                    _cmapContentHandler.endDocument();
            }
            else if (_parsingParts || _lastEndElementWasPartsList)
            {
                _partsContentHandler.endPrefixMapping(prefix);
                if (_lastEndElementWasPartsList)
                    _partsContentHandler.endDocument();
            }
        }
		
		public CXLDigester()
		{
			// The full-parse setup: collect image bytes and do not keep the cmap text.
			this(true, false);
		}
		
		/**
		 * The flags are fixed for the digester's life.
		 */
		public CXLDigester(boolean parseImages, boolean keepCmapCXL)
		{
			_parseImages = parseImages;
			_keepCXLString = keepCmapCXL;
		}
		
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes list) throws SAXException 
		{
			// The mappings belong to this element only, so they are copied and cleared before any
			// return below.
			HashMap<String, String> prefixes = new HashMap<String, String>(_prefixes);
			_prefixes.clear();
			// A cmap start tag opens a fresh mirror writing into _cmapStringWriter, when keeping
			// the text is enabled.
			if (_keepCXLString && !_parsingCmap && "cmap".equalsIgnoreCase(localName))
			{
				_parsingCmap = true;
				_cmapStringWriter = new StringWriter();
				_cmapContentHandler = XMLHelper.createContentHandler(
					new CXLExporter.MyUTF8OutputStream(_cmapStringWriter), false, "us-ascii");
			}
			// After ImageElementTransformer no image element has a bytes attribute, so each image
			// starts collecting text here. The return keeps it from the rules and from the cmap
			// mirror.
			if (_parseImages && "image".equalsIgnoreCase(localName) && list.getIndex("bytes") < 0)
			{
                _parsingImage = true;
				_baos = new ByteArrayOutputStream();

                // An image placeholder a style already made is reused, so the icon lands on the
                // shared entry.
                ObjectId imgId = new ObjectId(list.getValue("id"));
                _ii = (ImageInfo)_images.get(imgId);
                if (_ii == null)
                {
                   _ii = new ImageInfo();
                   _ii.id = imgId;
                }
                return;
			}
			// The parts list opens its own mirror, unless the tag sits inside an image being
			// collected.
			if (!_parsingImage && "cmap-parts-list".equalsIgnoreCase(localName))
			{
				_parsingParts = true;
				_partsStringWriter = new StringWriter();
				_partsContentHandler = XMLHelper.createContentHandler(
					new CXLExporter.MyUTF8OutputStream(_partsStringWriter), false, "us-ascii");
			}
		
			// Elements inside the parts list go only to its mirror. Digester never sees them, so
			// no rules fire within it.
			if (_parsingParts)
			{
				for (String prefix : prefixes.keySet())
				{
					String uri = prefixes.get(prefix); 
					_partsContentHandler.startPrefixMapping(prefix, uri);
				}
				_partsContentHandler.startElement(namespaceURI, localName, qName, list);
				return;
			}
			else if (_parsingCmap && !_parsingParts && !_parsingImage)
			{
				for (String prefix : prefixes.keySet())
				{
					String uri = prefixes.get(prefix); 
					_cmapContentHandler.startPrefixMapping(prefix, uri);
				}
				_cmapContentHandler.startElement(namespaceURI, localName, qName, list);
			}
			super.startElement(namespaceURI, localName, qName, list);
        }
        
		@Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
        {
            // Cleared on every end tag, so only the very next endPrefixMapping sees them set.
            _lastEndElementWasCmap = false;
            _lastEndElementWasPartsList = false;
			// The parts-list end tag is mirrored too before the flag drops, and Digester never
			// sees it, matching startElement.
			if (_parsingParts)
			{
				_partsContentHandler.endElement(namespaceURI, localName, qName);
				if ("cmap-parts-list".equalsIgnoreCase(localName))
				{
					_parsingParts = false;
					_lastEndElementWasPartsList = true;
				}
				return;
			}
			else if (_parsingCmap)
			{
				// The cmap end tag is mirrored before leaving cmap mode; the element still goes on
				// to Digester below.
				_cmapContentHandler.endElement(namespaceURI, localName, qName);
				if("cmap".equalsIgnoreCase(localName))
				{
					_parsingCmap = false;
					_lastEndElementWasCmap = true;
				}
			}
            // Ends the image collected since startElement. The text gathered becomes an icon
            // stored under the image id, and the tag is kept from Digester to match its start.
            if ("image".equalsIgnoreCase(localName) && _parsingImage)
            {
                _parsingImage = false;
                _ii.image = new ExtIcon(_baos.toByteArray(), true);
                _images.put(_ii.id, _ii);
                return;
            }
            super.endElement(namespaceURI, localName, qName);
        }
					
		/**
		 * SAX may split text into several calls, so image text is appended to _baos, parts text is
		 * mirrored only, and cmap text is mirrored and also given to Digester.
		 */
		@Override
        public void characters(char buffer[], int start, int length) throws SAXException 
        {
            if(_parsingImage)
			{
                try
				{
                    // The text is turned into bytes with the default charset.
                    _baos.write(new String(buffer, start, length).getBytes());
                }
                catch (IOException xcp)
				{ 
					xcp.printStackTrace(); 
				}
            }
			else if (_parsingParts)
			{
				_partsContentHandler.characters(buffer, start, length);
			}
			else if (_parsingCmap)
			{
				_cmapContentHandler.characters(buffer, start, length);
				super.characters(buffer, start, length);
			}
			else
			{
				super.characters(buffer, start, length);
			}
        }

		/**
		 * True from an image start tag to its end tag.
		 */
		boolean _parsingImage = false;
		boolean _parsingParts = false;
		/**
		 * The image entry being filled while _parsingImage is true.
		 */
		ImageInfo _ii;
		ByteArrayOutputStream _baos;
		private final boolean _parseImages;
        private final boolean _keepCXLString;
        private boolean _parsingCmap;
		private ContentHandler _cmapContentHandler;
		private ContentHandler _partsContentHandler;
		/**
		 * Holds the mirrored parts list; null until a cmap-parts-list start tag.
		 */
		private StringWriter _partsStringWriter;
		private StringWriter _cmapStringWriter;
		private boolean _lastEndElementWasCmap = false;
		private boolean _lastEndElementWasPartsList;
		/**
		 * Mappings reported since the last start tag.
		 */
		private HashMap<String, String> _prefixes = new HashMap<String, String>();
	}
	
	
	/**
	 * Full digester used by getDecodedMapWithXcp and readCXL().
	 */
	protected CXLDigester _d = null;
	/**
	 * Metadata digester used by parseResMetaAndKeepXML, which also captures the cmap text.
	 */
	protected CXLDigester _resMetaDigester = null;
	protected InputStream _inputStream = null;
	
	/**
	 * Installs call-method rules that map element paths to the callbacks here. Digester calls each
	 * method at the element's end, using attributes read at its start or child text. Child rules
	 * therefore run before their parent's, which the pending collections rely on. With resMetaOnly
	 * only res-meta and the map size are read.
	 */
	private void addRules(Digester d, boolean resMetaOnly)
	{
		// Namespace awareness is taken by the parser factory when it is made, which setFeature
		// below does: set it first, so elements match by local name (dc:title as title).
		d.setNamespaceAware(true);
		// Keep the parser from resolving external entities and DTDs.
		try
		{
			// Any feature the parser rejects is printed, and parsing goes on with that parser's
			// defaults.
			d.setFeature("http://xml.org/sax/features/external-general-entities", false);
			d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			d.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception xcp)
		{
			xcp.printStackTrace();
		}
		
		// Set up the nodes and attributes we care about
        d.addSetProperties("CMap");
		d.setNamespaceAware(true);
		
		// RES-META elements.
		d.addCallMethod("*/res-meta/title", "setResTitle", 0);
		d.addCallMethod("*/res-meta/description", "setResDescription", 0);
		d.addCallMethod("*/res-meta/subject", "setResKeywords", 0);
		// Three arguments, each from the body text of a child element; a missing child passes
		// null.
		d.addCallMethod("*/res-meta/rightsHolder", "setResOwner", 3);
		d.addCallParam("*/res-meta/rightsHolder/FN", 0);
		d.addCallParam("*/res-meta/rightsHolder/EMAIL", 1);
		d.addCallParam("*/res-meta/rightsHolder/ORG/Orgname", 2);
		d.addCallMethod("*/res-meta/creator", "setResCreator", 3);
		d.addCallParam("*/res-meta/creator/FN", 0);
		d.addCallParam("*/res-meta/creator/EMAIL", 1);
		d.addCallParam("*/res-meta/creator/ORG/Orgname", 2);
		d.addCallMethod("*/res-meta/contributor", "setResAuthor", 3);
		d.addCallParam("*/res-meta/contributor/FN", 0);
		d.addCallParam("*/res-meta/contributor/EMAIL", 1);
		d.addCallParam("*/res-meta/contributor/ORG/Orgname", 2);
		d.addCallMethod("*/res-meta/extent", "setResSize", 0);
		d.addCallMethod("*/res-meta/created", "setResDateCreated", 0);
		d.addCallMethod("*/res-meta/modified", "setResDateModified", 0);
		d.addCallMethod("*/res-meta/language", "setResLanguage", 0);
		d.addCallMethod("*/res-meta/format", "setResMimeType", 0);
		d.addCallMethod("*/res-meta/type", "setResOtherTypeInfo", 0);
		d.addCallMethod("*/res-meta/source", "setSource", 0);
		d.addCallMethod("*/res-meta/identifier", "setResReferenceURI", 0);
		d.addCallMethod("*/res-meta/relation", "setResLocationURL", 0);
		if (resMetaOnly)
		{
			// The metadata digester reads only width and height from the map element, then stops
			// adding rules.
			d.addCallMethod("cmap/map", "setResMapInfo", 2);
			d.addCallParam("cmap/map", 0, "width");
			d.addCallParam("cmap/map", 1, "height");
			return;
		}

		// CMap.
		d.addCallMethod("cmap/map", "setMapInfo", 6);
		d.addCallParam("cmap/map", 0, "root-id");
		d.addCallParam("cmap/map", 1, "header");
		d.addCallParam("cmap/map", 2, "footer");
		d.addCallParam("cmap/map", 3, "width");
		d.addCallParam("cmap/map", 4, "height");
		d.addCallParam("cmap/map", 5, "default-stylesheet-id");
		// The state and state-is-changeable attributes supply the node's weight values.
		d.addCallMethod("cmap/map/concept-list/concept", "addConcept", 12);
		d.addCallParam("cmap/map/concept-list/concept", 0, "id");
		d.addCallParam("cmap/map/concept-list/concept", 1, "parent-id");
		d.addCallParam("cmap/map/concept-list/concept", 2, "label");
		d.addCallParam("cmap/map/concept-list/concept", 3, "short-comment");
		d.addCallParam("cmap/map/concept-list/concept", 4, "long-comment");
		d.addCallParam("cmap/map/concept-list/concept", 5, "uri");
		d.addCallParam("cmap/map/concept-list/concept", 6, "edit-locked");
		d.addCallParam("cmap/map/concept-list/concept", 7, "state");
		d.addCallParam("cmap/map/concept-list/concept", 8, "state-is-changeable");
		d.addCallParam("cmap/map/concept-list/concept", 9, "group-type");
		d.addCallParam("cmap/map/concept-list/concept", 10, "group-order");
		d.addCallParam("cmap/map/concept-list/concept", 11, "group-connected");
		d.addCallMethod("cmap/map/linking-phrase-list/linking-phrase", "addLinkingPhrase", 12);
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 0, "id");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 1, "parent-id");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 2, "label");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 3, "short-comment");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 4, "long-comment");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 5, "uri");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 6, "edit-locked");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 7, "state");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 8, "state-is-changeable");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 9, "group-type");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 10, "group-order");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase", 11, "group-connected");
		// Fires at the end of each if-rule, before the enclosing linking phrase's own rule, so
		// addNode finds the rules queued.
		d.addCallMethod("cmap/map/linking-phrase-list/linking-phrase/if-rule", "addIfRule", 5);
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 0, "condition-check");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 1, "condition-value");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 2, "result-true");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 3, "result-false");
		d.addCallParam("cmap/map/linking-phrase-list/linking-phrase/if-rule", 4, "reverse-nodes");
		
		// Missing attributes arrive as null; addConnection drops connections without both ends.
		d.addCallMethod("cmap/map/connection-list/connection", "addConnection", 5);
		d.addCallParam("cmap/map/connection-list/connection", 0, "id");
		d.addCallParam("cmap/map/connection-list/connection", 1, "parent-id");
		d.addCallParam("cmap/map/connection-list/connection", 2, "from-id");
		d.addCallParam("cmap/map/connection-list/connection", 3, "to-id");
		d.addCallParam("cmap/map/connection-list/connection", 4, "isBidirectional");
		
		// The group's rule fires after those of its resource children, which queue links for it.
		d.addCallMethod("cmap/map/resource-group-list/resource-group", "addResourceGroup", 2);
		d.addCallParam("cmap/map/resource-group-list/resource-group", 0, "parent-id");
		d.addCallParam("cmap/map/resource-group-list/resource-group", 1, "group-type");

		d.addCallMethod("cmap/map/resource-group-list/resource-group/resource", "addResourceLink", 10);
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 0, "id");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 1, "label");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 2, "description");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 3, "resource-name");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 4, "resource-mimetype");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 5, "resource-server-id");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 6, "resource-folder-id");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 7, "resource-id");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 8, "resource-url");
		d.addCallParam("cmap/map/resource-group-list/resource-group/resource", 9, "focus-entity-id");

		// 31 arguments in the fixed order addConceptAppearance declares; any attribute not present
		// arrives as null.
		d.addCallMethod("cmap/map/concept-appearance-list/concept-appearance", "addConceptAppearance", 31);
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 0, "id");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 1, "x");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 2, "y");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 3, "width");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 4, "height");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 5, "min-width");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 6, "min-height");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 7, "max-width");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 8, "expanded");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 9, "draw-order");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 10, "font-name");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 11, "font-size");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 12, "font-style");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 13, "font-color");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 14, "font-leading");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 15, "blank-line-height");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 16, "text-margin");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 17, "text-alignment");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 18, "background-color");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 19, "background-image");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 20, "background-image-style");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 21, "background-image-layout");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 22, "border-color");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 23, "border-style");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 24, "border-thickness");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 25, "border-shape");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 26, "border-shape-rrarc");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 27, "shadow-color");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 28, "stylesheet-id");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 29, "group-child-spacing");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance", 30, "group-parent-spacing");
		
		// Localized styles fire before their appearance, which then takes them from _vLocalStyles.
		d.addCallMethod("cmap/map/concept-appearance-list/concept-appearance/localized-style", "addLocalizedStyle", 6);
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 0, "begin");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 1, "end");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 2, "font-name");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 3, "font-size");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 4, "font-style");
		d.addCallParam("cmap/map/concept-appearance-list/concept-appearance/localized-style", 5, "font-color");

		d.addCallMethod("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", "addLinkingPhraseAppearance", 31);
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 0, "id");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 1, "x");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 2, "y");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 3, "width");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 4, "height");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 5, "min-width");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 6, "min-height");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 7, "max-width");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 8, "expanded");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 9, "draw-order");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 10, "font-name");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 11, "font-size");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 12, "font-style");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 13, "font-color");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 14, "font-leading");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 15, "blank-line-height");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 16, "text-margin");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 17, "text-alignment");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 18, "background-color");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 19, "background-image");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 20, "background-image-style");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 21, "background-image-layout");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 22, "border-color");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 23, "border-style");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 24, "border-thickness");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 25, "border-shape");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 26, "border-shape-rrarc");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 27, "shadow-color");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 28, "stylesheet-id");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 29, "group-child-spacing");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance", 30, "group-parent-spacing");
		
		d.addCallMethod("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", "addLocalizedStyle", 6);
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 0, "begin");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 1, "end");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 2, "font-name");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 3, "font-size");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 4, "font-style");
		d.addCallParam("cmap/map/linking-phrase-appearance-list/linking-phrase-appearance/localized-style", 5, "font-color");

		d.addCallMethod("cmap/map/connection-appearance-list/connection-appearance", "addConnectionAppearance", 10);
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 0, "id");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 1, "from-pos");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 2, "to-pos");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 3, "draw-order");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 4, "color");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 5, "style");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 6, "thickness");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 7, "type");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 8, "arrowhead");
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance", 9, "stylesheet-id");
		
		// Each control point is queued for the connection appearance that encloses it.
		d.addCallMethod("cmap/map/connection-appearance-list/connection-appearance/control-point", "addConnectionPoint", 2);
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance/control-point", 0, "x");	
		d.addCallParam("cmap/map/connection-appearance-list/connection-appearance/control-point", 1, "y");

		d.addCallMethod("cmap/map/resource-appearance-list/resource-appearance", "addResourceLinkAppearance", 7);
		d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 0, "id");
		d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 1, "font-name");
		d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 2, "font-size");
		d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 3, "font-style");
		d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 4, "font-color");
		d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 5, "background-color");
		d.addCallParam("cmap/map/resource-appearance-list/resource-appearance", 6, "stylesheet-id");
		
		// The style children listed next fire before this rule and fill _htStyles, which
		// addStyleSheet then takes.
		d.addCallMethod("cmap/map/style-sheet-list/style-sheet", "addStyleSheet", 3);
		d.addCallParam("cmap/map/style-sheet-list/style-sheet", 0, "id");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet", 1, "name");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet", 2, "parent-id");
		
		d.addCallMethod("cmap/map/style-sheet-list/style-sheet/map-style", "addStyleSheetMapStyle", 7);
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 0, "background-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 1, "background-image");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 2, "image-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 3, "image-top-left");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 4, "image-bottom-right");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 5, "width");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/map-style", 6, "height");
		
		d.addCallMethod("cmap/map/style-sheet-list/style-sheet/concept-style", "addStyleSheetConceptStyle", 23);
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 0, "font-name");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 1, "font-size");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 2, "font-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 3, "font-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 4, "font-leading");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 5, "blank-line-height");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 6, "text-margin");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 7, "text-alignment");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 8, "background-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 9, "background-image");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 10, "background-image-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 11, "background-image-layout");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 12, "border-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 13, "border-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 14, "border-thickness");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 15, "border-shape");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 16, "border-shape-rrarc");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 17, "shadow-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 18, "min-width");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 19, "min-height");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 20, "max-width");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 21, "group-child-spacing");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/concept-style", 22, "group-parent-spacing");
		
		d.addCallMethod("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", "addStyleSheetLinkingPhraseStyle", 23);
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 0, "font-name");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 1, "font-size");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 2, "font-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 3, "font-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 4, "font-leading");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 5, "blank-line-height");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 6, "text-margin");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 7, "text-alignment");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 8, "background-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 9, "background-image");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 10, "background-image-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 11, "background-image-layout");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 12, "border-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 13, "border-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 14, "border-thickness");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 15, "border-shape");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 16, "border-shape-rrarc");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 17, "shadow-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 18, "min-width");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 19, "min-height");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 20, "max-width");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 21, "group-child-spacing");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/linking-phrase-style", 22, "group-parent-spacing");
		
		d.addCallMethod("cmap/map/style-sheet-list/style-sheet/connection-style", "addStyleSheetConnectionStyle", 5);
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 0, "color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 1, "style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 2, "thickness");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 3, "type");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/connection-style", 4, "arrowhead");
		
		d.addCallMethod("cmap/map/style-sheet-list/style-sheet/resource-style", "addStyleSheetResourceStyle", 5);
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 0, "font-name");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 1, "font-size");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 2, "font-style");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 3, "font-color");
		d.addCallParam("cmap/map/style-sheet-list/style-sheet/resource-style", 4, "background-color");
		
		// Extra Info List.
		d.addCallMethod("cmap/map/extra-properties-list/properties-list", "addExtraPropertyList", 1);
		d.addCallParam("cmap/map/extra-properties-list/properties-list", 0, "id");
		d.addCallMethod("cmap/map/extra-properties-list/properties-list/property", "addExtraProperty", 2);
		d.addCallParam("cmap/map/extra-properties-list/properties-list/property", 0, "key");
		d.addCallParam("cmap/map/extra-properties-list/properties-list/property", 1, "value");

		// Extra Graphical Info List.
		d.addCallMethod("cmap/map/extra-graphical-properties-list/properties-list", "addExtraGraphicalPropertyList", 1);
		d.addCallParam("cmap/map/extra-graphical-properties-list/properties-list", 0, "id");
		d.addCallMethod("cmap/map/extra-graphical-properties-list/properties-list/property", "addExtraProperty", 2);
		d.addCallParam("cmap/map/extra-graphical-properties-list/properties-list/property", 0, "key");
		d.addCallParam("cmap/map/extra-graphical-properties-list/properties-list/property", 1, "value");
	}	
}
