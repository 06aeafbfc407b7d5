/*
 * Keeps resource entries (id, parent id, name and three flags) in one Derby table over JDBC,
 * behind a lazily built single instance whose constructor opens the connection. Single inserts
 * prepare and close their own statement. Between startBatch and endBatch, all inserts share one
 * statement with auto-commit off, and endBatch commits and restores auto-commit. A sentinel row
 * under a fixed id records completion. SQL failures go to handleSQLException, which prints them
 * and reopens a closed or invalid connection, so callers get null, false or nothing instead of an
 * exception.
 */
package nlk.resio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;

public class DerbyResourceEntryDB
    implements ResourceEntryDB {

    /**
     * create=true makes Derby create the database on the first connect if it does not exist yet.
     */
    private static final String EMBEDDED_DB_URL = "jdbc:derby:.cmapserver_db;create=true;";
    /**
     * With no database name this addresses the whole engine; createConnection assigns it only when
     * it picks the client driver.
     */
    private static final String EMBEDDED_SHUTDOWN_URL = "jdbc:derby:;shutdown=true";

    private static final String tableName = "resourceEntries";
    /**
     * Read by createConnection and getConnection; a value containing "//" selects the network
     * client driver instead of the embedded one.
     */
    private static String dbUrl = EMBEDDED_DB_URL;

    private Connection conn = null;
    private String shutdownUrl = null;

    /**
     * _batchCount counts rows queued since the last flush in the batch branch of addResourceEntry;
     * _batch gates that branch and is cleared by endBatch.
     */
    private int _batchCount = 0; private static final int MAX_BATCH_SIZE = -1; private boolean _batch = false;

    /**
     * Resource id of the sentinel row; isComplete tests for this row and markAsComplete inserts
     * it.
     */
    private static final String COMPLETE_RESOURCE_ID = "DerbyResourceEntryDBComplete";

    /**
     * Insert statement shared from startBatch until endBatch, null otherwise; while it is set,
     * addResourceEntry reuses it and leaves closing to endBatch.
     */
    private PreparedStatement _batchAddStatement;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static DerbyResourceEntryDB getInstance() {

        if(_instance == null) {
            _instance = new DerbyResourceEntryDB();
        }

        return _instance;
    }

    private static DerbyResourceEntryDB _instance;

    private DerbyResourceEntryDB() {

        createConnection();
    }

    /**
     * Loading the driver class registers it with DriverManager; any failure, including a refused
     * connection, is only printed and leaves conn null.
     */
    private void createConnection() {

        String driver = "org.apache.derby.jdbc.EmbeddedDriver";

        // A network URL carries a host part after "//"; the default embedded URL has none and
        // keeps the embedded driver.
        if(dbUrl.contains("//")) {
            driver = "org.apache.derby.jdbc.ClientDriver";

            shutdownUrl = EMBEDDED_SHUTDOWN_URL;
        }

        try {
            Class.forName(driver).newInstance();
            conn = getConnection();

        } catch (Exception except) {
            except.printStackTrace();
        }
    }

    /**
     * Opens a fresh connection to the current URL; handleSQLException also uses it to replace a
     * broken connection.
     */
    private Connection getConnection()
        throws SQLException {

        return DriverManager.getConnection(dbUrl);
    }


    @Override
    public void createTable() {

        try {

            Statement stmt = conn.createStatement();

            stmt.addBatch("create table "+tableName+" ( resourceId VARCHAR(128), " +
                          "parentId VARCHAR(128), name VARCHAR(256), isPendingThumbnail boolean, isFolder boolean, isReindexed boolean)");
            // This unique index is what makes a duplicate insert in addResourceEntry fail with an
            // integrity constraint violation.
            stmt.addBatch("create unique index resource_id on " + tableName + " (resourceId)");
            stmt.addBatch("create index parent_id on " + tableName + " (parentId)");

            stmt.executeBatch();

            stmt.close();

        } catch(SQLException sql) {

            // An already existing table makes the batch fail and lands here; exists reports
            // whether the table is present.
            handleSQLException(sql);
        }
    }

    @Override
    public boolean isComplete() {

        ResourceEntry re = getResourceEntry(new ObjectId(COMPLETE_RESOURCE_ID));

        return re != null;
    }

    @Override
    public void markAsComplete() {

        try {

            // The sentinel has no parent, uses its own id as its name and has all flags false, so
            // getAllEntries returns it along with ordinary rows.
            addResourceEntry(new ResourceEntry(new ObjectId(COMPLETE_RESOURCE_ID), null,
                                               COMPLETE_RESOURCE_ID, false, false));

        } catch(DuplicateElementXcp xcp) {

            // A second call hits the unique index; the duplicate is only reported, not rethrown.
            System.err.println("markAsComplete: entry already exists!");
            xcp.printStackTrace();
        }
    }
    @Override
    public void startBatch() {

        try {

            // With auto-commit off, every later statement on this connection, not only inserts,
            // joins one transaction until endBatch commits.
            conn.setAutoCommit(false);

            _batchAddStatement = conn.prepareStatement("insert into " + tableName + " (resourceId, parentId, name, isPendingThumbnail, isFolder, isReindexed) values (?, ?, ?, ?, ?, ?)");


        } catch(SQLException sql) {

            handleSQLException(sql);
        }
    }

    @Override
    public void endBatch() {

        try {

            // The flag is cleared before executing, so it is false even if executeBatch throws.
            boolean wasBatch = _batch;

            _batch = false;

            if(_batchAddStatement != null) {

                if(wasBatch) {

                    _batchAddStatement.executeBatch();
                }

                _batchAddStatement.close();

                // Once this is null, later addResourceEntry calls go back to preparing and closing
                // their own statement.
                _batchAddStatement = null;
            }

            // Commits everything run since startBatch; it also runs when startBatch was never
            // called.
            conn.commit();

            conn.setAutoCommit(true);

        } catch(SQLException sql) {

            handleSQLException(sql);
        }
    }

    @Override
    public boolean addResourceEntry(ResourceEntry re)
        throws DuplicateElementXcp {

        // Reuses the batch statement when one is open; otherwise it prepares a private one, which
        // the finally block closes.
        PreparedStatement addREStatement = _batchAddStatement;

        try {

            if(addREStatement == null) {

                addREStatement = conn.prepareStatement("insert into " + tableName + " (resourceId, parentId, name, isPendingThumbnail, isFolder, isReindexed) values (?, ?, ?, ?, ?, ?)");
            }

            addREStatement.setString(1, re.getResourceId().toString());
            // A null parent, as for the sentinel row, is stored as SQL NULL.
            addREStatement.setString(2, (re.getParentId() == null) ? null : re.getParentId().toString());
            addREStatement.setString(3, re.getName());
            addREStatement.setBoolean(4, re.pendingThumbnail());
            addREStatement.setBoolean(5, re.isFolder());
            addREStatement.setBoolean(6, re.isReindexed());

            // _batch is only ever set to false in this class, so inserts made after startBatch run
            // here through the shared statement and stay uncommitted until endBatch.
            if(_batch) {

                addREStatement.addBatch();
                _batchCount++;

                if(_batchCount % MAX_BATCH_SIZE == 0) {

                    _batchCount = 0;
                    System.out.println("Committing batch to db");

                    long start = System.currentTimeMillis();

                    addREStatement.executeBatch();
                    conn.commit();

                    long elapsed = System.currentTimeMillis() - start;

                    System.out.println("Added batch in " + elapsed + " ms");
                }

                return true;
            }

            // A successful insert affects exactly one row, so only a count of 1 yields true.
            int insertCount = addREStatement.executeUpdate();

            return insertCount == 1;

        } catch(SQLException sqlExcept) {

            // The duplicate case is recognised by the exception's class name; the stored entry
            // with the same id is looked up so that both paths can be printed before throwing.
            if(sqlExcept.getClass().getSimpleName().equals("DerbySQLIntegrityConstraintViolationException")) {

                // that's an embedded exception

                System.err.println("DerbyResourceEntryDB: duplicate resourceId problem: resourceId " +
                                   re.getResourceId() + " for " + getResourcePath(re) +
                                   " already exists at " + getResourcePath(getResourceEntry(re.getResourceId())));

                throw new DuplicateElementXcp(re.getResourceId().toString());

            } else {

                handleSQLException(sqlExcept);

                return false;
            }

        } finally {

            // Only a statement prepared by this call is closed; the shared batch statement stays
            // open for the next insert.
            if(_batchAddStatement == null) {

                close(addREStatement, null);
            }
        }
    }

    /**
     * Closes the result set before its statement, and prints each failure separately so that a
     * failing result set close still lets the statement close; either argument may be null.
     */
    public static void close(Statement statement, ResultSet rs) {

        if(rs != null) {

            try {

                rs.close();

            } catch(SQLException xcp) {

                xcp.printStackTrace();
            }
        }

        if(statement != null) {

            try {

                statement.close();

            } catch(SQLException xcp) {

                xcp.printStackTrace();
            }
        }
    }

    /**
     * Joins the parent's path name and the entry name with "/".
     */
    private static String getResourcePath(ResourceEntry re) {

        return ProjectManager.getPathname(re.getParentId()) + "/" +
            re.getName();
    }

    @Override
    public ResourceEntry getResourceEntry(ObjectId resourceId) {

        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement("select * from " + tableName + " WHERE resourceId = ?");
            stmt.setString(1, resourceId.toString());

            // Closing the statement in the finally block also closes this result set, as JDBC
            // requires.
            ResultSet rs = stmt.executeQuery();

            // No matching row gives null, the same value returned after an SQL error.
            if(!rs.next()) {

                return null;
            }

            String parentId = rs.getString("parentId");

            ResourceEntry re = new ResourceEntry(new ObjectId(rs.getString("resourceId")),
                                                 (parentId == null) ? null : new ObjectId(parentId),
                                                 rs.getString("name"),
                                                 rs.getBoolean("isPendingThumbnail"),
                                                 rs.getBoolean("isFolder"));

            // The constructor takes only five values, so the reindexed flag is applied afterwards.
            re.setReindexed(rs.getBoolean("isReindexed"));

            return re;

        } catch(SQLException sqlXcp) {

            handleSQLException(sqlXcp);

            return null;

        } finally {

            close(stmt, null);
        }
    }

    @Override
    public void removeResourceEntry(ObjectId resourceId) {

        PreparedStatement stmt = null;

        try {

            stmt = conn.prepareStatement("delete from " + tableName + " where resourceId = ?");
            // String.valueOf turns a null id into the text "null" instead of throwing.
            stmt.setString(1, String.valueOf(resourceId));
            int rows = stmt.executeUpdate();

            if(rows != 1) {

                System.err.println("removeResourceEntry: no entry found for " + resourceId);
            }

        } catch(SQLException sql) {

            handleSQLException(sql);

        } finally {

            close(stmt, null);
        }
    }

    @Override
    public void clear() {

        try {

            Statement stmt = conn.createStatement();
            // The always-true condition deletes every row but keeps the table and its indexes.
            stmt.execute("delete from " + tableName + " where 1=1");

            stmt.close();

        } catch(SQLException sql) {

            handleSQLException(sql);
        }
    }


    @Override
    public boolean exists() {

        ResultSet rs = null;

        try {

            // Derby stores unquoted identifiers in upper case, so the table is found only under
            // its upper-cased name.
            rs = conn.getMetaData().getTables(null, null,
                                              tableName.toUpperCase(),
                                              null);
            boolean exists = rs.next();

            rs.close();

            return exists;

        } catch(SQLException sql) {

            handleSQLException(sql);

            return false;
        }
    }

    /**
     * Rewrites parentId on every child of existingId; zero matched rows is not reported.
     */
    @Override
    public void updateResourceEntryChildren(ObjectId existingId, ObjectId newResourceId) {

        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement("update " + tableName + " SET parentId = ? where parentId = ?");
            stmt.setString(1, String.valueOf(newResourceId));
            stmt.setString(2, String.valueOf(existingId));
            stmt.execute();

        } catch(SQLException sql) {

            handleSQLException(sql);

        } finally {

            close(stmt, null);
        }
    }

    @Override
    public void updateResourceEntry(ResourceEntry re) {

        PreparedStatement prep = null;

        try {

            conn.createStatement();

            String parentId = null;
            if(re.getParentId() != null) {

                parentId = re.getParentId().toString();
            }

            // All columns except resourceId are overwritten, so the entry must carry every value
            // to keep, not only the changed ones.
            prep = conn.prepareStatement("update " + tableName + " SET parentId = ?, name = ?, isPendingThumbnail = ?, isFolder = ?, isReindexed = ? WHERE resourceId = ?");
            prep.setString(1, (re.getParentId() == null) ? null : re.getParentId().toString());
            prep.setString(2, re.getName());
            prep.setBoolean(3, re.pendingThumbnail());
            prep.setBoolean(4, re.isFolder());
            prep.setBoolean(5, re.isReindexed());
            prep.setString(6, re.getResourceId().toString());

            int rows = prep.executeUpdate();
            if(rows != 1) {

                System.err.println("DerbyResourceEntryDB::updateResourceEntry: found " + rows + " when trying to update " + re);
            }

        } catch(SQLException sql) {

            handleSQLException(sql);

        } finally {

            close(prep, null);
        }
    }

    @Override
    public boolean isEmpty() {

        try {

            Statement stmt = conn.createStatement();

            // Reading at most one row is enough to decide emptiness; closing the statement also
            // closes this result set.
            ResultSet rs = stmt.executeQuery("select resourceId from " + tableName + " fetch first 1 rows only");

            boolean empty = !rs.next();

            stmt.close();

            return empty;

        } catch(SQLException sql) {

            handleSQLException(sql);

            return false;
        }
    }

    /**
     * Maps the current row to an entry; the caller must already have moved the cursor onto a row
     * with next.
     */
    public static ResourceEntry getResourceEntryFromResultSet(ResultSet rs)
        throws SQLException {

        String parentId = rs.getString("parentId");

        ResourceEntry re = new ResourceEntry(new ObjectId(rs.getString("resourceId")),
                                             (parentId == null) ? null : new ObjectId(parentId),
                                             rs.getString("name"),
                                             rs.getBoolean("isPendingThumbnail"),
                                             rs.getBoolean("isFolder"));

        re.setReindexed(rs.getBoolean("isReindexed"));

        return re;

    }

    @Override
    public ResultSet getAllEntries() {

        new ArrayList<>();

        try {

            Statement stmt = conn.createStatement();
            // The statement stays open because closing it would close the returned result set; the
            // caller iterates it, for example with getResourceEntryFromResultSet.
            return stmt.executeQuery("select * from " + tableName);

        } catch(SQLException sqlXcp) {

            handleSQLException(sqlXcp);

            return null;
        }
    }

    @Override
    public void shutdown() {

        // shutdownUrl is set only when createConnection picked the client driver, so with the
        // embedded driver this returns at once.
        if(shutdownUrl == null) {

            return;
        }

        try {
            // Derby reports a completed engine shutdown by throwing an SQLException, so the catch
            // runs on success too.
            DriverManager.getConnection(shutdownUrl);

        } catch(SQLException sqlXcp) {

            sqlXcp.printStackTrace();
        }
    }

    @Override
    public void setReindexedStatus(boolean reindexed) {

        try {
            Statement stmt = conn.createStatement();
            // With no WHERE clause, every row, the sentinel included, gets the flag, written as
            // the quoted text true or false.
            int rows = stmt.executeUpdate("update " + tableName + " SET isReindexed = '" +
                                          reindexed + "'");

            stmt.close();

            if(rows == 0) {

                System.err.println("DerbyResourceEntryDB::updateResourceEntry: found " + rows + " when trying to setReindexedStatus");
            }

        } catch(SQLException sql) {

            handleSQLException(sql);
        }
    }

    /**
     * If the connection is closed or does not answer within 5 seconds, the old one is closed when
     * still open and a new one is opened on the same URL; a failed reconnect is printed and conn
     * keeps the old object.
     */
    private void handleSQLException(SQLException sql) {

        sql.printStackTrace();

        try {

            if(conn.isClosed() || !conn.isValid(5)) {

                if(!conn.isClosed()) {

                    try {

                        conn.close();

                    } catch(SQLException xcp) {

                        System.err.println("Exception closing existing connection");
                        xcp.printStackTrace();
                    }
                }

                System.out.println("handleSQLException: creating new connection");

                this.conn = getConnection();
            }

        } catch(SQLException xcp) {

            System.err.println("Problem getting new connection to database!");
            xcp.printStackTrace();

        }
    }
}
