/*
 * Tests that a Context reports every change to its listeners through one event per action. A
 * Recorder listener keeps each event in arrival order, and flagsSet counts how many of the five
 * action flags an event has true. One test runs forwardIn, backIn, jumpIn, forget and clearContext
 * in turn on one context and checks after each call that only the matching flag is set. The other
 * test fills three entries, steps back, forgets the first entry and checks which entry is current
 * and at what position.
 */
package nlk.event.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import nlk.base.ObjectId;
import nlk.history.Context;
import nlk.history.ContextListener;
import nlk.history.ContextObject;

import org.junit.Test;

/**
 * The event a Context sends its listeners names the one action that touched it, and carries the
 * position and forward state after the change.
 */
public class ContextTouchedEvtTest
{
    private static class Recorder implements ContextListener
    {
        List<ContextTouchedEvt> events = new ArrayList<ContextTouchedEvt>();

        public void contextTouched(ContextTouchedEvt cEvt)
        {
            events.add(cEvt);
        }

        /**
         * Throws IndexOutOfBoundsException while nothing has been recorded, so the tests call it
         * only after an action on the context.
         */
        ContextTouchedEvt last()
        {
            return events.get(events.size() - 1);
        }
    }

    /**
     * Returns 0 to 5, and 1 means exactly one action flag is set.
     */
    private static int flagsSet(ContextTouchedEvt e)
    {
        int n = 0;
        if (e.isClear()) n++;
        if (e.isBack()) n++;
        if (e.isForward()) n++;
        if (e.isBlind()) n++;
        if (e.isJumped()) n++;
        return n;
    }

    @Test
    public void eachContextActionSetsExactlyItsOwnFlag()
    {
        Context context = new Context();
        Recorder recorder = new Recorder();
        context.addListener(recorder);
        ContextObject first = new ContextObject("first");

        context.forwardIn(first);
        assertTrue(recorder.last().isForward());
        assertEquals(1, flagsSet(recorder.last()));
        // The only entry, just added, sits at position 0 and has nothing ahead of it.
        assertEquals(0, recorder.last().getNow());
        assertTrue(recorder.last().getNoForward());

        // Each step acts on the context the previous step left, so the order of these calls
        // matters.
        context.backIn();
        assertTrue(recorder.last().isBack());
        assertEquals(1, flagsSet(recorder.last()));

        context.jumpIn(0);
        assertTrue(recorder.last().isJumped());
        assertEquals(1, flagsSet(recorder.last()));

        context.forget(first);
        assertTrue(recorder.last().isBlind());
        assertEquals(1, flagsSet(recorder.last()));

        context.clearContext();
        assertTrue(recorder.last().isClear());
        assertEquals(1, flagsSet(recorder.last()));
        // Clearing must not also report a forward step.
        assertFalse(recorder.last().isForward());
    }

    @Test
    public void forgettingAnEarlierEntryKeepsTheCurrentOne()
    {
        Context context = new Context();
        Recorder recorder = new Recorder();
        context.addListener(recorder);
        ContextObject first = new ContextObject("first");
        ContextObject second = new ContextObject("second");
        ContextObject third = new ContextObject("third");
        first.setId(new ObjectId());
        second.setId(new ObjectId());
        third.setId(new ObjectId());

        context.forwardIn(first);
        context.forwardIn(second);
        context.forwardIn(third);
        // After three forwards, one step back makes second the current entry.
        context.backIn();
        assertSame(second, context.current());

        context.forget(first);
        assertSame(second, context.current());
        assertSame(second, recorder.last()._current);
        // With first at 0, second at 1 and third at 2, removing first shifts second down to 0, and
        // the event reports that new position.
        assertEquals(0, recorder.last().getNow());
    }
}
