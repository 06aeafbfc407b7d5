package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.exception.FreezeXcp;
import nlk.exception.SQLConnectionXcp;

 /*
 * <p> This ObjectFreezer persists StorableObjects to an SQL database. </p>
 */

public class SQLObjectFreezer implements ObjectFreezer {

  protected java.sql.Connection _conn;
  protected String _tableName;
  protected int _rowCount;
  protected StringBuffer _sb;
  protected StorageHandle _storageHandle;
  /** the connection's auto-commit before removeRowsWithContainerId began a replacement */
  protected boolean _autoCommit;

  /** keeps track of objects processed so far */
  protected Hashtable _processedObjects;
  
  /**
   * Create an SQLObjectFreezer object that uses the jdbc protocol.
   *
   */
  public SQLObjectFreezer(StorageHandle sh) throws FreezeXcp {
    super();
    if (null == sh) {
      throw new NullPointerException("sh");
    }
    if ((null == sh.getStorageType()) ||
        (!sh.getStorageType().equals("jdbc"))) {
      throw new FreezeXcp("StorageHandle was not of type jdbc;" +
			  " StorageHandle == " + sh.toString());
    }
    _sb = new StringBuffer(256);
    _rowCount = 0;
    _storageHandle = sh;
  }

  public SQLObjectFreezer(java.sql.Connection conn) throws FreezeXcp {
    super();
	if (null == conn) {
      throw new NullPointerException("conn");
	}
    _sb = new StringBuffer(256);
    _rowCount = 0;
	_conn = conn;
  }

  public synchronized void saveObjectAsNew(StorableObject so)
  throws FreezeXcp {

    _rowCount = 0;

    _tableName  = SQLUtils.makeTableName(so);

    try {
      if (_storageHandle != null) _conn = SQLUtils.openConnection(_storageHandle);
	}
    catch (SQLConnectionXcp e) {
      throw new FreezeXcp("failed to open connection:\n" + GenericXcp.getGenericStackTrace(e));
	}

    createContainerTable(_tableName);

    try {
      // Lock table for writing
      if (_storageHandle != null && _storageHandle.supportsTableLocks()) {
        SQLUtils.lockTable(_tableName, _conn, "WRITE");
      }
    }
    catch (GenericXcp e) {
      throw new FreezeXcp("failed to Lock Table:" + _tableName + "\n"
        + GenericXcp.getGenericStackTrace(e));
    }

    storeOrRelease(so, true);

    try {
      // Unlock table
      if (_storageHandle != null && _storageHandle.supportsTableLocks()) {
        SQLUtils.unlockTable(_conn);
      }
	} catch (GenericXcp e) {
      throw new FreezeXcp("failed to Unlock Tables:\n" + GenericXcp.getGenericStackTrace(e));
	}

    try {
      if (_storageHandle != null) SQLUtils.closeConnection(_conn);
	}
    catch (GenericXcp e) {
      throw new FreezeXcp("failed to close connection:\n" + GenericXcp.getGenericStackTrace(e));
	}
  } // saveObjectAsNew

  /**
   * Stores so and the objects it reaches. After a failed store the replacement of rows under way
   * is rolled back, the table is unlocked and the connection closed; their own failures are
   * ignored, so that the store's error is the one reported.
   */
  private void storeOrRelease(StorableObject so, boolean storeAll) throws FreezeXcp {
    _processedObjects = new Hashtable();
    try {
      storeObject(so, storeAll);
    } catch (FreezeXcp e) {
      try {
        if (!storeAll) endReplacement(false);
      } catch (FreezeXcp ignored) {
      }
      SQLUtils.releaseAfterFailure(_storageHandle, _conn);
      throw e;
    } finally {
      _processedObjects = null;
    }
  }

  /**
	 * <p> Saves the modified objects reachable from a StorableObject,
   * replacing their previously stored rows.
	 */
  public synchronized void saveObject(StorableObject so)
  throws FreezeXcp {

    _tableName = SQLUtils.makeTableName(so);

    try {
      if (_storageHandle != null) _conn = SQLUtils.openConnection(_storageHandle);
	}
    catch (SQLConnectionXcp e) {
      throw new FreezeXcp("failed to open connection:\n" + GenericXcp.getGenericStackTrace(e));
	}

    try {
	  // Lock table for writing
      if (_storageHandle != null && _storageHandle.supportsTableLocks()) SQLUtils.lockTable(_tableName, _conn, "WRITE");
	} catch (GenericXcp e) {
      throw new FreezeXcp("failed to Lock Table " + _tableName + "\n" + GenericXcp.getGenericStackTrace(e));
	}

    storeOrRelease(so, false);
	
    try {
	  // Unlock table
	  if (_storageHandle != null && _storageHandle.supportsTableLocks()) SQLUtils.unlockTable(_conn);
	}
    catch (GenericXcp e) {
      throw new FreezeXcp("failed to Unlock Tables:\n" + GenericXcp.getGenericStackTrace(e));
	}

    try {
      if (_storageHandle != null) SQLUtils.closeConnection(_conn);
	}
    catch (GenericXcp e) {
      throw new FreezeXcp("failed to close connection:\n" + GenericXcp.getGenericStackTrace(e));
	}
  }

  public int getRowCount() { return _rowCount;};

	private void writeObjectClassName(StorableObject so) throws FreezeXcp {
      writeRow(so.getId().toString(), CLASSNAME_KEY, 
			   so.getClass().getName(), "java.lang.String", "1", "1");
	}

  /**
   * Writes the rows of so (always when storeAll is set, otherwise only if
   * it was modified, replacing its old rows), then recurses into the nested
   * StorableObjects that have not been processed yet.
   *
   * @param so StorableObject
   */
  private void storeObject(StorableObject so, boolean storeAll)
  throws FreezeXcp {
    if (storeAll || so.isModified()) {
      String containerIdStr = so.getId().toString();
      if (!storeAll) removeRowsWithContainerId(containerIdStr);				
			so.updateHashtable();
			writeObjectClassName(so);
			Enumeration keys = so.getKeys();
			Enumeration values = so.getValues();	
			while (keys.hasMoreElements()) {
				String fieldName  = (String)(keys.nextElement());
				Object fieldValue = (values.nextElement());
				String fieldValueStr, valueType;
				if (fieldValue instanceof StorableObject) {
          ObjectId objId = ((StorableObject)fieldValue).getId();
          fieldValueStr = objId.toString();
          valueType = fieldValue.getClass().getName(); 
				} else if (null == fieldValue) {
					fieldValueStr = "null";
					valueType = "null";
				} else {
          fieldValueStr = fieldValue.toString();
          valueType = fieldValue.getClass().getName(); 
				}
        writeRow(containerIdStr, fieldName, 
				         fieldValueStr, valueType, "1", "1");
			}
      if (!storeAll) endReplacement(true);
  		so.clearModified();		
		}

    _processedObjects.put(so, "stored");
    /*= continue processing nested sos in this object */
    // for each field in the source object
    Enumeration values = so.getValues();
    while(values.hasMoreElements()){
      Object value = values.nextElement();
      if (value instanceof StorableObject) {
        StorableObject next = (StorableObject)value;
        if (!_processedObjects.containsKey(next)) {
          // got to this nested StorableObject but haven't processed it yet
          // recursive call to this method
          storeObject(next, storeAll);
		    }
      } // if StorableObject
	  } // while

  } // storeObject



  protected void 
	writeRow(String containerId, String fieldName, String fieldValue, 
			 String valueType, String version, String currentVersion) throws FreezeXcp {
    _sb.setLength(0);
    _sb.append("INSERT INTO ");
    _sb.append(_tableName);
    _sb.append(" VALUES(?,?,?,?");
		_sb.append(",");
		_sb.append(version);_sb.append(",");
		_sb.append(currentVersion);
    _sb.append(")");

    try {
      PreparedStatement stmt = _conn.prepareStatement(_sb.toString());
      try {
        stmt.setString(1, containerId);
        stmt.setString(2, fieldName);
        stmt.setString(3, fieldValue);
        stmt.setString(4, valueType);
        stmt.execute();
      } finally {
        stmt.close();
      }
    }
    catch (SQLException e) {
      throw new FreezeXcp("Error writing row:\n" + GenericXcp.getGenericStackTrace(e));
    }

    _rowCount++;

  } // writeRow

  /**
   * Removes the rows of containerId in a transaction that endReplacement ends once the new rows
   * are written, so that a failed write leaves the old rows.
   */
  private void
  removeRowsWithContainerId(String containerId ) throws FreezeXcp {

	try {
      _autoCommit = _conn.getAutoCommit();
      _conn.setAutoCommit(false);
      _sb.setLength(0);
      _sb.append("DELETE FROM ");
      _sb.append(_tableName);	
      _sb.append(" WHERE CONTAINER_ID = '");
      _sb.append(containerId.toString());
      _sb.append("'");
      Statement stmt = _conn.createStatement();
      stmt.execute(_sb.toString());
      stmt.close();
	}
    catch(SQLException e) {
      throw new FreezeXcp("Error removing rows:\n" + GenericXcp.getGenericStackTrace(e));
    }
  } // removeRowsWithContainerId

  /**
   * Commits the new rows together with the removal of the old ones, or rolls both back, and
   * restores the connection's auto-commit.
   */
  private void
  endReplacement(boolean commit) throws FreezeXcp {

    try {
      if (commit) _conn.commit(); else _conn.rollback();
      _conn.setAutoCommit(_autoCommit);
    }
    catch(SQLException e) {
      throw new FreezeXcp("Error ending the replacement of rows:\n" + GenericXcp.getGenericStackTrace(e));
    }
  } // endReplacement

  private void
  createContainerTable(String name) throws FreezeXcp {
		
    _sb.setLength(0);
    _sb.append("create table ");
    _sb.append(name);
    _sb.append(" (");
    _sb.append("CONTAINER_ID varchar(64) NOT NULL,");
    _sb.append("FIELD_NAME varchar(128) NOT NULL,");
    _sb.append("FIELD_VALUE_STR varchar(255) NULL,");
    _sb.append("VALUE_TYPE_STR varchar(255) NULL,");
    _sb.append("VERSION_NUMBER SMALLINT NULL,");
    _sb.append("CURRENT_VERSION TINYINT NULL,");
    _sb.append("PRIMARY KEY (CONTAINER_ID,FIELD_NAME)");
    _sb.append(")");
    try {
      Statement stmt = _conn.createStatement();
      
	  stmt.execute(_sb.toString());
      stmt.close();
	  _conn.commit();
	}
    catch (SQLException e) {
	  throw new FreezeXcp("Cannot Create table " + name + ":\n" + GenericXcp.getGenericStackTrace(e));
	}
  } // createContainerTable

  private static final String CLASSNAME_KEY = "__className";
}
