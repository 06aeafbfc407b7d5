package nlk.util.xml.xtm;

import edu.cyverix.xtm.XTMException;
import edu.cyverix.xtm.XTMSerializer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import nlk.base.ConceptMap;
import nlk.util.xml.ConceptMapMarshaller;
import nlk.util.xml.MarshallingException;
import nlk.util.xml.ResourceHandler;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

/**
 * A marshaller for converting a concept map to an xtm document.
 */
public
class XTMConceptMapMarshaller
implements ConceptMapMarshaller {

  /**
   * Handler for resources.
   */
  protected ResourceHandler rh;

  /**
   * Creates a marshaller without a resource handler.
   */
  public
  XTMConceptMapMarshaller() {
    // Without a handler no occurrences are written.
    this(null);
  }

  /**
   * Creates a marshaller with a resource handler.
   */
  public
  XTMConceptMapMarshaller(ResourceHandler handler) {
    rh = handler;
  }

  /**
   * Creates an xtm document representing a concept map on a stream.
   * @param map the concept map to be converted.
   * @param stream the stream on which to write the xtm document.
   */
  public
  void marshall(ConceptMap map, OutputStream stream)
  throws MarshallingException {
    try {
      // Output is UTF-8 XML indented by four spaces; the writer encoding must match the declared
      // one.
      OutputFormat format = new OutputFormat("XML", "UTF-8", true);
      format.setIndent(4);
      XMLSerializer xmlser = new XMLSerializer(new OutputStreamWriter(stream, "UTF-8"), format);
      XTMSerializer xtmser = new XTMSerializer();
      xtmser.setContentHandler(xmlser);
      XTMConceptMapWalker walker = new XTMConceptMapWalker();
      walker.setXTMHandler(xtmser);
      walker.setResourceHandler(rh);
      walker.walk(map);
    } catch (XTMException e) {
      e.printStackTrace();
      throw new MarshallingException(e);
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by Java, so this branch does not occur.
      e.printStackTrace();
    }
  }

}
