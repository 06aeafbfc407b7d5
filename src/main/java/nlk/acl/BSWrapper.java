package nlk.acl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A class whose classes will implement relatively limited functionalility comared to others
 * is not burdened with this ObjectId mechanism.  This class (this is _not_ an abstract class)
 * contains an object that can be inserted either as a primitive object in Java or an arbitrary
 * class that implements the Serializable interface.
 */
public class BSWrapper extends Transformer{

  /**
   * Creates an instance of Wrapper object.  If a null value is passed, it will throw a NullPointerException.
   *
   * @param arg0 The object to embed into a wrapper.
   */
  public BSWrapper(Object arg0){
    super(TRANSIENT_VARIABLE_COUNT);

    if(arg0 == null)
      throw new NullPointerException("arg0");

    // The object is assigned before the Serializable check, but a failed check throws, so the
    // wrapper is never returned.
    _wrappedObject = arg0;

    if(!Serializable.class.isInstance(arg0))
      throw new IllegalArgumentException("Not an instance of Serializable");


    try{
      // 5000 is only the initial buffer size; the stream grows as needed.
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(5000);
      ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(byteStream));

      // The final flush pushes the buffered bytes through to byteStream. Without it, toByteArray
      // would miss the header and part of the object.
      os.flush();
      os.writeObject(_wrappedObject);
      os.flush();

      byte[] sendBuf = byteStream.toByteArray();
      // ISO-8859-1 maps each byte to one char and back, so updateTransients can recover the exact
      // bytes.
      _objString = new String(sendBuf, StandardCharsets.ISO_8859_1);
    }
    catch(Exception e){
      throw new IllegalArgumentException("Object could not be serialized", e);
    }
  }

  /**
   * Retrieve the object from inside this wrapper object.
   *
   * @return Object that is contained inside the wrapper.
   */
  public Object getWrappedObject(){
    return _wrappedObject;
  }

  /**
   * Applies a hashcode to this Object
   *
   * @return Hashcode for this object.
   */
  public int hashCode(){
    // Hash and equality both use the serialized string, so they stay consistent. Two wrappers are
    // equal only when their objects serialize to the same bytes, whatever the objects' own equals
    // says.
    return _objString.hashCode();
  }

  /**
   * Determines if the string representation of this object is the same as the passed in object
   * @return true when the string representaion of this object is the same as the object passed in, otherwise false.
   */
  public boolean equals(Object obj){
    if(BSWrapper.class.isInstance(obj))
      return obj.toString().equals(toString());

    return false;
  }

  /**
   * Returns the string representaion of the object as string
   */
  public String toString(){
    return _objString;
  }

  /**
   * Sets and transient key if the object is expected to differ
   * (version number) from the object which is in the mirror.
   */
  public void updateTransients()
    throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

    super.updateTransients();
    boolean versionMismatch = false;
    try{

      // If the string is missing, it becomes empty, the wrapped object is left as it was, and
      // VersionMismatchXcp is thrown at the end.
      if(null == (_objString = (String)get(OBJECT_SERIALIZED_KEY))){
        _objString = new String();
        setModified();
        versionMismatch = true;
      }
      else{


        //rebuild the wrapped object from its serialized string
        try{

          // Any failure while rebuilding the object from the stored bytes is reported as
          // IncompatibleVersionXcp.
          ByteArrayInputStream byteStream = new ByteArrayInputStream(_objString.getBytes(StandardCharsets.ISO_8859_1));
          ObjectInputStream is = new ObjectInputStream((new BufferedInputStream(byteStream)));
          _wrappedObject = is.readObject();

          is.close();
        }
        catch(Exception e){
          e.printStackTrace();
          throw new IncompatibleVersionXcp();
        }

      }

    }
    catch(ClassCastException e){
      throw new IncompatibleVersionXcp();
    }


    if(versionMismatch)
      throw new VersionMismatchXcp();

  }

  /**
   * Updates the hashtable entries with the local variables.
   */
  public void updateHashtable(){
    super.updateHashtable();
    put(OBJECT_SERIALIZED_KEY, _objString);
  }

  //Private Representation
  protected transient String _objString;
  protected transient Object _wrappedObject;

  //ID Representation
  private static final String OBJECT_SERIALIZED_KEY = "_objectSerializedKey";
  private static final int DEFAULT_HASHTABLE_SIZE = 7;
  /**
   * Only the serialized string is stored; the wrapped object is rebuilt from it.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 1;

  static final long serialVersionUID = -8745000678118486027L;
}
