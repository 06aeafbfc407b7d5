/*
 * Enumerates a hashtable's values with the given ObjectId returned first, giving size plus one
 * items. The size is read once in the constructor, and hasMoreElements counts against that number
 * rather than asking the wrapped enumeration.
 */
package nlk.util;

import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ObjectId;

/**
 * Enumeration class that produces the hashtable values.
 */
public class HashtableElementsEnum 
	implements Enumeration
{
   public HashtableElementsEnum(Hashtable h, ObjectId objectId)
   {
      _objectId = objectId;
      _hashtableElements = h.elements();
      _hashtableSize = h.size();
   }

   public boolean hasMoreElements()
      { return _curIndex < _hashtableSize + 1; }

   public Object nextElement()
   {
      Object obj;
      if (_curIndex == 0)   
         obj = _objectId;
      else
         obj = _hashtableElements.nextElement();
      
      _curIndex++;
      return (obj);
   }

   private int _curIndex;
   private int _hashtableSize;
   private Enumeration _hashtableElements;
   private ObjectId _objectId;
}
