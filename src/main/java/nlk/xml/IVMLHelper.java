/*
 * Converts between an IVML file and the in-memory concept map with its annotation, presentation,
 * discussion-thread and soup parts. Export serializes each part to a fixed-named XML file in a
 * temporary directory beside the target. It then runs cxl2ivml.xsl over cmap.xml, rewrites
 * namespace prefixes with a StAX pass, and escapes newlines inside attribute values into the final
 * file. Import upgrades the input with one stylesheet, splits it into per-part files with further
 * stylesheets, decodes each file and wraps the results in an in-memory MyResourceReader that
 * carries the other parts as secondary readers. Both directions check the optional progress dialog
 * for abort before each step, resolve stylesheet hrefs to files in a given directory through
 * MyURIResolver, and delete the temporary directory in a finally block.
 */
package nlk.xml;

import core.util.CoreProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.dtclient.DTLinksPart;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.resio.ResioXcp;
import nlk.mapHistory.MapHistory;
import nlk.presentation.PresentationList;
import nlk.soup.client.SoupClient;
import nlk.util.SimpleCMapComp;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This Class Implements the IVML Modifier. It transforms IVML resource data to the internal data
 * resources and viceversa.
 */
public class IVMLHelper {

	/**
	 * Character reference for a line feed, written in place of a raw newline inside attribute
	 * values. XML attribute-value normalization turns a literal newline into a space when the file
	 * is read back, but a character reference keeps the newline.
	 */
	public static final String ESCAPED_NEW_LINE = "&#10;"; //$NON-NLS-1$

	/**
	 * Runs the export pipeline; a null dialog means the export is never aborted. A null part
	 * becomes an "<empty/>" placeholder file, so every part file exists in the temporary
	 * directory. If an abort is seen before the final block, the method returns normally without
	 * writing ivmlFile. Any exception propagates after the finally block has removed the temporary
	 * files.
	 */
	public static void toIVML(File ivmlFile,
							  ConceptMap cmap,
							  Annotations annotationsPart,
							  PresentationList presentationsPart,
							  DTLinksPart dtPart,
							  SoupClient soupPart,
							  MapHistory recorderPart,
							  CoreProgressDialog dlg)
							  throws IOException,
							         XMLStreamException,
							         FactoryConfigurationError,
							         ItemNotFoundXcp,
							         IllegalArgumentException,
							         TransformerFactoryConfigurationError,
							         TransformerException,
							         SAXException {

		// Declared outside the try so the finally block can clean up. If ivmlFile has no parent,
		// File(null, name) resolves the directory against the working directory.
		File tempDir = null;
		try {
			// Create temporary directory
			tempDir = getTempDir("IVML2CXL", ivmlFile.getParentFile()); //$NON-NLS-1$

			// Holds one timing line per completed step; the lines are printed only after every
			// step has run without an exception.
			ArrayList instrumentation = new ArrayList();

			// Export cmap part
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				File cmapFile = new File(tempDir,"cmap.xml"); //$NON-NLS-1$
				SimpleCMapComp.setResourceLinkURLs(cmap);
				// The ConceptMap overload is chosen at compile time and writes the map through
				// CXLExporter as UTF-8.
				writeOutXMLPart(
						"cmap.xml", //$NON-NLS-1$
						tempDir,
						cmap
						);
				// Elapsed milliseconds divided by 1000.0 give seconds as a double, for example
				// 1534 ms becomes 1.534 seconds.
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML ->         Cmap Part " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Export annotations part
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				OMElement annotations = null;
				// With no annotations part the element stays null, and the OMElement overload then
				// writes the "<empty/>" placeholder instead.
				if (annotationsPart != null) {
					annotations = AnnotationsXMLHelper.toXML(annotationsPart);
				}
				// A second abort check follows the conversion, which may be slow, so a cancel
				// during toXML skips the write. The timing line is still recorded.
				if (dlg == null || !dlg.checkAbort()) {
					writeOutXMLPart(
							"annotations.xml", //$NON-NLS-1$
							tempDir,
							annotations
							);
				}
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML ->  Annotations Part " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}
			
			// Export presentations part
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				// Same pattern as the annotations step: convert when present, check abort again,
				// then write the element or the placeholder.
				OMElement presentations = null;
				if (presentationsPart != null) {
					presentations = PresentationXMLHelper.toXML(presentationsPart, cmap, annotationsPart);
				}
				if (dlg == null || !dlg.checkAbort()) {
					writeOutXMLPart(
							"presentations.xml", //$NON-NLS-1$
							tempDir,
							presentations
							);
				}
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML -> Presentation Part " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Export DT part
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				// The discussion-thread part is prepared with setResourceLinkURLs and then
				// converted, in that order, before being written.
				OMElement dt = null;
				if (dtPart != null) {
					DTLinksPartXMLHelper.setResourceLinkURLs(dtPart);
					dt = DTLinksPartXMLHelper.toXML(dtPart);
				}
				if (dlg == null || !dlg.checkAbort()) {
					writeOutXMLPart(
							"dt.xml", //$NON-NLS-1$
							tempDir,
							dt
							);
				}
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML ->           DT Part " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Export soup part
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				// The soup part follows the same convert, recheck and write sequence, with a
				// placeholder when it is null.
				OMElement soup = null;
				if (soupPart != null)
					soup = SoupClientXMLHelper.toXML(soupPart);
				if (dlg == null || !dlg.checkAbort()) {
					writeOutXMLPart(
							"soup.xml", //$NON-NLS-1$
							tempDir,
							soup);
				}
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML ->         Soup Part " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			//Export recorder part
			if (dlg == null || !dlg.checkAbort()) {
				// The element is null here, so recorder.xml always receives the "<empty/>"
				// placeholder. No timing line is recorded for this step.
				OMElement recorder = null;
				if (dlg == null || !dlg.checkAbort()) {
					writeOutXMLPart(
							"recorder.xml", //$NON-NLS-1$
							tempDir,
							recorder
							);
				}
			}

			// Transform CXL to IVML
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				// Intermediate output of the stylesheet, which later passes read and which is
				// deleted with the temporary directory.
				File tempIVMLFile = new File(tempDir, "ivml.xml"); //$NON-NLS-1$
				// cmap.xml is the main input, and hrefs the stylesheet resolves at run time are
				// looked up as file names in tempDir, where the other part files were just
				// written.
				applyTransform(
						"/nlk/xml/xslt/cxl2ivml.xsl", //$NON-NLS-1$
						new File(tempDir,"cmap.xml"), //$NON-NLS-1$
						tempIVMLFile,
						tempDir); //$NON-NLS-1$
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML ->      cxl2ivml.xsl " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$

				// Rewrite the document through StAX to normalize namespace prefixes
				start = System.currentTimeMillis();
				File optimizedIVMLFile = new File(tempDir, "optimized-ivml.xml"); //$NON-NLS-1$
				// Copies the transform output through StAX so the known namespaces are declared
				// once on the root and their prefixes are reused throughout.
				optimize(tempIVMLFile, optimizedIVMLFile);
				total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML ->     optimization2 " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$

				// Escape new lines in attributes
				start = System.currentTimeMillis();
				// The only write outside the temporary directory. This block checks for abort only
				// on entry, so once the transform starts, the target file is written unless an
				// exception occurs.
				escapeNewLinesInAttributes(optimizedIVMLFile, ivmlFile);
				total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toIVML ->  escapingNewLines " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Skipped when any step throws, although the finally block still removes the temporary
			// files.
			System.out.println("========================== IVMLHelper::Instrumentation ====================== "); //$NON-NLS-1$
			for (int i = 0; i < instrumentation.size(); i++) {
				System.out.println(instrumentation.get(i));
			}
			System.out.println("============================================================================= "); //$NON-NLS-1$

		}
		finally {
			// Remove temporary files
			cleanUpTempFiles(tempDir);
		}

	}

	/**
	 * Returns true when the XPath "ivml:ivml/ivml:appdata/cxl:map" has an empty string value, that
	 * is, no such element or one with no text content. Returns false when the element has text,
	 * and also when reading or parsing fails, after printing the stack trace.
	 */
	public static boolean needsFixingPositions(File ivmlFile) {
	    	
    	try {
            
            // Create the namespace context
            NamespaceContext ctx =
            new NamespaceContext() {
                        
                // The empty prefix and "cxl" map to the same map namespace, and unknown prefixes
                // map to no namespace. A null prefix throws IllegalArgumentException, as the
                // NamespaceContext contract requires.
                public String getNamespaceURI(String prefix) {
                    if (prefix != null) {
                        if (prefix.equals("")) //$NON-NLS-1$
                            return "http://cmap.quadenia.us/xml/cmap/"; //$NON-NLS-1$
                        else if (prefix.equals("cxl")) //$NON-NLS-1$
                            return "http://cmap.quadenia.us/xml/cmap/"; //$NON-NLS-1$
                        else if (prefix.equals("ivml")) //$NON-NLS-1$
                            return "urn:ivml"; //$NON-NLS-1$
                        else if (prefix.equals("dcterms")) //$NON-NLS-1$
                            return "http://purl.org/dc/terms/"; //$NON-NLS-1$
                        else if (prefix.equals("dc")) //$NON-NLS-1$
                            return "http://purl.org/dc/elements/1.1/"; //$NON-NLS-1$
                        else if (prefix.equals("vcard")) //$NON-NLS-1$
                            return "http://www.w3.org/2001/vcard-rdf/3.0#"; //$NON-NLS-1$
                        else
                            return ""; //$NON-NLS-1$
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
        
                // Reverse of the mapping above, so the map namespace reports "cxl" and never the
                // empty prefix. Unknown URIs give null.
                public String getPrefix(String namespaceURI) {
                    if (namespaceURI != null) {
                        if (namespaceURI.equals("http://cmap.quadenia.us/xml/cmap/")) //$NON-NLS-1$
                            return "cxl"; //$NON-NLS-1$
                        else if (namespaceURI.equals("urn:ivml")) //$NON-NLS-1$
                            return "ivml"; //$NON-NLS-1$
                        else if (namespaceURI.equals("http://purl.org/dc/terms/")) //$NON-NLS-1$
                            return "dcterms"; //$NON-NLS-1$
                        else if (namespaceURI.equals("http://purl.org/dc/elements/1.1/")) //$NON-NLS-1$
                            return "dc"; //$NON-NLS-1$
                        else if (namespaceURI.equals("http://www.w3.org/2001/vcard-rdf/3.0#")) //$NON-NLS-1$
                            return "vcard"; //$NON-NLS-1$
                        else
                            return null;
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
        
                // Yields at most one prefix, namely the one getPrefix picks for the URI.
                public Iterator getPrefixes(String namespaceURI) {
                    ArrayList prefixes = new ArrayList();
                    String prefix = getPrefix(namespaceURI);
                    if (prefix != null)
                        prefixes.add(prefix);
                    return prefixes.iterator();
                }
                            
            };
            
            // Create an XPath compiler instance
            XPath xpath = XPathFactory.newInstance().newXPath();
    
            // Set the namespace context
            xpath.setNamespaceContext(ctx);
    
            // Evaluate XPath
            FileInputStream input = null;
    
            try {
    
                input = new FileInputStream(ivmlFile);
                InputSource source = new InputSource(input);
                // Namespace awareness is needed for the prefixed XPath steps to match elements.
                // External entities and external DTD loading are switched off, so parsing reads
                // only this file.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
                Document document = dbf.newDocumentBuilder().parse(source);
                String result = xpath.evaluate("ivml:ivml/ivml:appdata/cxl:map", document); //$NON-NLS-1$
                
                // XPath.evaluate returns the string value of the first matching node, so an absent
                // element and an element without text both reach this return.
                if (result == null || result.length() == 0)
                    return true;
                
            }
            finally {
                // The stream is closed whether parsing succeeds or throws. An IOException from
                // close is caught by the outer handler, which returns false.
                if (input != null)
                    input.close();
            }
            
            // Reached only when the map element has a non-empty string value.
            return false;
        
        }
        catch (Exception xcp) {
            // Any failure, such as a missing file or malformed XML, is printed here, and the
            // method then reports false.
            xcp.printStackTrace();
        }
        
        return false;

	}

	/**
	 * Runs the import pipeline and returns a reader whose readObject gives the decoded ConceptMap.
	 * It returns null when an abort is seen before the reader is built or when no map was decoded.
	 * Other parts are attached as secondary readers only when they decoded to non-null values.
	 * Temporary files are removed even when an exception propagates.
	 */
	public static ResourceReader toCXL(File ivmlFile, CoreProgressDialog dlg)
	throws
	TransformerFactoryConfigurationError,
	TransformerException,
	IOException,
	XMLStreamException,
	FactoryConfigurationError,
	IllegalArgumentException,
	InvalidParameterXcp,
	DuplicateElementXcp {

		File tempDir = null;
		ResourceReader reader = null;
		try {
			// Create temporary directory
			tempDir = getTempDir("IVML2CXL", ivmlFile.getParentFile()); //$NON-NLS-1$ 
			// Fixed names for every intermediate file. The stylesheets run with tempDir as their
			// base directory, so hrefs they resolve at run time name files here.
			File ivml17File        = new File(tempDir, "ivml17.ivml"); //$NON-NLS-1$
			File cmapFile          = new File(tempDir, "cmap.xml"); //$NON-NLS-1$
			File dtFile            = new File(tempDir, "dt.xml"); //$NON-NLS-1$
			File soupFile          = new File(tempDir, "soup.xml"); //$NON-NLS-1$
			File annotationsFile   = new File(tempDir, "annotations.xml"); //$NON-NLS-1$
			File presentationsFile = new File(tempDir, "presentations.xml"); //$NON-NLS-1$
			File recorderFile      = new File(tempDir, "recorder.xml"); //$NON-NLS-1$
			File cmapFilePosTranslated = new File(tempDir, "cmap-step1.xml"); //$NON-NLS-1$

			ArrayList instrumentation = new ArrayList();

			if (dlg == null || !dlg.checkAbort()) {
				// Update to 1.7
				long start = System.currentTimeMillis();
				// This first transform uses the input file's own directory as its base, so any
				// hrefs it resolves are looked up beside the original file, not in tempDir. Every
				// later extraction reads its output, ivml17File.
				applyTransform(
						"/nlk/xml/xslt/ivml-1.2_to_ivml-1.7.xsl", //$NON-NLS-1$
						ivmlFile,
						ivml17File,
						ivmlFile.getParentFile()); //$NON-NLS-1$
		long total = System.currentTimeMillis() - start;
		instrumentation.add("IVMLHelper::toCXL -> ivml-1.2_to_ivml-1.7.xsl " + //$NON-NLS-1$
				(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Transform cmap .. extract only XML part
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				// Map extraction is a two-step chain: the output goes to cmap-step1.xml, which the
				// position-translation step then reads. The order matters because the decoder
				// reads only cmap.xml.
				applyTransform(
						"/nlk/xml/xslt/ivml2cxl.xsl", //$NON-NLS-1$
						ivml17File,
						cmapFilePosTranslated,
						tempDir);
		long total = System.currentTimeMillis() - start;
		instrumentation.add("IVMLHelper::toCXL ->             ivml2cxl.xsl " + //$NON-NLS-1$
				(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

	     // Perform coordinates translation
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				// Produces cmap.xml, the sole input of the CXL decoding step below.
				applyTransform(
						"/nlk/xml/xslt/cxl_pos_translation.xsl", //$NON-NLS-1$
						cmapFilePosTranslated,
						cmapFile,
						tempDir);
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toCXL ->  cxl_pos_translation.xsl " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Extract DT
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				// Each extraction reads the upgraded file independently, so they do not depend on
				// each other's output.
				applyTransform(
						"/nlk/xml/xslt/ivml2dt.xsl", //$NON-NLS-1$
						ivml17File,
						dtFile,
						tempDir);
		long total = System.currentTimeMillis() - start;
		instrumentation.add("IVMLHelper::toCXL ->              ivml2dt.xsl " + //$NON-NLS-1$
				(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Extract Soup
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				applyTransform(
						"/nlk/xml/xslt/ivml2soup.xsl", //$NON-NLS-1$
						ivml17File,
						soupFile,
						tempDir); //$NON-NLS-1$
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toCXL ->            ivml2soup.xsl " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Extract Annotations
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				applyTransform(
						"/nlk/xml/xslt/ivml2annotations.xsl", //$NON-NLS-1$
						ivml17File,
						annotationsFile,
						tempDir); //$NON-NLS-1$
		long total = System.currentTimeMillis() - start;
		instrumentation.add("IVMLHelper::toCXL ->     ivml2annotations.xsl " + //$NON-NLS-1$
				(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Extract presentations
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				applyTransform(
						"/nlk/xml/xslt/ivml2presentation.xsl", //$NON-NLS-1$
						ivml17File,
						presentationsFile,
						tempDir); //$NON-NLS-1$
		long total = System.currentTimeMillis() - start;
		instrumentation.add("IVMLHelper::toCXL ->    ivml2presentation.xsl " + //$NON-NLS-1$
				(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Extract history
			if (dlg == null || !dlg.checkAbort()) {
				long start = System.currentTimeMillis();
				applyTransform(
						"/nlk/xml/xslt/ivml2recorder.xsl", //$NON-NLS-1$
						ivml17File,
						recorderFile,
						tempDir); //$NON-NLS-1$
				long total = System.currentTimeMillis() - start;
				instrumentation.add("IVMLHelper::toCXL ->        ivml2recorder.xsl " + //$NON-NLS-1$
						(total / 1000.0) + " seconds"); //$NON-NLS-1$
			}

			// Create reader and load parts
			FileInputStream fis = null;
			// Decode cmap part
			ConceptMap cmap = null;
			if (dlg == null || !dlg.checkAbort()) {
				try {
					fis = new FileInputStream(cmapFile);
					long start = System.currentTimeMillis();
					// The decoded map supplies the id that the discussion-thread and annotation
					// decoders receive below, so it must be decoded first.
					cmap = CXLImporter.getDecodedMap(fis);
					long total = System.currentTimeMillis() - start;
					instrumentation.add("IVMLHelper::toCXL ->             Decoding CXL " + //$NON-NLS-1$
							(total / 1000.0) + " seconds"); //$NON-NLS-1$
				}
				finally {
					if (fis != null) {
						fis.close();
						fis = null;
					}
				}
			}

			// Decode DT part
			DTLinksPart dtPart = null;
			if (dlg == null || !dlg.checkAbort()) {
				try {
					fis = new FileInputStream(dtFile);
					// When loadXML yields null, the part stays null, no timing line is added, and
					// no secondary reader is registered for it.
					OMElement dtXML = XMLHelper.loadXML(fis);
					if (dtXML != null) {
						long start = System.currentTimeMillis();
						// Get the DT part from the appData
						if (cmap != null) {
							dtPart = DTLinksPartXMLHelper.fromXML(dtXML, cmap.getId());
						}
						else {
							dtPart = DTLinksPartXMLHelper.fromXML(dtXML);
						}
						long total = System.currentTimeMillis() - start;
						instrumentation.add("IVMLHelper::toCXL ->              Decoding DT " + //$NON-NLS-1$
								(total / 1000.0) + " seconds"); //$NON-NLS-1$
					}
				}
				finally {
					if (fis != null) {
						fis.close();
						fis = null;
					}
				}
			}

			// Decode Soup
			SoupClient soupPart = null;
			if (dlg == null || !dlg.checkAbort()) {
				try {
					fis = new FileInputStream(soupFile);
					OMElement soupXML = XMLHelper.loadXML(fis);
					if (soupXML != null) {
						long start = System.currentTimeMillis();
						soupPart = SoupClientXMLHelper.fromXML(soupXML);
						long total = System.currentTimeMillis() - start;
						instrumentation.add("IVMLHelper::toCXL ->            Decoding Soup " + //$NON-NLS-1$
								(total / 1000.0) + " seconds"); //$NON-NLS-1$
					}
				}
				finally {
					if (fis != null) {
						fis.close();
						fis = null;
					}
				}
			} 

			//Decode Annotations
			Annotations annotations = null;
			if (dlg == null || !dlg.checkAbort()) {
				try {
					fis = new FileInputStream(annotationsFile);
					OMElement annotationsXML = XMLHelper.loadXML(fis);
					if (annotationsXML != null) {
						long start = System.currentTimeMillis();
						// Get the annotations part from the appData
						if (cmap != null) {
							// Same choice as for discussion threads: the map id is passed when a
							// map was decoded.
							annotations = AnnotationsXMLHelper.fromXML(annotationsXML, cmap.getId());
						}
						else {
							annotations = AnnotationsXMLHelper.fromXML(annotationsXML);						
						}
						long total = System.currentTimeMillis() - start;
						instrumentation.add("IVMLHelper::toCXL ->     Decoding Annotations " + //$NON-NLS-1$
								(total / 1000.0) + " seconds"); //$NON-NLS-1$
					}
				}
				finally {
					if (fis != null) {
						fis.close();
						fis = null;
					}
				}
			}

			// Decode presentations
			PresentationList presentations = null;
			if (dlg == null || !dlg.checkAbort()) {
				try {
					fis = new FileInputStream(presentationsFile);
					OMElement presentationXML = XMLHelper.loadXML(fis);
					if (presentationXML != null) {
						long start = System.currentTimeMillis();
						// The cast throws ClassCastException if fromXML returns anything other
						// than a PresentationList.
						presentations = (PresentationList)PresentationXMLHelper.fromXML(presentationXML);
						long total = System.currentTimeMillis() - start;
						instrumentation.add("IVMLHelper::toCXL ->   Decoding Presentations " + //$NON-NLS-1$
								(total / 1000.0) + " seconds"); //$NON-NLS-1$
					}
				}
				finally {
					if (fis != null) {
						fis.close();
						fis = null;
					}
				}
			}

			// Decode recorder
			MapHistory recorderPart = null;
			if (dlg == null || !dlg.checkAbort()) {
				try {
					fis = new FileInputStream(recorderFile);
					OMElement recorderXML = XMLHelper.loadXML(fis);
					if (recorderXML != null) {
						recorderPart = null;
					}
				}
				finally {
					if (fis != null) {
						fis.close();
						fis = null;
					}
				}
			}

			// No reader is built when the map failed to decode, even if other parts decoded, so
			// the method then returns null.
			if ((dlg == null || !dlg.checkAbort()) && cmap != null) {
				// Put all the parts into the reader
				MyResourceReader cmapReader = new MyResourceReader(cmap.getResourceInfoRef(), cmap);
				Hashtable secondaryReaders = new Hashtable();
				if (dtPart != null) {
					// These string keys are how consumers of getSecondaryResourceReaders find each
					// part. A Hashtable rejects null values, which is why each put is guarded.
					secondaryReaders.put("DiscussionThreadInfo",  //$NON-NLS-1$
							new MyResourceReader(
									dtPart.getResourceInfoRef(),
									dtPart));
				}
				if (soupPart != null) {
					secondaryReaders.put(
							"soup_client_part", //$NON-NLS-1$
							new MyResourceReader(soupPart));
				}
				if (annotations != null) {
					secondaryReaders.put(
							"Annotations", //$NON-NLS-1$
							new MyResourceReader(annotations.getResourceInfoRef(), annotations));
				}
				if (presentations != null) {
					secondaryReaders.put(
							"presentation", //$NON-NLS-1$
							new MyResourceReader(presentations));
				}
				if (recorderPart != null) {
					secondaryReaders.put(
							"MapHistory", //$NON-NLS-1$
							new MyResourceReader(presentations));
				}
				// Attached only to the map reader, so the part readers report no secondary readers
				// of their own.
				cmapReader.putSecondaryResourceReaders(secondaryReaders);
				reader = cmapReader;
			}

			System.out.println("========================== IVMLHelper::Instrumentation ====================== ");//$NON-NLS-1$ 
			for (int i = 0; i < instrumentation.size(); i++) {
				System.out.println(instrumentation.get(i));
			}
			System.out.println("============================================================================= "); //$NON-NLS-1$
		}
		finally {
			// Remove temporary files
			cleanUpTempFiles(tempDir);
		}

		// Null when aborted or when no map was decoded; otherwise the reader built above.
		return reader;

	}

	/**
	 * Writes the map as CXL in UTF-8. The writer is flushed before it is closed so buffered
	 * characters reach the file. Closing the writer also closes fos, so the later close has no
	 * further effect.
	 */
	private static void writeOutXMLPart(String fileName, File parent, ConceptMap cmap)
	throws IOException,
	SAXException {
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		File f = null;
		f = new File(parent, fileName);
		try {
			fos    = new FileOutputStream(f);
			writer = new OutputStreamWriter(fos, "UTF-8"); //$NON-NLS-1$
			CXLExporter.writeEncodedMap(cmap, writer);
		}
		finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Writes the string as UTF-8. A null string produces an empty file of zero bytes.
	 */
	private static void writeOutXMLPart(String fileName, File parent, String XML)
	throws IOException {
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		File f = null;
		f = new File(parent, fileName);
		try {
			fos = new FileOutputStream(f);
			writer = new OutputStreamWriter(fos, "UTF-8"); //$NON-NLS-1$
			if (XML != null) {
				writer.write(XML);
			}
		}
		finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Writes the element through XMLHelper.saveXML. A null element is replaced by the root-only
	 * document "<empty/>", so the file is still well-formed XML for a stylesheet or loader to
	 * read.
	 */
	private static void writeOutXMLPart(String fileName, File parent, OMElement XML)
	throws IOException,
	XMLStreamException,
	FactoryConfigurationError {
		if (XML == null) {
			writeOutXMLPart(fileName, parent, "<empty/>"); //$NON-NLS-1$
			return;
		}
		FileOutputStream fos = null;
		File f = null;
		f = new File(parent, fileName);
		try {
			fos = new FileOutputStream(f);
			XMLHelper.saveXML(XML, fos, true);
		}
		finally {
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Picks the first unused name under dir and creates it. For example, with prefix "IVML2CXL" it
	 * tries ".tempIVML2CXL", then ".tempIVML2CXL0", ".tempIVML2CXL1" and so on, incrementing the
	 * counter after each name that already exists.
	 */
	private static File getTempDir(String prefix, File dir) {
		File tempDir = new File(dir, ".temp" + prefix); //$NON-NLS-1$
		int i = 0;
		while (tempDir.exists()) {
			tempDir = new File(dir, ".temp" + prefix + i); //$NON-NLS-1$
			i++;
		}
		tempDir.mkdir();
		return tempDir;
	}

	/**
	 * A null or missing directory is a no-op. Only files directly inside the directory are deleted
	 * before the directory itself.
	 */
	private static void cleanUpTempFiles(File tempDir) {
		if (tempDir != null &&
				tempDir.exists() &&
				tempDir.isDirectory()) {
			System.out.println("IVMLMod::cleanUpTempFiles deleting temporary files"); //$NON-NLS-1$
			// Remove temp files
			File[] tempFiles = tempDir.listFiles();
			for (int i = 0; i < tempFiles.length; i++) {
				tempFiles[i].delete();
			}
			tempDir.delete();
		}
	}

	/**
	 * Wraps the stylesheet stream loaded from the classpath for the TransformerFactory.
	 */
	private static Source getSource(InputStream stream) throws IOException {
		return new StreamSource(stream);
	}

	private static Result getResult(OutputStream stream) throws IOException {
		return new StreamResult(stream);
	}

	/**
	 * Builds a namespace-aware SAX source with external entities and external DTD loading switched
	 * off. Both transformation inputs and resolver results go through this parser. Parser setup
	 * failures are rethrown as TransformerException, so callers handle a single exception type.
	 */
	private static Source getXMLSource(InputSource input) throws TransformerException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			XMLReader xmlReader = spf.newSAXParser().getXMLReader();
			return new SAXSource(xmlReader, input);
		}
		catch (ParserConfigurationException e) {
			throw new TransformerException(e);
		}
		catch (SAXException e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * Loads the stylesheet from the classpath and creates a new TransformerFactory and Transformer
	 * on every call. The result file is created before the transform runs, so a failed transform
	 * leaves a partial result behind until the temporary directory is removed.
	 */
	private static void applyTransform(String xsltFile, File source, File result, File baseDir)
	throws TransformerFactoryConfigurationError,
	TransformerException,
	IOException {
		Source xslt = getSource((IVMLHelper.class).getResourceAsStream(xsltFile));
		FileInputStream fisSource = null;
		FileOutputStream fosResult = null;

		try {
			// Perform transformations
			fisSource  = new FileInputStream(source);
			fosResult = new FileOutputStream(result);
			Source xmlSource   = getXMLSource(new InputSource(fisSource));
			Result xmlResult   = getResult(fosResult);
			Transformer transformer = TransformerFactory
			.newInstance()
			.newTransformer(xslt);
			// With a base directory set, hrefs the transformation resolves at run time, such as
			// those from document(), are read as files under it.
			if (baseDir != null)
				transformer.setURIResolver(new MyURIResolver(baseDir, source));
			transformer.transform(xmlSource, xmlResult);
		}
		finally {
			if (fisSource != null)
				fisSource.close();
			if (fosResult != null)
				fosResult.close();
		}
	}

	/**
	 * Copies the document event by event. The default namespace and the five known prefixes are
	 * declared once, on the first element, and reused everywhere. A new declaration is emitted
	 * only for a namespace not yet bound. Comments, the DTD and the input's own document start and
	 * end are not copied.
	 */
	private static void optimize(File ivmlSource, File ivmlResult)
	throws XMLStreamException,
	FactoryConfigurationError,
	IOException {
		// I/O for the reader and the writer
		FileInputStream input = null;
		FileOutputStream output = null;

		// The Stax reader and writer
		XMLEventReader reader = null;
		XMLEventWriter writer = null;

		// Stax-style event factory
		XMLEventFactory factory = XMLEventFactory.newInstance();

		try {

			// Creates the reader and the writer
			input = new FileInputStream(ivmlSource);
			output = new FileOutputStream(ivmlResult);
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities are disabled, and any entity the parser still asks for resolves to
			// an empty stream, so nothing outside the input file is read.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			inputFactory.setXMLResolver(new XMLResolver() {
				public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
					return new ByteArrayInputStream(new byte[0]);
				}
			});
			reader = inputFactory.createXMLEventReader(input);
			writer = XMLOutputFactory.newInstance().createXMLEventWriter(output, "UTF-8"); //$NON-NLS-1$
			// Bindings set before any start element are placed in the writer's root scope, so
			// getPrefix finds them for every element in the document.
			writer.setDefaultNamespace("http://cmap.quadenia.us/xml/cmap/"); //$NON-NLS-1$
			writer.setPrefix("cxl", "http://cmap.quadenia.us/xml/cmap/"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.setPrefix("ivml", "urn:ivml"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.setPrefix("dcterms", "http://purl.org/dc/terms/"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.setPrefix("dc", "http://purl.org/dc/elements/1.1/"); //$NON-NLS-1$ //$NON-NLS-2$
			writer.setPrefix("vcard", "http://www.w3.org/2001/vcard-rdf/3.0#"); //$NON-NLS-1$ //$NON-NLS-2$
			// Written explicitly because the input's StartDocument event has no branch in the loop
			// below and is dropped.
			writer.add(factory.createStartDocument("UTF-8", "1.0")); //$NON-NLS-1$ //$NON-NLS-2$

			// Mark whether we have already declared the default namespaces
			boolean declaredNamespaces = false;

			// Iterates through events, declaring the known namespaces once and reusing their prefixes
			while (reader.hasNext()) {

				XMLEvent event = reader.nextEvent();

				if (event.isStartElement()) {

					StartElement e = event.asStartElement();

					// We create the new list of namespace references
					ArrayList<Namespace> namespaces = new ArrayList<Namespace>();
					// Prefixes invented for this element only. They are consulted together with
					// the writer's context so the element and its attributes can use them before
					// they are bound after the start element is written.
					Hashtable<String, String> newBindings = new Hashtable<String, String>();
					if (!declaredNamespaces) {
						namespaces.add(factory.createNamespace("http://cmap.quadenia.us/xml/cmap/")); //$NON-NLS-1$
						namespaces.add(factory.createNamespace("cxl", "http://cmap.quadenia.us/xml/cmap/")); //$NON-NLS-1$ //$NON-NLS-2$
						namespaces.add(factory.createNamespace("ivml", "urn:ivml")); //$NON-NLS-1$ //$NON-NLS-2$
						namespaces.add(factory.createNamespace("dcterms", "http://purl.org/dc/terms/")); //$NON-NLS-1$ //$NON-NLS-2$
						namespaces.add(factory.createNamespace("dc", "http://purl.org/dc/elements/1.1/")); //$NON-NLS-1$ //$NON-NLS-2$
						namespaces.add(factory.createNamespace("vcard", "http://www.w3.org/2001/vcard-rdf/3.0#")); //$NON-NLS-1$ //$NON-NLS-2$
						declaredNamespaces = true;
					}

					// Rebuild additional namespaces if current element declares any
					for (Iterator it = e.getNamespaces(); it.hasNext(); ) {
						Namespace n = (Namespace) it.next();
						String prefix = n.getPrefix();
						String namespaceUri = n.getNamespaceURI();
						// A URI that is already bound, whether from the known list or an ancestor,
						// gets no new declaration, and the element's own prefix for it is
						// discarded.
						String currentPrefix = lookupPrefix(writer, newBindings, namespaceUri);
						if (currentPrefix == null) {
							// A default declaration gets a named prefix, since a prefix made
							// only of digits is not a legal XML name.
							if (prefix == null || prefix.length() == 0)
								prefix = "ns"; //$NON-NLS-1$
							String newPrefix = prefix;
							String uri = writer.getNamespaceContext().getNamespaceURI(prefix);
							int c = 0;
							// Tries candidates until the writer's context returns no URI and the
							// prefix is unused in this element. For example, if the input declares
							// "ivml" for some other URI, "ivml" is taken, so "ivml0" is tried,
							// then "ivml1" and so on. A default declaration starts from "ns".
							while (uri != null || newBindings.containsKey(newPrefix)) {
								newPrefix = prefix + c;
								c++;
								uri = writer.getNamespaceContext().getNamespaceURI(newPrefix);
							}
							newBindings.put(newPrefix, namespaceUri);
							namespaces.add(factory.createNamespace(newPrefix, namespaceUri));
						}
					}

					// Rebuild attributes, prefixing only the namespaced ones
					ArrayList<Attribute> attributes = new ArrayList<Attribute>();
					for (Iterator it = e.getAttributes(); it.hasNext(); ) {
						Attribute a = (Attribute) it.next();
						String value = a.getValue();
						String name  = a.getName().getLocalPart();
						String namespaceUri = a.getName().getNamespaceURI();
						// An empty prefix would put the attribute in no namespace, because the
						// default namespace never applies to attributes, so "cxl" is substituted.
						if (namespaceUri != null && namespaceUri.length() > 0) {
							String prefix = lookupPrefix(writer, newBindings, namespaceUri);
							if (prefix == null || prefix.length() <= 0)
								prefix = "cxl"; //$NON-NLS-1$
							attributes.add(
									factory.createAttribute(
											prefix,
											namespaceUri,
											name,
											value));
						}
						else {
							// Unqualified attributes stay unqualified, keeping only their local
							// name.
							attributes.add(factory.createAttribute(name, value));
						}
					}

					// Create prefixed element
					String prefix = lookupPrefix(writer, newBindings, e.getName().getNamespaceURI());
					writer.add(
							factory.createStartElement(
									prefix,
									e.getName().getNamespaceURI(),
									e.getName().getLocalPart(),
									attributes.iterator(),
									namespaces.iterator()
							)
					);
					// Bind the new prefixes in this element's scope, so they end with it
					for (Iterator it = newBindings.keySet().iterator(); it.hasNext(); ) {
						String p = (String) it.next();
						writer.setPrefix(p, newBindings.get(p));
					}
				}

				else if (event.isEndElement()) {
					EndElement e = event.asEndElement();
					// The new bindings are still in scope when the end element is written, so the
					// lookup returns the same prefix used on the start tag.
					String prefix = writer.getPrefix(e.getName().getNamespaceURI());
					writer.add(
							factory.createEndElement(
									prefix,
									e.getName().getNamespaceURI(),
									e.getName().getLocalPart()
							)
					);
				}

				else if (event.isCharacters()) {
					// Covers text, whitespace and CDATA, which are copied unchanged.
					Characters c = event.asCharacters();
					writer.add(c);
				}

				else if (event.isEntityReference()) {
					writer.add(event);
				}

				else if (event.isProcessingInstruction()) {
					writer.add(event);
				}

			}

			// Closes the document with its own end event, because the input's EndDocument event,
			// like its StartDocument, is not copied.
			writer.add(factory.createEndDocument());
			writer.close();

		}
		finally {
			if (writer != null)
				writer.close();
			if (output != null)
				output.close();
			if (reader != null)
				reader.close();
			if (input != null)
				input.close();   
		}

	}

	/**
	 * Returns the writer's binding for the URI if it has one, otherwise a prefix from this
	 * element's new bindings, otherwise null. Each URI appears at most once in the bindings,
	 * because a URI already found there is not added again.
	 */
	private static String lookupPrefix(XMLEventWriter writer, Hashtable<String, String> bindings, String namespaceUri)
	throws XMLStreamException {
		String prefix = writer.getPrefix(namespaceUri);
		for (Iterator it = bindings.keySet().iterator(); prefix == null && it.hasNext(); ) {
			String p = (String) it.next();
			if (bindings.get(p).equals(namespaceUri))
				prefix = p;
		}
		return prefix;
	}

	/**
	 * Opens both files as UTF-8 and delegates to the character-level pass. The writers are closed
	 * before the raw streams in the finally block.
	 */
	public static void escapeNewLinesInAttributes(File in, File out)
	throws IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		InputStreamReader input = null;
		OutputStreamWriter output = null;
		try {
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);
			input = new InputStreamReader(fis, "UTF-8"); //$NON-NLS-1$
			output = new OutputStreamWriter(fos, "UTF-8"); //$NON-NLS-1$
			escapeNewLinesInAttributes(
					input,
					output
			);
		}
		finally {
			if (output != null)
				output.close();
			if (fos != null)
				fos.close();
			if (input != null)
				input.close();
			if (fis != null)
				fis.close();
		}
	}

	/**
	 * Reads one character at a time while tracking two flags: whether it is inside a tag and
	 * whether it is inside a double-quoted value there. Only a newline seen while both flags are
	 * set is replaced by the character reference, and every other character is copied unchanged.
	 */
	public static void escapeNewLinesInAttributes(
			InputStreamReader input,
			OutputStreamWriter output
	) throws IOException {

		int c = input.read();
		char ch = '?';
		boolean insideElement = false;
		boolean insideAttributeValue = false;

		while (c >= 0) {
			ch = (char) c;
			// A double quote toggles the in-value state only between '<' and '>'. For example, in
			// <a x="1&#10;2"> the first quote opens the value and the second closes it.
			if ((ch == '"') && insideElement) { // current char is "
				insideAttributeValue = !insideAttributeValue;
			}
			else if (ch == '<') { // current char is < (no matter if we are inside an attribute value)
				insideElement = true;
				insideAttributeValue = false;
			}
			else if (ch == '>') { // current char is  > (and ends the current element and attribute)
				insideElement = false;
				insideAttributeValue = false;
			}
			// Only '\n' is escaped. A '\r' before it is written unchanged, so a "\r\n" pair
			// becomes "\r&#10;".
			if ((ch == '\n') && insideElement && insideAttributeValue) {
				output.write(ESCAPED_NEW_LINE, 0, ESCAPED_NEW_LINE.length());
			}
			else {
				output.write(ch);
			}
			c = input.read();
		}

	}

	/**
	 * A ResourceReader over an object that is already decoded. readObject returns that object, and
	 * get and put use a private property table. It gives no byte or stream access: the length is
	 * 0, and the input stream, URL and token id are all null.
	 */
	static class MyResourceReader implements ResourceReader {

		private ResourceInfo _info;

		private Object _object;

		private Hashtable _secondaryReaders;

		/**
		 * Property table for get and put. Hashtable throws NullPointerException on a null key or
		 * value.
		 */
		private Hashtable _objects = new Hashtable();

		/**
		 * Leaves _info null until setResourceInfoRef is called.
		 */
		MyResourceReader(Object object) {
			_object = object;
		}

		MyResourceReader(ResourceInfo info, Object object) {
			_info = info;
			_object = object; 
		}

		/**
		 * Holds no open resources, so there is nothing to release.
		 */
		public void closeResource() {
		}

		public Object get(Object key) {
			return _objects.get(key);
		}

		public ResourceInfo getResourceInfo() {
			return _info;
		}

		public long getResourceLength()
		throws
		ResioXcp {
			return 0;
		}

		/**
		 * Null until putSecondaryResourceReaders is called. toCXL calls it only on the map reader.
		 */
		public Hashtable getSecondaryResourceReaders() {
			return _secondaryReaders;
		}

		public ObjectId getTokenId() {
			return null;
		}

		public URL getURLToResource()
		throws
		MalformedURLException {
			return null;
		}

		public Object put(Object key, Serializable value){
			return _objects.put(key,value);
		}

		public void putSecondaryResourceReaders(Hashtable h) {
			_secondaryReaders = h;
		}

		public Object readObject()
		throws
		IOException,
		ResioXcp {
			return _object;
		}

		public InputStream getInputStream()
		throws
		IOException,
		ResioXcp {
			return null;
		}

		/**
		 * The filename is ignored, since the object is already in memory.
		 */
		public void readResource(String filename)
		throws
		IOException,
		ResioXcp {
		}

		public Resource readResource()
		throws
		IOException,
		ResioXcp {
			// Throws ClassCastException when the wrapped object is not a Resource.
			return (Resource) _object;
		}

		/**
		 * Always reports 0 bytes read and leaves the buffer untouched.
		 */
		public int readResourceBytes(byte[] b, int off, int len)
		throws
		IOException,
		ResioXcp {
			return 0;
		}

		public void setResourceInfoRef(ResourceInfo resourceInfo) {
			_info = resourceInfo;
		}

		public void setURLString(String urlString) {
		}

	}

	/**
	 * Resolves stylesheet hrefs to local files: a non-empty href becomes a file name under
	 * baseDir, ignoring the base argument. An empty href returns baseFile, the document being
	 * transformed. For example, with baseDir set to the temporary directory, "dt.xml" resolves to
	 * the dt.xml written there.
	 */
	static class MyURIResolver implements URIResolver {

		private File baseDir;

		private File baseFile;

		public MyURIResolver(File baseDir, File baseFile) {
			this.baseDir = baseDir;
			this.baseFile = baseFile;
		}

		/**
		 * The file's URI becomes the system id of the returned source, which is parsed with the
		 * same parser settings as the transformation input.
		 */
		public Source resolve(String href, String base)
		throws
		TransformerException {
			File source = null;
			if (href != null && href.length() > 0) {
				source = new File(baseDir, href);
			}
			else {
				source = baseFile;
			}
			return getXMLSource(new InputSource(source.toURI().toString()));
		}

	}

}
