package nlk.base;

import edu.cyverix.io.CompatibleObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import nlk.exception.SerByteArrayDeserializationXcp;

/**
 * <p> This class provides an implementation of a simple serialized, byte array object. </p>
 */
public class SerByteArray implements Serializable {

  /** constructors */
  public SerByteArray(Object obj) {
    // For a null obj the data and the reference stay null and the type stays "java.lang.Object".
    if(obj != null){
      _objRef  = obj;
	  _objData = convertObjectIntoByteArray(obj);
	  _objType = obj.getClass().getName();
    }
  }

  /**
   * The type keeps its default "java.lang.Object" here.
   */
  public SerByteArray(byte objData[]) {_objData = objData;}

  public SerByteArray(byte objData[], String objType) {
	_objData = objData;
	_objType = objType;
  }

  /** public methods */
  public Object
   getDeserializedObject() throws SerByteArrayDeserializationXcp {
	if (null == _objData) return null;
	// The bytes are deserialized once, and later calls return the same cached instance.
	if (null == _objRef) {
      _objRef = convertByteArrayIntoObject(_objData);
	}
    return _objRef;
  }

  public byte[] getSerializedObjectData() {
		if (null == _objData) {
  		// The bytes are null only when the reference is null as well, so this returns null in that
  		// case.
  		_objData = convertObjectIntoByteArray(_objRef);
		}
		return _objData;
	}

	public String getObjectType() { return _objType; }

  /** private conversion helpers used by the constructors and accessors */
  private static byte[]
    convertObjectIntoByteArray(Object obj){
  	if(obj == null)return null;
  	byte objData[] = null;
    try{
      // create a ByteArrayOutputStream to which object data will be written
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // puts object info into stream
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(obj);
      // converts data in stream to byte array
      objData = bos.toByteArray();
      oos.close();
      bos.close();
    }
    catch(IOException e){
      // a failed serialization is reported to the caller
      throw new IllegalArgumentException("object could not be serialized: " + e, e);
    }
    return objData;
  }

  private static Object
    convertByteArrayIntoObject(byte objData[]) throws SerByteArrayDeserializationXcp {

	if (null == objData) return null;
    Object obj = null;
    ByteArrayInputStream bis;
    ObjectInputStream ois;
    try{
      // make a ByteArrayInputStream from byte array data
      bis = new ByteArrayInputStream(objData);
      // make an ObjectInputStream from the ByteArrayInputStream
      ois = new CompatibleObjectInputStream(bis);
      // finally, instantiate object from ObjectInputStream
      obj = ois.readObject();
      bis.close();
      ois.close();
	  return obj;
    }
    catch (ClassCastException ex) {
	  throw new SerByteArrayDeserializationXcp(ex.toString(), ex);
    }
    catch (ClassNotFoundException ex) {
	  throw new SerByteArrayDeserializationXcp(ex.toString(), ex);
    }
    catch (IOException ex) {
	  throw new SerByteArrayDeserializationXcp(ex.toString(), ex);
    }
  }

  /** class members */
  private  String  _objType = "java.lang.Object";
  private  byte    _objData[] = null;
  /**
   * Transient, so only the bytes and the type are serialized; after a round trip the object is
   * rebuilt from the bytes on first access.
   */
  private transient Object _objRef = null;

  /**
   * Keeps instances serialized earlier readable as long as the fields stay compatible.
   */
  static final long serialVersionUID = 4871674568589501248L;
}
