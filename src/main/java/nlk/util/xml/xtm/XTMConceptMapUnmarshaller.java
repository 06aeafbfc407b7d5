package nlk.util.xml.xtm;

import edu.cyverix.xtm.XTMReader;

import java.io.InputStream;

import nlk.base.ConceptMap;
import nlk.util.xml.ConceptMapUnmarshaller;
import nlk.util.xml.MarshallingException;
import nlk.util.xml.ResourceHandler;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A marshaller for converting an xtm document to a concept map.
 */
public
class XTMConceptMapUnmarshaller
implements ConceptMapUnmarshaller {

  /**
   * Handler for resources.
   */
  protected ResourceHandler rh;

  /**
   * Creates an unmarshaller without a resource handler.
   */
  public
  XTMConceptMapUnmarshaller() {
    // Without a handler occurrences in the document are ignored.
    this(null);
  }

  /**
   * Creates an unmarshaller with a resource handler.
   */
  public
  XTMConceptMapUnmarshaller(ResourceHandler handler) {
    rh = handler;
  }

  /**
   * Converts an xtm document to a concept map.
   * @param stream the stream containing the xtm document.
   * @return the concept map.
   */
  public
  ConceptMap unmarshall(InputStream stream)
  throws MarshallingException {
    try {
      XTMConceptMapBuilder builder = new XTMConceptMapBuilder();
      builder.setResourceHandler(rh);
      XTMReader xtmReader = new XTMReader();
      xtmReader.setXTMHandler(builder);
      XMLReader xmlReader = new SAXParser();
      xmlReader.setContentHandler(xtmReader);
      // No DTD is validated or fetched, so parsing needs no network access.
      xmlReader.setFeature("http://xml.org/sax/features/validation", false);
      xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // don't resolve external entities declared in the document
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      xmlReader.parse(new InputSource(stream));
      ConceptMap cm = builder.getConceptMap();
      // Called after parsing because association labels and connections are completed only at
      // endTopicMap.
      cm.makeConsistent();
      return cm;
    } catch (Exception e) {
      e.printStackTrace();
      throw new MarshallingException(e);
    }
  }

}
