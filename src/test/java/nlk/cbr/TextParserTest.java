package nlk.cbr;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The keywords of a concept label: words outside the stop list, lower-cased.
 */
public class TextParserTest
{
	/** A quoted year holds no word, and the label's other words are still its keywords. */
	@Test
	public void quotedNumberGivesNoKeyword()
	{
		// Keywords come lower-cased, in the order of the label.
		Vector keywords = TextParser.getKeywordsFromConcept("Water boils \"100\"");
		assertEquals(2, keywords.size());
		assertEquals("water", keywords.elementAt(0));
		assertEquals("boils", keywords.elementAt(1));
	}
}
