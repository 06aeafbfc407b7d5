/*
 * Serializes a concept map as XCM text. First a recursive walk collects every StorableObject
 * reachable from the map. Then each one is written as a storableObject element, with one property
 * child per key holding a referenced object's id, Base64 image bytes, or escaped text. When a
 * ResourceHandler is set, resource links are rewritten to relative URLs during the walk. The
 * collected set and the writer are instance fields that each marshall call replaces, so one
 * instance must not marshall two maps at the same time.
 */
package nlk.util.xml.xcm;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nlk.base.ConceptMap;
import nlk.base.ExtIcon;
import nlk.base.ExtImageIcon;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.StorableObject;
import nlk.exception.InvalidParameterXcp;
import nlk.util.xml.ConceptMapMarshaller;
import nlk.util.xml.MarshallingException;
import nlk.util.xml.ResourceHandler;

import org.apache.xerces.impl.dv.util.Base64;

public class XCMConceptMapMarshaller implements ConceptMapMarshaller, XCMVocabulary
{
   protected ResourceHandler rh;
   private Set objects;
   private Writer writer;

   public XCMConceptMapMarshaller()
   {
      this(null);
   }

   public XCMConceptMapMarshaller(ResourceHandler handler)
   {
      rh = handler;
   }

   public ResourceHandler getResourceHandler()
   {
      return rh;
   }

   public void setResourceHandler(ResourceHandler handler)
   {
      rh = handler;
   }

   /**
    * Writes the stream but only flushes it, so the caller still owns and must close it. The order
    * of storableObject elements follows HashSet iteration and is not stable between runs.
    */
   public void marshall(ConceptMap map, OutputStream stream) throws MarshallingException
   {
      objects = new HashSet();

      // The walk runs before the id rename below, so a rewritten id only shows up in the written
      // output.
      walkStorableObject(map);

      //prefix the map id with "map:" while writing
      ObjectId oldId = null;
      GraphicalConceptMap gcmap = (GraphicalConceptMap) map.getSelectedGraphicalRepRef();
      // When the selected graphical representation shares the map's id, the map is written as
      // "map:" plus that id, so the two elements get distinct ids.
      if ((gcmap != null) && gcmap.getId().toString().equals(map.getId().toString()))
      {
         oldId = map.getId();
         map.setIdToNewId(new ObjectId("map:" + map.getId()));
      }
      try
      {
         writer = new OutputStreamWriter(new BufferedOutputStream(stream), "UTF-8");
         writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
         writer.write("<conceptMap>\n");
         Iterator i = objects.iterator();
         while (i.hasNext())
         {
            StorableObject o = (StorableObject)i.next();
            writeStorableObject(o);
         }
         writer.write("</conceptMap>\n");
         writer.flush();
         if (oldId != null)
            map.setIdToNewId(oldId);
      }
      catch (IOException e)
      {
         // Restores the original id before rethrowing, so a failed write leaves the map unchanged.
         if (oldId != null)
            map.setIdToNewId(oldId);
         throw new MarshallingException(e);
      }
   }

   private void walkStorableObject(StorableObject o) throws MarshallingException
   {
      // The membership check stops endless recursion on cycles and makes an object that is shared
      // by several parents appear only once.
      if (!objects.contains(o))
      {
         objects.add(o);
         // Called once per object, before its values are read.
         o.updateHashtable();
         Enumeration e = o.getValues();
         while (e.hasMoreElements())
         {
            Object v = e.nextElement();
            if (v instanceof StorableObject)
            {
               // The link is rewritten before it is itself walked, and all writing happens after
               // the walk, so the output always carries the relative reference.
               if (v instanceof ResourceLink)
               {
                  if (rh != null)
                     walkResourceLink((ResourceLink)v);
               }
               walkStorableObject((StorableObject)v);
            }
         }
      }
   }

   private void walkResourceLink(ResourceLink r) throws MarshallingException
   {
      if (rh != null)
      {
         try
         {
            URL u = rh.resource(r);
            //keep everything before absoluteURL=, then clear the absolute URL and set the relative one
            String resrefstr = r.getResourceReferenceRef().toString();
            // For example, a reference "a=1;absoluteURL=x" with a resolved URL u becomes
            // "a=1;absoluteURL=;relativeURL=" followed by u.
            resrefstr = resrefstr.substring(0, resrefstr.indexOf("absoluteURL="));
            resrefstr = resrefstr.concat("absoluteURL=;relativeURL=" + u);
            ResourceReference rr = new ResourceReference(resrefstr);
            r.setResourceReferenceRef(rr);
         }
         catch (IOException e)
         {
            // If the resource cannot be resolved, the link keeps its original reference and
            // marshalling continues.
            System.out.println("no url for " + r);
         }
         catch (InvalidParameterXcp e)
         {
            throw new MarshallingException(e);
         }
      }
   }

   private void writeStorableObject(StorableObject o) throws IOException
   {
      writer.write("<storableObject");
      writer.write(" id=\"" + o.getId().toString() + "\"");
      writer.write(" subclass=\"" + o.getClass().getName() + "\"");
      writer.write(">\n");
      Enumeration keys = o.getKeys();
      // Keys and values are read in step, which assumes both enumerations have the same length and
      // order.
      Enumeration vals = o.getValues();
      while (keys.hasMoreElements())
      {
         String k = (String)keys.nextElement();
         Object v = vals.nextElement();
         writer.write("<property");
         writer.write(" name=\"" + k + "\"");
         String s;
         if (v instanceof StorableObject)
            s = ((StorableObject)v).getId().toString();
         else if (v.getClass().getName().equals("nlk.base.ExtImageIcon"))
         {
            ExtImageIcon image = (ExtImageIcon)v;
            s = new String(Base64.encode(image.getBytes()));
         }
         else if (v.getClass().getName().equals("nlk.base.ExtIcon"))
         {
            ExtIcon image = (ExtIcon)v;
            s = new String(Base64.encode(image.getBytes()));
         }
         else
         {
            s = v.toString();

            // strips the stray characters from the styleSheet marker
            StringBuffer b = new StringBuffer(s);
            // This runs before escaping, because the marker contains '&', which the loop below
            // would otherwise turn into an entity and the match would then fail.
            int badStyleX = b.indexOf("//*@\u00ef\u00bf\u00bd!#$%%^&*()() No Grouped StyleSheets @\u00ef\u00bf\u00bd");
            if (badStyleX != -1)
               b.replace(badStyleX, badStyleX + "//*@\u00ef\u00bf\u00bd!#$%%^&*()() No Grouped StyleSheets @\u00ef\u00bf\u00bd".length(), "//*@!#$%%^&*()() No Grouped StyleSheets @");

            for (int i = 0; i < b.length(); i++)
            {
               // After a replacement, i moves past the inserted entity's '&', so entities are
               // never escaped twice. For example, "a<b" becomes "a&lt;b".
               if (b.charAt(i) == '<')
                  b.replace(i, i + 1, "&lt;");
               else if (b.charAt(i) == '>')
                  b.replace(i, i + 1, "&gt;");
               else if (b.charAt(i) == '&')
                  b.replace(i, i + 1, "&amp;");
               else if (b.charAt(i) == '\'')
                  b.replace(i, i + 1, "&apos;");
               else if (b.charAt(i) == '"')
                  b.replace(i, i + 1, "&quot;");
            }
            s = b.toString();

            //replace \n\r (return/newline) with ^linebreak$
            if (k.equals("_phrase"))
            {
               b = new StringBuffer(s);
               for (int i = 0; i < b.length(); i++)
               {
                  if (b.charAt(i) == '\n')
                     b.replace(i, i + 1, "^linebreak$");
                  else if (b.charAt(i) == '\r')
                     b.replace(i, i + 1, "^linebreak$");
               }
               s = b.toString();
            }

         }

         // Records the value's runtime class, so a reader can tell an object reference from a
         // plain string.
         writer.write(" subclass=\"" + v.getClass().getName() + "\"");
         writer.write(" encoding=\"" + s + "\"");
         writer.write("/>\n");
      }
      writer.write("</storableObject>\n");
   }
}
