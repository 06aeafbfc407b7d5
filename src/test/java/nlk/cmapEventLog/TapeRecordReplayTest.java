package nlk.cmapEventLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapAddVectorOfEntitiesEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapSelectVectorOfEntitiesEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.Cloner;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.EntityDeselectedAction;
import nlk.util.storableEvents.EntitySelectedAction;

import org.junit.Test;

/**
 * Map events are recorded on a tape as actions (EventActionTranslator), read back in order with
 * their sequence numbers, and replayed as the events that redo them (ActionEventTranslator).
 */
public class TapeRecordReplayTest
{
	/** read() waits for an action, so a tape that lost one would hang: bounded. */
	@Test(timeout = 20000)
	public void tapeRecordsAndReplaysMapEvents() throws Exception
	{
		// The map components are built without a display.
		System.setProperty("java.awt.headless", "true");
		ResourceInfo ri = new ResourceInfo("tape test", "", "ann", "ann", CMapCreationHelper.CmapMIMEType);
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
		GraphicalConcept dog = CMapCreationHelper.addConcept(gcm, "dog");
		CMapComponent cmc = new CMapComponent(gcm);

		// TapeManager is a single shared instance, so each test names its own tape.
		TapeManager tm = TapeManager.getInstance();
		TapeInfo info = new TapeInfo("tape-test", cmc);

		// a reader that comes before any writer waits on the generic tape...
		TapeReader reader = tm.getTapeForReading(info).addReader("tape-test");
		// ...and is moved onto the real tape when a writer opens it
		Tape tape = tm.getTapeForWriting(info);
		TapeWriter writer = tape.addWriter();
		assertSame(tape, reader.getTape());

		// record: a selection and a deselection of the concept
		EventActionTranslator recorder = new EventActionTranslator();
		CMapEntitySelectedEvt selected = new CMapEntitySelectedEvt();
		selected._ge = dog;
		selected._name = "ann";
		selected._cmapComp = cmc;
		Action a1 = recorder.getAction(selected, null);
		CMapEntityDeselectedEvt deselected = new CMapEntityDeselectedEvt();
		deselected._ge = dog;
		deselected._name = "ann";
		deselected._cmapComp = cmc;
		Action a2 = recorder.getAction(deselected, null);
		assertTrue(a1 instanceof EntitySelectedAction);
		assertTrue(a2 instanceof EntityDeselectedAction);

		// true means the tape accepted the action.
		assertTrue(writer.write(a1, false, true));
		assertTrue(writer.write(a2, false, true));

		// an action whose sequence number is not newer than the tape's is refused
		Action stale = new EntitySelectedAction("601", "bob", new Vector());
		// After two writes the tape's sequence number is 1 (the actions got 0 and 1). A number of
		// 1 is therefore not newer and is refused.
		Tape.setSequenceNumber(stale, 1);
		assertFalse(writer.write(stale, false, true));

		// read back in order, numbered
		Action r1 = reader.read(100);
		Action r2 = reader.read(100);
		assertSame(a1, r1);
		assertSame(a2, r2);
		// Numbering starts at 0. The tape keeps the last number it gave out.
		assertEquals(0, Tape.getSequenceNumber(r1));
		assertEquals(1, Tape.getSequenceNumber(r2));
		assertEquals(1, tape.getSequenceNumber());

		// replay: the selection action becomes a select event on the same concept
		CMapEvt replay = new ActionEventTranslator().getEvent(r1, cmc, null);
		assertTrue(replay instanceof CMapSelectVectorOfEntitiesEvt);
		Vector entities = ((CMapSelectVectorOfEntitiesEvt) replay)._vEntities;
		assertEquals(1, entities.size());
		assertSame(dog, entities.elementAt(0));
		assertEquals("ann", replay._name);

		writer.destroy();
		reader.destroy();
	}

	/**
	 * A concept added to one map travels in the id form: serialised, its action holds no copy of
	 * that map, and replayed on another copy of the map it ends with that map as its container.
	 */
	@Test(timeout = 20000)
	public void addedConceptTravelsWithoutItsMap() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		ResourceInfo ri = new ResourceInfo("tape add test", "", "ann", "ann", CMapCreationHelper.CmapMIMEType);
		// the map's id names its ConceptMap and its GraphicalConceptMap alike, as in a map the client opens
		GraphicalConceptMap gcmA = CMapCreationHelper.createCmap(ri, ri.getResourceId(), null, null, -1, -1, null, null, null, null, null);
		CMapCreationHelper.addConcept(gcmA, "dog");
		GraphicalConceptMap gcmB = (GraphicalConceptMap) Cloner.deepCopy(gcmA);
		CMapComponent cmcA = new CMapComponent(gcmA);
		CMapComponent cmcB = new CMapComponent(gcmB);

		TapeInfo info = new TapeInfo("tape-add-test", cmcA);
		Tape tape = TapeManager.getInstance().getTapeForWriting(info);
		TapeReader reader = tape.addReader("tape-add-test");
		TapeWriter writer = tape.addWriter();

		CMapEntityAddedEvt added = new CMapEntityAddedEvt();
		added._ge = CMapCreationHelper.addConcept(gcmA, "cat");
		added._name = "ann";
		added._cmapComp = cmcA;
		assertTrue(writer.write(new EventActionTranslator().getAction(added, null), false, true));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final Vector maps = new Vector();
		// Records every ConceptMap or GraphicalConceptMap written and leaves the stream unchanged.
		// An empty list means the action carried no map.
		ObjectOutputStream out = new ObjectOutputStream(bytes) {
			{ enableReplaceObject(true); }
			protected Object replaceObject(Object o)
			{
				if (o instanceof ConceptMap || o instanceof GraphicalConceptMap)
					maps.add(o);
				return o;
			}
		};
		out.writeObject(reader.read(100));
		out.close();
		assertEquals(0, maps.size());

		Action received = (Action) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		CMapAddVectorOfEntitiesEvt replay = (CMapAddVectorOfEntitiesEvt) new ActionEventTranslator().getEvent(received, cmcB, null);
		cmcB.addVectorOfGraphicalEntities(replay._vEntities, null, false, false);
		// Looked up by the id from the added event, because gcmB holds copies, not gcmA's objects.
		GraphicalConcept cat = (GraphicalConcept) cmcB.getGraphicalEntity(added._ge.getId());
		assertEquals("cat", cat.getConceptRef().getLabel());
		assertSame(gcmB, cat.getGraphicalConceptMapRef());

		writer.destroy();
		reader.destroy();
	}

	/**
	 * A reader leaves its tape while actions are being written to it: neither side waits for the
	 * other for good.
	 */
	@Test(timeout = 60000)
	public void readerLeavesWhileActionsAreWritten() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		ResourceInfo ri = new ResourceInfo("tape leave test", "", "ann", "ann", CMapCreationHelper.CmapMIMEType);
		GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
		CMapComponent cmc = new CMapComponent(gcm);
		final Tape tape = TapeManager.getInstance().getTapeForWriting(new TapeInfo("tape-leave-test", cmc));
		final TapeWriter writer = tape.addWriter();
		// These 20 readers stay on the tape and never read.
		for (int i = 0; i < 20; i++)
			tape.addReader("tape-leave-test");

		// Set by the test thread to end the writing loop.
		final boolean[] stop = new boolean[1];
		Thread writing = new Thread()
		{
			public void run()
			{
				try
				{
					while (!stop[0])
						writer.write(new EntitySelectedAction("601", "bob", new Vector()), false, true);
				}
				catch (Exception xcp)
				{
					xcp.printStackTrace();
				}
			}
		};
		// Daemon threads, so one that stays blocked does not keep the JVM running.
		writing.setDaemon(true);
		writing.start();

		Thread leaving = new Thread()
		{
			public void run()
			{
				// 20000 join-and-leave cycles, each racing the writes.
				for (int i = 0; i < 20000; i++)
					tape.addReader("tape-leave-test").destroy();
			}
		};
		leaving.setDaemon(true);
		leaving.start();
		// Bounded at 30 s, then 5 s for the writer. Together they stay well under the 60 s
		// timeout.
		leaving.join(30000);
		stop[0] = true;
		writing.join(5000);
		// A thread still alive after its join timed out is taken as blocked.
		assertFalse("a reader leaving the tape waits for good", leaving.isAlive());
		assertFalse("writing to the tape waits for good", writing.isAlive());
		writer.destroy();
	}
}
