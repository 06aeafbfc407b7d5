/*
 * Records two actions, round-trips the history through Java serialization in memory, appends a
 * third action to the loaded copy and checks that step numbering carries on from the saved steps.
 */
package nlk.mapHistory;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import nlk.util.storableEvents.Action;

import org.junit.Test;

/**
 * The recorded actions of a map and their step numbers.
 */
public class MapHistoryTest
{
	@Test
	public void actionAppendedToALoadedHistoryContinuesItsSteps() throws Exception
	{
		MapHistory mh = new MapHistory();
		mh.appendAction(action(), null);
		mh.appendAction(action(), null);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(mh);
		out.close();
		MapHistory loaded = (MapHistory)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		loaded.appendAction(action(), null);
		assertEquals(3, loaded.getStepCount());
		// With each action taking its own step, the third action, at index 2, must get step number
		// 2 and the step count must be 3.
		assertEquals(2, loaded.getStepNumberForActionIndex(2));
	}

	private static Action action()
	{
		return new Action(Action.ENTITY_TEXT_MODIFIED_ACTION_ID, "user", new Vector(), 0);
	}
}
