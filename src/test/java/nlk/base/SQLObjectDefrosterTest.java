package nlk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import nlk.exception.DefrostXcp;

/**
 * Objects stored in an embedded Derby database as the SQL freezer stores them are loaded back
 * with the SQL defroster.
 */
public class SQLObjectDefrosterTest
{
	/**
	 * The rows of "ROOT" holding "CHILD", which holds "GRANDCHILD", as the SQL freezer writes them,
	 * in the table of ROOT in the in-memory database db.
	 */
	private static java.sql.Connection rows(String db) throws Exception
	{
		// Derby's log goes to the temporary folder, not the working directory
		System.setProperty("derby.stream.error.file", new java.io.File(System.getProperty("java.io.tmpdir"), "derby.log").getPath());
		java.sql.Connection conn = DriverManager.getConnection("jdbc:derby:memory:" + db + ";create=true");
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE TABLE NLKROOT (CONTAINER_ID VARCHAR(64) NOT NULL, FIELD_NAME VARCHAR(128) NOT NULL,"
			+ " FIELD_VALUE_STR VARCHAR(255), VALUE_TYPE_STR VARCHAR(255), VERSION_NUMBER SMALLINT,"
			+ " CURRENT_VERSION SMALLINT, PRIMARY KEY (CONTAINER_ID, FIELD_NAME))");
		String[][] objects = { { "ROOT", "CHILD" }, { "CHILD", "GRANDCHILD" }, { "GRANDCHILD", null } };
		for (String[] o : objects) {
			stmt.execute("INSERT INTO NLKROOT VALUES ('" + o[0] + "', '__className', 'nlk.base.BaseStorableObject',"
				+ " 'java.lang.String', 1, 1)");
			stmt.execute("INSERT INTO NLKROOT VALUES ('" + o[0] + "', '_id', '" + o[0] + "', 'nlk.base.ObjectId', 1, 1)");
			if (o[1] != null)
				stmt.execute("INSERT INTO NLKROOT VALUES ('" + o[0] + "', 'child', '" + o[1] + "',"
					+ " 'nlk.base.BaseStorableObject', 1, 1)");
		}
		stmt.close();
		return conn;
	}

	@Test
	public void theStatementsOfALoadAreClosed() throws Exception
	{
		java.sql.Connection conn = rows("closed");
		List<Statement> statements = new ArrayList<Statement>();
		java.sql.Connection counting = (java.sql.Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { java.sql.Connection.class }, (proxy, method, args) -> {
				try {
					Object result = method.invoke(conn, args);
					if (result instanceof Statement)
						statements.add((Statement) result);
					return result;
				}
				catch (InvocationTargetException xcp) {
					throw xcp.getCause();
				}
			});
		BaseStorableObject root = (BaseStorableObject) new SQLObjectDefroster(counting).loadObject(new ObjectId("ROOT"));
		assertEquals(new ObjectId("GRANDCHILD"),
			((StorableObject) ((BaseStorableObject) root.get("child")).get("child")).getId());
		int open = 0;
		for (Statement s : statements)
			if (!s.isClosed())
				open++;
		assertEquals(statements.size() + " statements", 0, open);
	}

	@Test
	public void theConnectionOfAFailedLoadIsClosed() throws Exception
	{
		// CHILD refers to GRANDCHILD as an object of a class that does not exist
		java.sql.Connection conn = rows("failed");
		conn.createStatement().execute("UPDATE NLKROOT SET VALUE_TYPE_STR = 'nlk.base.NoSuchClass'"
			+ " WHERE CONTAINER_ID = 'CHILD' AND FIELD_NAME = 'child'");
		SQLObjectDefroster defroster = new SQLObjectDefroster(new StorageHandle("storage_type=jdbc;"
			+ "connection_str=jdbc:derby:memory:failed;driver_type=org.apache.derby.jdbc.EmbeddedDriver;"
			+ "userid=app;password=app"));
		try {
			defroster.loadObject(new ObjectId("ROOT"));
			fail("loaded an object of a class that does not exist");
		}
		catch (DefrostXcp expected) {
		}
		assertTrue(defroster._conn.isClosed());
	}
}
