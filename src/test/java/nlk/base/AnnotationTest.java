/*
 * Checks that a cut/copy/paste copy of an annotation gets its own line and text-string lists, so
 * editing the copy leaves the original as it was.
 */
package nlk.base;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/**
 * An annotation's lines and strings after a cut/copy/paste copy.
 */
public class AnnotationTest
{
	@Test
	public void linesAddedToAPastedCopyLeaveTheOriginalAlone() throws Exception
	{
		Annotation an = new Annotation();
		an.addLine(new Line(Color.red));
		an.addTextString(new PosString("note"));

		Annotation copy = (Annotation) an.copyForGUICutCopyPaste(null);
		copy.addLine(new Line(Color.blue));
		copy.removeAllTextStrings();

		// The copy holds the red line it took over plus the blue one added to it.
		assertEquals(2, copy.getLines().size());
		assertEquals(1, an.getLines().size());
		assertEquals(1, an.getTextStrings().size());
	}
}
