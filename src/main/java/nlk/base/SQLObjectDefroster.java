package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.DefrostXcp;
import nlk.exception.SQLConnectionXcp;

/*
 * <p> This ObjectDefroster reads a SQL database in order to reconstruct the persistent
 * image of a previously stored StorableObject. </p>
 */

public class SQLObjectDefroster implements ObjectDefroster {

  /**
   * Create an SQLObjectDefroster object that reads from a jdbc storage handle.
   *
   */
  public
  SQLObjectDefroster(StorageHandle sh) throws DefrostXcp {
    super();
    if (null == sh) {
      throw new NullPointerException("sh");
    }
    if ((null == sh.getStorageType()) ||
        (!sh.getStorageType().equals("jdbc"))) {
      throw new DefrostXcp("StorageHandle was not of type jdbc; StorageHandle == " + sh.toString());
    }
    _storageHandle = sh;
    _sb = new StringBuffer(256);
  }

  public
  SQLObjectDefroster(java.sql.Connection conn) throws DefrostXcp {
    super();
	if (null == conn) {
      throw new NullPointerException("conn");
	}
    _conn = conn;
    _sb = new StringBuffer(256);
  }

  public synchronized StorableObject
  loadObject(ObjectId id) throws DefrostXcp {

    _tableName = SQLUtils.makeTableName(id);

    try {
      if (_storageHandle != null) _conn = SQLUtils.openConnection(_storageHandle);
	}
    catch (SQLConnectionXcp e) {
      throw new DefrostXcp("failed to open connection:\n" + GenericXcp.getGenericStackTrace(e));
	}

    try {
      if (_storageHandle != null && _storageHandle.supportsTableLocks()) SQLUtils.lockTable(_tableName, _conn, "READ");
	}
    catch (GenericXcp e) {
      throw new DefrostXcp("failed to lock tables:\n" + GenericXcp.getGenericStackTrace(e));
	}

	try {
	  _storableObjectClass = Class.forName("nlk.base.StorableObject");
	}
	catch (ClassNotFoundException e) {
      throw new DefrostXcp("could not find class nlk.base.StorableObject:\n" + GenericXcp.getGenericStackTrace(e));
	}

    _processedObjects = new Hashtable();

  	StorableObject so;
    try {
	  String className = getClassName(id);
	  if (null == className) {
	    throw new DefrostXcp("could not find className for StorableObject with id "
			         + id.toString());
	  }
      so = loadObjectImpl(id, className, "1");
	  so.updateTransients();
	}
    catch (Exception e) {
      // the table is unlocked and the connection closed before the load's error is reported
      SQLUtils.releaseAfterFailure(_storageHandle, _conn);
      throw new DefrostXcp("failed to load object:\n" + GenericXcp.getGenericStackTrace(e));
	}

    _processedObjects = null;

    try {
      if (_storageHandle != null && _storageHandle.supportsTableLocks()) SQLUtils.unlockTable(_conn);
	}
    catch (GenericXcp e) {
      throw new DefrostXcp("failed to Unlock Tables:\n" + GenericXcp.getGenericStackTrace(e));
	}

    try {
      if (_storageHandle != null) SQLUtils.closeConnection(_conn);
	}
    catch (GenericXcp exp) {
      throw new DefrostXcp("failed to close connection:\n" + GenericXcp.getGenericStackTrace(exp));
	}


    return so;
  }

  private String
  getClassName(ObjectId id) throws DefrostXcp {

    ResultSet resultSet = null;
    String className = null;

	try {
      _sb.setLength(0);
      _sb.append("SELECT FIELD_VALUE_STR FROM ");
      _sb.append(_tableName);
      _sb.append(" WHERE CONTAINER_ID = '");
      _sb.append(id.toString());
      _sb.append("'");
      _sb.append(" AND FIELD_NAME = '");
      _sb.append(CLASSNAME_KEY);
      _sb.append("'");
      Statement stmt = _conn.createStatement();
      try {
        resultSet = stmt.executeQuery(_sb.toString());

        /*= Extract object class name */
        if (!resultSet.wasNull()) {
          if (resultSet.next()) {
            className = resultSet.getString(1);
          }
        }
      } finally {
        stmt.close();
      }

	  return className;
	}
	catch (Exception e) {
      throw new DefrostXcp("failed to get class name:\n" + GenericXcp.getGenericStackTrace(e));
	}
  }

  /**
   * <p> Initializes a StorableObject according to the data retrieved from the
   * database. Helper functions instantiate classes and objects, set their
   * states, and insteract with the database. Calls itself recursively for
   * referenced StorableObjects that have not been loaded yet. </p>
   * @param id the id of the object to load
   * @param className the class of the object to load
   * @param version the version to load
   */
  protected StorableObject
  loadObjectImpl(ObjectId id, String className, String version) throws DefrostXcp {

    Row r;
    StorableObject so;
    Vector resultSetCopy;
    Enumeration en;

	so = instantiateClass(getClassObject(className), id);

    _processedObjects.put(id, so);

    ResultSet resultSet = null;
    Statement stmt = null;

	try {

	  //= buid select string
      _sb.setLength(0);
      _sb.append("SELECT FIELD_NAME,FIELD_VALUE_STR,VALUE_TYPE_STR FROM ");
      _sb.append(_tableName);
      _sb.append(" WHERE CONTAINER_ID = '");
      _sb.append(id.toString());
      _sb.append("'");
      _sb.append(" AND FIELD_NAME <> '");
      _sb.append(CLASSNAME_KEY);
      _sb.append("'");
      stmt = _conn.createStatement();
      resultSet = stmt.executeQuery(_sb.toString());

      // Confirm a valid result set is present
      if (resultSet.wasNull()) {
	    throw new DefrostXcp("empty result set");
	  }
	}
    catch (SQLException e) {
      throw new DefrostXcp("failed to select rows:\n" + GenericXcp.getGenericStackTrace(e));
    }

    // copy the result set rows before processing them
    resultSetCopy = new Vector();
    try {

      /* Extract object field values */
      while (resultSet.next()) {
        String fieldName = null;
        String fieldValueStr = null;
        String fieldValueType = null;

	    // Retrieve the next object data into a Row class instance
	    try {
          fieldName = resultSet.getString(1);
          fieldValueStr = resultSet.getString(2);
          fieldValueType = resultSet.getString(3);
        }
	    catch (Exception e) {
		  throw new DefrostXcp("failed to extract values from the result set:\n" + GenericXcp.getGenericStackTrace(e));
	    }
        r = new Row(fieldName, fieldValueStr, fieldValueType);
        resultSetCopy.addElement(r);
      } // while
    } // try
    catch (Exception e) {
	  throw new DefrostXcp("General Failure:\n" + GenericXcp.getGenericStackTrace(e));
    }
    finally {
      // closing the statement closes its result set; the rows are copied by now
      try {
        stmt.close();
      } catch (SQLException ignored) {
      }
    }

    // extract objects from the resultset copy
    en = resultSetCopy.elements();
    for( ; en.hasMoreElements(); ) {
      Object obj;
      Class c;

      r = (Row)(en.nextElement());

      if (r.fieldValueType.equals("null")) obj = null;
      else {

        // Check for StorableObject
  	    // if the class implements StorableObject, there may be more work to do
   	    c = getClassObject(r.fieldValueType);
	    if (classImplementsStorableObject(c)) {
          ObjectId referredObjectId = new ObjectId(r.fieldValueStr);
          // if the referred-to object has already been instantiated, then re-use
          // it, otherwise load it recursively.
          obj = _processedObjects.get(referredObjectId);

          if (obj == null) {
        	obj = loadObjectImpl(referredObjectId, r.fieldValueType, version);
          }
        } else {
          obj = instantiateClass(c, r.fieldValueStr);
        }
      } // if - else
      so.put(r.fieldName, obj);
    } // for

    so.clearModified();
    try {
      so.updateTransients();
    }
    catch (Exception e) {
	  throw new DefrostXcp("failed to update transients in object " + so.getId()
		+ ":\n" + GenericXcp.getGenericStackTrace(e));
    }

    return so;

  } // loadObjectImpl


  protected class
  Row {
    public String containerId;
    public String fieldName;
    public String fieldValueStr;
    public String fieldValueType;

    public Row(String fieldName, String fieldValueStr,
               String fieldValueType) {
      this.fieldName      = fieldName;
      this.fieldValueStr  = fieldValueStr;
      this.fieldValueType = fieldValueType;
    }
  }


  protected Class
  getClassObject(String className) throws DefrostXcp {
    try {
	  return Class.forName(className);
	}
    catch (Exception e) {
	  throw new DefrostXcp("failed to find class " + className + ":\n" + GenericXcp.getGenericStackTrace(e));
	}
  }

  protected boolean
  classImplementsStorableObject(Class c) {
	return _storableObjectClass.isAssignableFrom(c);
  }

  protected StorableObject
  instantiateClass(Class c, ObjectId id) throws DefrostXcp {
	Class[] args = new Class[1];
 	try {
      args[0] = Class.forName("nlk.base.ObjectId");
	}
	catch (ClassNotFoundException e) {
      throw new DefrostXcp("failed to find nlk.base.ObjectId:\n" + GenericXcp.getGenericStackTrace(e));
	}

	Constructor ctor;
	try {
      ctor = c.getConstructor(args);
	}
	catch (NoSuchMethodException e) {
      throw new DefrostXcp("could not find constructor in class " +
			   c.getName() + " that accepts an ObjectId:\n" + GenericXcp.getGenericStackTrace(e));
	}
	Object[] ctorArgs = new Object[1];
	ctorArgs[0] = id;

	StorableObject so;
	try {
      so = (StorableObject)ctor.newInstance(ctorArgs);
	}
	catch (Exception e) {
      throw new DefrostXcp("could not instantiate an object of type " 
			   + c.getName() + ":\n" + GenericXcp.getGenericStackTrace(e));
	}

	return so;
  } // instantiateClass

  protected Object
  instantiateClass(Class c, String objValue) throws DefrostXcp {
	Class[] args = new Class[1];
 	try {
      args[0] = Class.forName("java.lang.String");
	}
	catch (ClassNotFoundException e) {
      throw new DefrostXcp("failed to find java.lang.String:\n" + GenericXcp.getGenericStackTrace(e));
	}

	Constructor ctor;
	try {
      ctor = c.getConstructor(args);
	}
	catch (NoSuchMethodException e) {
      throw new DefrostXcp("could not find constructor in class " +
			   c.getName() + " that accepts a String:\n" + GenericXcp.getGenericStackTrace(e));
	}
	Object[] ctorArgs = new Object[1];
	ctorArgs[0] = objValue;

	Object obj;
	try {
      obj = ctor.newInstance(ctorArgs);
	}
	catch (Exception e) {
      throw new DefrostXcp("could not instantiate an object of type " 
			   + c.getName() + ":\n" + GenericXcp.getGenericStackTrace(e));
	}
	return obj;
  } // instantiateClass

  protected java.sql.Connection _conn;
  protected String _tableName;
  protected Statement _stmt;
  protected StorageHandle _storageHandle;

  /** the StorableObject class object */
  protected Class _storableObjectClass;

  /** keeps track of objects processed so far */
  protected Hashtable _processedObjects;

  protected StringBuffer _sb;

  private static final String CLASSNAME_KEY = "__className";

}
