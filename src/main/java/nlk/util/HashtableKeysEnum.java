/*
 * Enumerates a hashtable's keys with the given id key returned first, giving size plus one items;
 * NUM_SPECIAL_ELEMENTS counts that leading entry. The size is read once in the constructor and
 * alone bounds hasMoreElements.
 */
package nlk.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Enumeration class that produces the hashtable keys.
 */
public class HashtableKeysEnum 
	implements Enumeration
{
   public HashtableKeysEnum(Hashtable h, String idKey)
   {
      _idKey = idKey;
      _hashtableKeys = h.keys();
      _hashtableSize = h.size();
   }

   public boolean hasMoreElements()
      { return _curIndex < _hashtableSize + 1; }

   public Object nextElement()
   {
      Object obj;
      if (_curIndex == 0)   
         obj = _idKey;
      else
         obj = _hashtableKeys.nextElement();

      _curIndex++;
      return (obj);
   }
   
   static public final int NUM_SPECIAL_ELEMENTS = 1;     //<id> tag
     
   private int _curIndex;
   private int _hashtableSize;
   private Enumeration _hashtableKeys;
   private String _idKey;
}
