/*
 * Pairs one marshaller with one unmarshaller and passes concept-map writes and reads to them. Both
 * methods are synchronized, so the two converters of one mapper are never used by two threads at
 * once.
 */
package nlk.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nlk.base.ConceptMap;
import nlk.util.xml.xcm.XCMConceptMapMarshaller;
import nlk.util.xml.xcm.XCMConceptMapUnmarshaller;

public class XCMMapper
{
   XCMConceptMapMarshaller marshaller;
   XCMConceptMapUnmarshaller unmarshaller;

   public XCMMapper()
   {
      super();
      // The marshaller is built without a ResourceHandler, so resource links are written with
      // their references unchanged.
      marshaller = new XCMConceptMapMarshaller();
      unmarshaller = new XCMConceptMapUnmarshaller();
   }

   public synchronized void convertConceptMapToXCM(ConceptMap cmap, OutputStream os) throws IOException
   {
      marshaller.marshall(cmap, os);
   }

   public synchronized ConceptMap getConceptMapFromXCM(InputStream is) throws IOException
   {
      return unmarshaller.unmarshall(is);
   }
}
