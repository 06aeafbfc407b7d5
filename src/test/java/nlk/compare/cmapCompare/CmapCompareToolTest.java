/*
 * Checks that a CmapCompareTool built over a fresh test core reports as its text comparators just
 * the ones whose sequence numbers the options list. The options name no map comparators and one
 * text comparator, so the tool must hand back a single ExactTextComparator.
 */
package nlk.compare.cmapCompare;

import static org.junit.Assert.assertEquals;

import core.TestClient;
import core.base.Core;

import java.util.Vector;

import nlk.compare.gui.CompareOptions;
import nlk.compare.textCompare.ExactTextComparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The map compare tool lists the text comparators chosen in the compare options.
 */
public class CmapCompareToolTest
{
	@Rule
	public TemporaryFolder _home = new TemporaryFolder();

	@Test
	public void theToolListsTheChosenTextComparators()
	{
		Core core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
		CompareOptions options = new CompareOptions();
		options._cmapComparatorSequenceNums = new Vector();
		options._textComparatorSequenceNums = new Vector();
		// The exact comparator is chosen by the sequence number its own instance reports, so the
		// test does not depend on that number's value.
		options._textComparatorSequenceNums.add(new ExactTextComparator().getCompareSequenceNum());

		Vector comparators = new CmapCompareTool(core, options).getTextComparators();

		assertEquals(1, comparators.size());
		assertEquals(ExactTextComparator.class, comparators.elementAt(0).getClass());
	}
}
