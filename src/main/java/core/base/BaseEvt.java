package core.base;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Root of every event that travels through the Core. It carries an optional object key (for
 * instance the name of the tape that produced a map change) and a table of transient values
 * that modules attach to an event on its way; neither the table nor its values are serialized.
 */
public class BaseEvt implements Serializable
{
   private static final long serialVersionUID = 1L;

   public BaseEvt()
   {
   }

   /** The key set by setObjectKey, or null. */
   public Object getObjectKey()
   {
      return _objectKey;
   }

   public void setObjectKey(Object key)
   {
      _objectKey = key;
   }

   /** Stores a transient value under key; a null value removes the entry. */
   public synchronized Object putTrans(Object key, Object value)
   {
      // Hashtable rejects null values, so a null value becomes a removal instead of a put.
      if (value == null)
         return (_trans == null) ? null : _trans.remove(key);
      if (_trans == null)
         _trans = new Hashtable();
      return _trans.put(key, value);
   }

   /** The transient value stored under key, or null. */
   public synchronized Object getTrans(Object key)
   {
      return (_trans == null) ? null : _trans.get(key);
   }

   public synchronized Object removeTrans(Object key)
   {
      return (_trans == null) ? null : _trans.remove(key);
   }

   protected Object _objectKey = null;
   /**
    * Created on the first put and not serialized, so a deserialized event starts with null here;
    * every accessor treats null as an empty table.
    */
   private transient Hashtable _trans = null;
}
