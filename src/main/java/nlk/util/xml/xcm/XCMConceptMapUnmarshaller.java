/*
 * Rebuilds a ConceptMap and the objects it links to from an XCM XML stream. unmarshall runs a SAX
 * parse with this object as the handler. Each storableObject element creates or reuses an object
 * keyed by its id, and each property element sets a value on the object whose element is open.
 * Ending the conceptMap element updates every object's transients and re-points resource links
 * through the ResourceHandler. unmarshall then returns a ConceptMap from the id map.
 */
package nlk.util.xml.xcm;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.StorableObject;
import nlk.util.xml.ConceptMapUnmarshaller;
import nlk.util.xml.MarshallingException;
import nlk.util.xml.ResourceHandler;

import org.apache.xerces.impl.dv.util.Base64;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parse state lives in instance fields and is rebuilt on each unmarshall call, so one instance
 * handles one parse at a time.
 */
public class XCMConceptMapUnmarshaller implements ConceptMapUnmarshaller, ContentHandler, XCMVocabulary
{
   protected ResourceHandler rh;

   /**
    * Maps an id string to the object built for it; ConceptMap ids are keyed with a "map:" prefix,
    * so a map and another object with the same raw id get separate entries.
    */
   private Map idMap;
   /**
    * ResourceInfo objects are keyed here instead, so their ids never clash with ids in idMap.
    */
   private Map resourceInfoIDMap;
   /**
    * Stays null between storableObject elements, or when the element's class can't be loaded,
    * which makes property skip its input.
    */
   private StorableObject storableObject;

   public XCMConceptMapUnmarshaller()
   {
      this(null);
   }

   public XCMConceptMapUnmarshaller(ResourceHandler handler)
   {
      rh = handler;
   }

   /**
    * Parse or setup failures are printed and wrapped in MarshallingException; a failed
    * makeConsistent is only printed and the map is still returned.
    */
   public ConceptMap unmarshall(InputStream stream) throws MarshallingException
   {
      idMap = new HashMap();
      resourceInfoIDMap = new HashMap();
      try
      {
         XMLReader reader = new SAXParser();
         //no external entities or DTDs are resolved
         reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         reader.setContentHandler(this);
         reader.parse(new InputSource(stream));
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new MarshallingException(e);
      }
      //find first ConceptMap and return it.
      Iterator i = idMap.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry)i.next();
         Object o = entry.getValue();
         // HashMap order is unspecified, so if the stream holds several ConceptMaps, which one is
         // returned is not fixed.
         if (o instanceof ConceptMap)
         {
            ConceptMap cm = (ConceptMap)o;
            try
            {
               cm.makeConsistent();
            }
            catch (Exception xcp)
            {
               xcp.printStackTrace();
            }
            ObjectId id = cm.getId();
            // Undoes the key prefix; for example key "map:42" gives the map the ObjectId "42".
            if (id.toString().startsWith("map:"))
               cm.setIdToNewId(new ObjectId(id.toString().substring(4)));
            return cm;
         }
      }
      throw new MarshallingException("no concept map");
   }

   private void startConceptMap() throws SAXException
   {
      System.out.println("start concept map");
   }

   private void endConceptMap() throws SAXException
   {
      System.out.println("end concept map");
      // Every value came from createStorableObject, so the cast holds; updateTransients failures
      // are ignored so one bad object doesn't stop the rest.
      Iterator i = idMap.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry)i.next();
         StorableObject o = (StorableObject)entry.getValue();
         try
         {
            o.updateTransients();
         }
         catch (Exception e)
         {
         }
         //if resourcelink update resourcelink
         if (o instanceof ResourceLink)
            resourceLink((ResourceLink)o);
      }
   }

   private void startStorableObject(String id, String subclass) throws SAXException
   {
      // Example: a ConceptMap with id "42" is stored as "map:42", matching the prefix property
      // adds to references to it.
      if (subclass.equals("nlk.base.ConceptMap") && !id.startsWith("map:"))
         id = "map:" + id;
      try
      {
         Class c = Class.forName(subclass);
         if (!StorableObject.class.isAssignableFrom(c))
            throw new SAXException(subclass + " is not a StorableObject");
         storableObject = createStorableObject(id, c);
      }
      catch (java.lang.ClassNotFoundException e)
      {
         System.out.println("warning: " + subclass + " not found and is being removed.");
      }
   }

   private void endStorableObject() throws SAXException
   {
      storableObject = null;
   }

   private void property(String name, String subclass, String encoding) throws SAXException
   {
      // Properties of an object whose class was not found are dropped here.
      if (storableObject == null)
         return;
      // A property that refers to a ConceptMap uses the same prefixed key as its storableObject
      // element.
      if (subclass.equals("nlk.base.ConceptMap") && !encoding.startsWith("map:"))
         encoding = "map:" + encoding;
      // A ConceptMap's own _id property is prefixed too, so its id matches its idMap key until
      // unmarshall strips it.
      if (storableObject.getClass().getName().equals("nlk.base.ConceptMap") && name.equals("_id") && subclass.equals("nlk.base.ObjectId") && !encoding.startsWith("map:"))
         encoding = "map:" + encoding;
      if (name.equals("_phrase"))
      {
         StringBuffer b = new StringBuffer(encoding);
         // "^linebreak$" is 11 characters, with '$' at i+10. Example: "a^linebreak$b" becomes
         // "a\nb", and the loop resumes just after the newline.
         for (int i = 0; i < b.length(); i++)
         {
            if (b.charAt(i) == '^')
            {
               if (i + 10 < b.length())
               {
                  if (b.charAt(i + 10) == '$')
                  {
                     if (b.substring(i + 1, i + 10).equals("linebreak"))
                     {
                        b.replace(i, i + 11, "\n");
                     }
                  }
               }
            }
         }
         //^linebreak$ has been replaced with a newline
         encoding = b.toString();
      }
      //replace escaped entities
      encoding = encoding.replaceAll("&lt;", "<");
      encoding = encoding.replaceAll("&gt;", ">");
      // &amp; is replaced last so a doubly escaped "&amp;lt;" ends as "&lt;" rather than "<". SAX
      // has already decoded one level of entities in the attribute value.
      encoding = encoding.replaceAll("&amp;", "&");
      encoding = encoding.replaceAll("&apos;", "'");
      encoding = encoding.replaceAll("&quot;", "\"");
      Class c;
      Class<?> storableObjectClass;
      try
      {
         c = Class.forName(subclass);
         storableObjectClass = Class.forName("nlk.base.StorableObject");
      }
      catch (java.lang.ClassNotFoundException e)
      {
         throw new SAXException(e);
      }
      // A StorableObject value is a reference by id. createStorableObject returns the existing
      // object or an empty one with that id, which its later storableObject element fills, so
      // forward references resolve.
      if (storableObjectClass.isAssignableFrom(c))
         storableObject.put(name, createStorableObject(encoding, c));
      //a stored table holds only serializable values (maps are saved serialized)
      else if (Serializable.class.isAssignableFrom(c))
         storableObject.put(name, instantiateClass(c, encoding));
      else
         throw new SAXException("property " + name + " of class " + subclass + " is not a stored value");
   }

   private void resourceLink(ResourceLink r) throws SAXException
   {
      if (rh != null)
      {
         ResourceReference rr = r.getResourceReferenceRef();
         // With no relative URL, or no handler, the link keeps the reference it was parsed with.
         URL u = rr.getRelativeURL();
         if (u != null)
         {
            try
            {
               // The handler's link is used only for its ResourceReference; the parsed link object
               // stays in the map.
               ResourceLink r2 = rh.resource(u);
               ResourceReference rr2 = r2.getResourceReferenceRef();
               r.setResourceReferenceRef(rr2);
            }
            catch (IOException e)
            {
               System.out.println("no resource link for " + u);
            }
         }
      }
   }

   private Object instantiateClass(Class c, String encoding) throws SAXException
   {
      try
      {
         //special case cuz we need byte[]
         if (c.getName().equals("nlk.base.ExtImageIcon") || c.getName().equals("nlk.base.ExtIcon"))
         {
            Class pTypes[] = new Class[1];
            pTypes[0] = byte[].class;
            Constructor constr = c.getConstructor(pTypes);
            Object p[] = new Object[1];
            // Icon classes are built from the Base64-decoded bytes of the encoding, through a
            // public byte[] constructor.
            p[0] = Base64.decode(encoding);
            return constr.newInstance(p);
         }
         else
         {
            // Other values need a public String constructor; for example a java.lang.Integer
            // property with encoding "5" becomes Integer 5.
            Class pTypes[] = new Class[1];
            pTypes[0] = Class.forName("java.lang.String");
            Constructor constr = c.getConstructor(pTypes);
            Object p[] = new Object[1];
            p[0] = encoding;
            return constr.newInstance(p);
         }
      }
      catch (Exception e)
      {
         throw new SAXException(e);
      }
   }

   /**
    * The class must have a public constructor taking an ObjectId; any failure to build is wrapped
    * in a SAXException.
    */
   private StorableObject createStorableObject(String id, Class c) throws SAXException
   {
      Object o;
      //ResourceInfo objects are kept in their own id map
      if (c.getName().equals("nlk.base.ResourceInfo"))
         o = resourceInfoIDMap.get(id);
      else
         o = idMap.get(id);
      // The new object is registered at once, so later references to the same id share this
      // instance.
      if (o == null)
      {
         try
         {
            Class pTypes[] = new Class[1];
            pTypes[0] = Class.forName("nlk.base.ObjectId");
            Constructor constr = c.getConstructor(pTypes);
            Object p[] = new Object[1];
            p[0] = new ObjectId(id);
            o = constr.newInstance(p);
            if (c.getName().equals("nlk.base.ResourceInfo"))
               resourceInfoIDMap.put(id, o);
            else
               idMap.put(id, o);
         }
         catch (Exception e)
         {
            throw new SAXException(e);
         }
      }
      return (StorableObject)o;
   }

   // ContentHandler implementation
   public void setDocumentLocator(Locator locator)
   {
   }

   public void startDocument() throws SAXException
   {
   }

   public void endDocument() throws SAXException
   {
   }

   public void startPrefixMapping(String prefix, String uri) throws SAXException
   {
   }

   public void endPrefixMapping(String prefix) throws SAXException
   {
   }

   public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
   {
      // Only the element's local name is checked, and attributes are read without null checks, so
      // a missing id, subclass, name or encoding fails in the called method.
      if (localName.equals("conceptMap"))
         startConceptMap();
      else if (localName.equals("storableObject"))
      {
         String id = atts.getValue("id");
         String subclass = atts.getValue("subclass");
         startStorableObject(id, subclass);
      }
      else if (localName.equals("property"))
      {
         String name = atts.getValue("name");
         String subclass = atts.getValue("subclass");
         String encoding = atts.getValue("encoding");
         property(name, subclass, encoding);
      }
   }

   public void endElement(String namespaceURI, String localName, String qName) throws SAXException
   {
      // storableObject elements are not nested in practice, since ending one clears the current
      // object, not restores an outer one.
      if (localName.equals("conceptMap"))
         endConceptMap();
      else if (localName.equals("storableObject"))
         endStorableObject();
      else if (localName.equals("property"))
         ;
   }

   public void characters(char ch[], int start, int length) throws SAXException
   {
   }

   public void ignorableWhitespace(char ch[], int start, int length) throws SAXException
   {
   }

   public void processingInstruction(String target, String data) throws SAXException
   {
   }

   public void skippedEntity(String name) throws SAXException
   {
   }
}
