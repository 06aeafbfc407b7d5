package nlk.synCollab.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The action helper a session peer sends with the map is read back from what the client's own
 * writer sends, and only the classes an action helper holds are read from it.
 */
public class CollaborationClientTest
{
	private static Object roundTrip(Serializable s) throws Throwable
	{
		// the conversions use no state of the client, so a bare instance is enough
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object client = ((sun.misc.Unsafe) f.get(null)).allocateInstance(CollaborationClient.class);
		Method to = CollaborationClient.class.getDeclaredMethod("toByteArray", Serializable.class);
		Method from = CollaborationClient.class.getDeclaredMethod("fromByteArray", String.class);
		to.setAccessible(true);
		from.setAccessible(true);
		try {
			return from.invoke(client, to.invoke(client, s));
		}
		catch (InvocationTargetException xcp) {
			throw xcp.getCause();
		}
	}

	@Test
	public void theActionHelperSentWithTheMapIsRead() throws Throwable
	{
		ActionHelper helper = new ActionHelper();
		helper.setClientId(new nlk.base.ObjectId());
		helper.updateHashtable();
		assertTrue(roundTrip(helper) instanceof ActionHelper);
	}

	@Test(expected = InvalidClassException.class)
	public void aClassNoActionHelperHoldsIsNotRead() throws Throwable
	{
		roundTrip(new File("notes.txt"));
	}
}
