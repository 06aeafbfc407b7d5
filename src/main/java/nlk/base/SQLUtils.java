/*
 * Static JDBC helpers shared by the SQL defroster and freezer. A load or store opens a connection
 * from a StorageHandle, locks the object's table, does its work, then unlocks and closes;
 * releaseAfterFailure does the unlock and close when the work fails. Each object's rows live in a
 * table whose name is derived from its ObjectId by makeTableName.
 */
package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import nlk.exception.InvalidParameterXcp;
import nlk.exception.SQLConnectionXcp;

/*
 * <p> Provides helper methods for SQL persistence. </p>
 */

public class SQLUtils  {
  /**
   * Loads the JDBC driver of the storage handle and opens a connection
   */
  public static java.sql.Connection
  openConnection (StorageHandle sh) throws SQLConnectionXcp {

    try { 
      // Loading and instantiating the driver class registers it with DriverManager, so
      // getConnection below can find it; any failure in this block becomes an SQLConnectionXcp.
      Class.forName(sh.getDriverType()).newInstance(); 

	  java.sql.Connection conn = DriverManager.getConnection (sh.getConnectionString(), 
													 sh.getUserId(), sh.getPassword());
	  // With auto-commit off, writes stay pending until someone commits, which is why table
	  // creation and removal commit explicitly.
	  if (sh.supportsTransactions()) conn.setAutoCommit(false);
	  return conn;
    } catch (Exception e) {
      throw new SQLConnectionXcp("could not initialize the JDBC Driver:\n" 
				 + GenericXcp.getGenericStackTrace(e));
    }
  } // openConnection

  public static void
  commitTransaction(java.sql.Connection conn) throws GenericXcp {
  	try {
    	conn.commit(); 
	} catch (SQLException e) {
      	throw new GenericXcp("Failed to commit transaction:\n" + GenericXcp.getGenericStackTrace(e));
  	}
  } //commitTransaction
	
  public static void
  rollbackTransaction(java.sql.Connection conn) throws GenericXcp {
  	try {
    	conn.rollback(); 
	  } catch (SQLException e) {
      	throw new GenericXcp("Failed to rollback transaction:\n" + GenericXcp.getGenericStackTrace(e));
  	}
  }
  /**
   * Close the SQL connection
   */
  public static void
  closeConnection(java.sql.Connection conn) throws GenericXcp {
    try { 
	  conn.close();
	  // This clears only the local parameter; the caller's reference still points at the closed
	  // connection.
	  conn = null;
	} 
	catch (SQLException e) {
      throw new GenericXcp("Failed to close connection:\n" + GenericXcp.getGenericStackTrace(e));
	}
  }

  /**
   * After a failed load or store, unlocks the table(s) and closes the connection opened from the
   * storage handle; their own failures are ignored, so that the first error is the one reported.
   */
  public static void
  releaseAfterFailure(StorageHandle sh, java.sql.Connection conn) {
    try {
      // These conditions match the ones under which callers lock the table and open the
      // connection, so a connection passed directly to a defroster or freezer is left open.
      if (sh != null && sh.supportsTableLocks()) unlockTable(conn);
    } catch (GenericXcp ignored) {
    }
    try {
      if (sh != null) closeConnection(conn);
    } catch (GenericXcp ignored) {
    }
  }

  public static void
  lockTable(String tableName, java.sql.Connection conn, String mode) throws GenericXcp {

    if (tableName == null) throw new NullPointerException("tableName");

    // The mode is checked case-insensitively and then appended verbatim to the statement; a null
    // mode throws NullPointerException here.
    if ((!mode.equalsIgnoreCase("WRITE")) && (!mode.equalsIgnoreCase("READ"))) {
      throw new InvalidParameterXcp("mode");
    }

    try {
      Statement stmt = conn.createStatement();
      stmt.execute("Lock Tables " + tableName + " " + mode); 
	  return;
	}
    catch (SQLException e) {
      throw new GenericXcp("Failed to lock table " + tableName + ":\n" + GenericXcp.getGenericStackTrace(e));
	}
  } 
  
  public static void
  unlockTable(java.sql.Connection conn) throws GenericXcp {
    
    try {
      Statement stmt = conn.createStatement();
      // No table name is given; the statement ends whatever table locks this connection holds.
      stmt.execute("Unlock Tables"); 
	  return;
	}
    catch (SQLException e) {
      throw new GenericXcp("Failed to unlock the table(s):\n" + GenericXcp.getGenericStackTrace(e));
	}
  } 
  
  public static String
  makeTableName(StorableObject so) {
		return SQLUtils.makeTableName(so.getId());
  }

  public static String
  makeTableName(ObjectId id) {
    /*= The table name is the id prefixed with "NLK", with '_' replaced by 'X'. */
    return "NLK" + id.toString().replace('_', 'X');
  }

  public static void
  removeContainerTable(String name, java.sql.Connection conn) throws GenericXcp {

    if (name == null) throw new NullPointerException("name");

    try {
      Statement stmt = conn.createStatement();
      
	  stmt.execute("DROP TABLE " + name);
      stmt.close();
	  // The commit keeps the drop from staying pending on a connection whose auto-commit is off.
	  conn.commit();
	}
    catch (SQLException e) {
	  throw new GenericXcp("Failed to remove table " + name + ":\n" + GenericXcp.getGenericStackTrace(e));
    }
  }
}
