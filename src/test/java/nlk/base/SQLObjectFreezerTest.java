package nlk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.DriverManager;

import org.junit.Test;

import nlk.exception.FreezeXcp;

/**
 * Objects stored with the SQL freezer in an embedded Derby database.
 */
public class SQLObjectFreezerTest
{
	@Test
	public void aFailedUpdateKeepsTheStoredRows() throws Exception
	{
		// Derby's log goes to the temporary folder, not the working directory
		System.setProperty("derby.stream.error.file", new java.io.File(System.getProperty("java.io.tmpdir"), "derby.log").getPath());
		java.sql.Connection conn = DriverManager.getConnection("jdbc:derby:memory:update;create=true");
		// the table as the freezer makes it, in Derby's words
		conn.createStatement().execute("CREATE TABLE NLKNOTE (CONTAINER_ID VARCHAR(64) NOT NULL, FIELD_NAME VARCHAR(128) NOT NULL,"
			+ " FIELD_VALUE_STR VARCHAR(255), VALUE_TYPE_STR VARCHAR(255), VERSION_NUMBER SMALLINT,"
			+ " CURRENT_VERSION SMALLINT, PRIMARY KEY (CONTAINER_ID, FIELD_NAME))");
		conn.close();
		StorageHandle sh = new StorageHandle("storage_type=jdbc;connection_str=jdbc:derby:memory:update;"
			+ "driver_type=org.apache.derby.jdbc.EmbeddedDriver;userid=app;password=app");
		BaseStorableObject note = new BaseStorableObject(new ObjectId("NOTE"));
		note.put("text", "first");
		new SQLObjectFreezer(sh).saveObject(note);
		// longer than the 255 characters of the value column, so its row cannot be written
		note.put("text", new String(new char[300]).replace('\0', 'x'));
		try {
			new SQLObjectFreezer(sh).saveObject(note);
			fail("stored a value longer than its column");
		}
		catch (FreezeXcp expected) {
		}
		assertEquals("first", ((BaseStorableObject) new SQLObjectDefroster(sh).loadObject(new ObjectId("NOTE"))).get("text"));
	}
}
