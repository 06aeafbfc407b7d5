/*
 * Stores single-use refresh tokens in a Derby table through one JDBC Connection held by a lazily
 * created singleton. The private constructor opens the connection, then creates the refreshTokens
 * table and its userId index if the table is missing; every other method uses that connection.
 * createRefreshToken inserts a row keyed by userId and a random UUID. useRefreshToken reads that
 * row back into an AuthTokenInfo and deletes it. The clear methods delete the rows of one user or
 * of all users.
 */
package nlk.resio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class DerbyRefreshTokenDB implements RefreshTokenDB {
  /**
   * Embedded form: the database lives in the .cmapserver_db directory relative to the working
   * directory, and create=true makes Derby create it on first connect.
   */
  private static final String EMBEDDED_DB_URL = 
    "jdbc:derby:.cmapserver_db;create=true;";

  /**
   * Used only for the metadata lookup in tableExists; the SQL statements spell the name out.
   */
  private static final String tableName = "refreshTokens";

	private static String dbUrl = EMBEDDED_DB_URL;

  private static DerbyRefreshTokenDB _instance = null;
	private Connection conn = null;

	public static DerbyRefreshTokenDB getInstance() {
    if(_instance == null) {
      _instance = new DerbyRefreshTokenDB();
    }
    return _instance;
  }

  /**
   * createConnection must run first, because checkTable reads metadata through conn.
   */
  private DerbyRefreshTokenDB() {
    createConnection();
		checkTable();
  }
 
  private void createConnection()
  {
    String driver = "org.apache.derby.jdbc.EmbeddedDriver";
    if (dbUrl.contains("//")) {
      driver = "org.apache.derby.jdbc.ClientDriver";
    }

    try {
      // Loading the driver class registers it with DriverManager; on any failure the stack trace
      // is printed and conn stays null.
      Class.forName(driver).newInstance();

      conn = getConnection();

    } catch (Exception except) {
    	except.printStackTrace();
    }
  }

  private Connection getConnection() throws SQLException {
    return DriverManager.getConnection(dbUrl);
  }

	private void checkTable() {
    try {
      if(!tableExists()) {
        createTable();
      }
    } catch (SQLException xcp) {
      xcp.printStackTrace();
    }    
	}

  private void createTable() throws SQLException {
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      // Table and index are created in one batch; the index on userId serves the per-user lookups
      // and deletes.
      stmt.addBatch(
        "create table refreshTokens ( " +
        "userId VARCHAR(128), refreshToken VARCHAR(128), " +
        "email VARCHAR(128), fullName VARCHAR(128), " +
        "folderId VARCHAR(128), folderPerms VARCHAR(256), " +
        "expirationSecs BIGINT )");
      stmt.addBatch("create index user_id on refreshTokens (userId)");
      stmt.executeBatch();
    } finally {
      if(stmt != null) {
        stmt.close();
      }
    }
  }
  
	@Override
	public String createRefreshToken(String userId, AuthTokenInfo info) throws SQLException {
    System.out.println("createRefreshToken for " + userId);
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement("insert into " + "refreshTokens" +
				" (userId, refreshToken, email, fullName, folderId, folderPerms, expirationSecs)" +
				" values (?, ?, ?, ?, ?, ?, ?)");
			// The token is a random UUID string of 36 characters, within the VARCHAR(128) column;
			// the caller gets it back and must present it with the same userId to use it.
			String refreshToken = UUID.randomUUID().toString();
			statement.setString(1, userId);
			statement.setString(2, refreshToken);
			statement.setString(3, info.email);
			statement.setString(4, info.fullName);
			statement.setString(5, info.folderId);
			statement.setString(6, info.folderPerms);
			statement.setLong(7, info.expirationSecs);
			System.out.println("createRefreshToken: inserted rows: " + statement.executeUpdate());
			return refreshToken;
		} finally {
			if(statement != null) {
				statement.close();
			}
		}
	}

	@Override
	public void clearAllTokens() throws SQLException {
    Statement stmt = null;
    try {
      stmt = conn.createStatement();
			stmt.execute("delete from refreshTokens where 1=1");
		} finally {
			if(stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public AuthTokenInfo useRefreshToken(String userId, String refreshToken) {
    System.out.println("useRefreshToken for " + userId);
		PreparedStatement stmt = null;
    try {
			stmt = conn.prepareStatement("select * from refreshTokens WHERE " +
        "userId = ? AND refreshToken = ?");
			stmt.setString(1, userId);
			stmt.setString(2, refreshToken);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is read.
			if(rs.next()) {
				AuthTokenInfo tokenInfo = new AuthTokenInfo();
				tokenInfo.userId = userId;
				tokenInfo.email = rs.getString("email");
				tokenInfo.folderId = rs.getString("folderId");
				tokenInfo.fullName = rs.getString("fullName");
				tokenInfo.folderPerms = rs.getString("folderPerms");
				tokenInfo.expirationSecs = rs.getLong("expirationSecs");
				// The row is deleted before returning, so a token can be exchanged only once; a
				// second call with the same pair finds no row and returns null, as does any
				// SQLException.
				deleteToken(userId, refreshToken);
				return tokenInfo;
			} else {
				return null;
			}
    } catch (SQLException sqlXcp) {
			sqlXcp.printStackTrace();
			return null;
    } finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
      } catch (SQLException xcp) {
        xcp.printStackTrace();
      }
    }
	}

	private void deleteToken(String userId, String refreshToken) throws SQLException {
    System.out.println("deleteToken: " + userId);
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("delete from refreshTokens where userId = ? AND refreshToken = ?");
			stmt.setString(1, userId);
			stmt.setString(2, refreshToken);
			stmt.execute();
		} finally {
			if(stmt != null) {
				stmt.close();
			}
		}
	}

	@Override
	public void clearRefreshTokens(String userId) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("delete from refreshTokens where userId = ?");
			stmt.setString(1, userId);
			stmt.execute();
		} finally {
			if(stmt != null) {
				stmt.close();
			}
		}
	}

	private boolean tableExists() throws SQLException {
    ResultSet rs = null;
    try {
      // Derby stores unquoted identifiers in upper case, so the lookup must use REFRESHTOKENS; a
      // lower-case pattern would not match, and createTable would be tried again on a table that
      // already exists.
      rs = conn.getMetaData().getTables(null, null, tableName.toUpperCase(), null);
      return rs.next();
    } finally {
      if(rs != null) {
        rs.close();
      }
    }
	}
}
