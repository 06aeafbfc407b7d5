package nlk.base;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 *	Output stream that can be used to write out a collection which
 *	will be de-serialized into a different class than the original.
 * <p>
 *	For instance, when saving a collection that has specific keys added
 *	to its hashtable for the purpose of transporting it over to a client,
 *	you can use this class in order to clear out the transient variables
 *	of the collection and get rid of those key/value pairs that are
 * 	local to the entity and are not currently being transported.
 *
 *	@see	PersistentCollection
 */
public class KeyFilteredOutputStream extends ObjectOutputStream
  {
  /**
   *	Create KeyFilteredOutputStream object that writes to the
   *	specified OutputStream.
   *
   *	@throws		IOException
   *			An I/O error has occured or version error.
   */
  public KeyFilteredOutputStream(OutputStream os)
    throws IOException
    {
    super(os);
    _keys = null;
    }

  /**
   *	Create KeyFilteredOutputStream object that writes to the
   *	specified OutputStream.
   * <p>
   *	Save the given keys stored in the PersistentCollection.
   *
   *	@throws		IOException
   *			An I/O error has occured or version error.
   */
  public KeyFilteredOutputStream(OutputStream os, Vector keys)
    throws IOException
    {
    super(os);
    // The list is copied, so later changes to the caller's Vector do not change the keys saved.
    _keys = (Vector) keys.clone();
    }
 
  /**
   *	Get Vector of keys that are to be saved for source collection.
   */
  public Vector getKeys()
    {
    // Null when built without keys; the returned Vector is the stream's own copy.
    return _keys;
    }
 
  private Vector _keys;
  }
