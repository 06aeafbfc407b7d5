/*
 * Provides one shared mapper, created when the class loads, for writing concept maps to XCM and
 * reading them back; both operations lock that single instance, so concurrent callers run one at a
 * time.
 */
package nlk.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nlk.base.ConceptMap;

public class SingletonXCMMapper extends XCMMapper
{
   private final static SingletonXCMMapper mapper = new SingletonXCMMapper();

   
   /**
    * Protected rather than private, so subclasses can still be created alongside the shared
    * instance.
    */
   protected SingletonXCMMapper()
   {
   }
   
   public static SingletonXCMMapper getInstance()
   {
      return mapper;
   }   
   
   public synchronized void convertConceptMapToXCM(ConceptMap cmap, OutputStream os) throws IOException
   {
      super.convertConceptMapToXCM(cmap,os);
   }
   
   public synchronized ConceptMap getConceptMapFromXCM(InputStream is) throws IOException
   {
      return super.getConceptMapFromXCM(is);
   }
   
}
