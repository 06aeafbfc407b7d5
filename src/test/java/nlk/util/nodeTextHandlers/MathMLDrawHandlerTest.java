package nlk.util.nodeTextHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import nlk.util.nodeTextHandlers.MathML.AbstractMLItem;
import nlk.util.nodeTextHandlers.MathML.MLFrac;
import nlk.util.nodeTextHandlers.MathML.MathMLUtils;

import org.junit.Test;

/**
 * MathML node text is picked up by the MathMLDrawHandler, parsed into AbstractMLItem children and
 * laid out: a fraction stands taller than a plain row of text.
 */
public class MathMLDrawHandlerTest
{
    private static String math(String body)
    {
        return MathMLUtils.MathMLStart + body + MathMLUtils.MathMLEnd;
    }

    @Test
    public void mathMLTextIsLaidOutThroughItsItems()
    {
        DrawHandler row = DrawHandlerFactory.getDrawHandler(math("<mtext>x+1</mtext>"), new Vector(), 2);
        DrawHandler frac = DrawHandlerFactory.getDrawHandler(
            math("<mtext>x</mtext><mfrac><mtext>1</mtext><mtext>2</mtext></mfrac>"), new Vector(), 2);

        assertTrue(row instanceof MathMLDrawHandler);
        assertTrue(frac instanceof MathMLDrawHandler);

        // the parsed items are AbstractMLItems under the handler
        AbstractMLItem fracItem = (AbstractMLItem) ((MathMLDrawHandler) frac)._vMLItems.elementAt(1);
        assertTrue(fracItem instanceof MLFrac);
        assertEquals("mfrac", fracItem.getMLTag());
        assertEquals(frac, fracItem.getParent());

        Rectangle2D.Double rowBounds = row.getBounds2D();
        Rectangle2D.Double fracBounds = frac.getBounds2D();
        assertNotNull(rowBounds);
        assertTrue(rowBounds.width > 0 && rowBounds.height > 0);
        // numerator over denominator
        assertTrue(fracBounds.height > rowBounds.height);
        // the fraction sits after the x
        assertTrue(((MathMLDrawHandler) frac).getLocationOfChild(fracItem).x > 0);

        // the text is kept in MathML form
        assertTrue(frac.getText().indexOf("<mfrac>") >= 0);

        // plain text is not MathML
        assertTrue(DrawHandlerFactory.getDrawHandler("x+1", new Vector(), 2) instanceof TextDrawHandler);
    }

    @Test
    public void severalItemsPastedIntoANumeratorAreRefused()
    {
        DrawHandler frac = DrawHandlerFactory.getDrawHandler(
            math("<mfrac><mtext>12</mtext><mtext>2</mtext></mfrac>"), new Vector(), 2);

        // position 2 lies inside "12"; the numerator takes a single item only
        assertNull(frac.add("<mtext>a</mtext><mtext>b</mtext>", 2, true));
    }

    @Test
    public void removingFromBaseAndIndexOfARootKeepsTheBaseFirst()
    {
        DrawHandler root = DrawHandlerFactory.getDrawHandler(
            math("<mroot><mtext>ab</mtext><mtext>34</mtext></mroot>"), new Vector(), 2);

        // "3" of the index through "a" of the base
        assertEquals("<mroot> <mtext> a </mtext> <mtext> 4 </mtext> </mroot>", root.remove(2, 5).trim());
    }

    @Test
    public void removingAcrossTableRowsLeavesTheTableLengthOfItsText()
    {
        MathMLDrawHandler h = (MathMLDrawHandler) DrawHandlerFactory.getDrawHandler(math("<mtext>x</mtext><mtable>"
            + "<mtr><mtd><mtext>ab</mtext></mtd><mtd><mtext>cd</mtext></mtd></mtr>"
            + "<mtr><mtd><mtext>ef</mtext></mtd><mtd><mtext>gh</mtext></mtd></mtr></mtable>"), new Vector(), 2);
        AbstractMLItem table = (AbstractMLItem) h._vMLItems.elementAt(1);

        // the cell "cd" of the first row and the cell "ef" of the second
        assertNotNull(h.remove(4, 10));

        MathMLDrawHandler again = (MathMLDrawHandler) DrawHandlerFactory.getDrawHandler(h.getText(), new Vector(), 2);
        assertEquals(((AbstractMLItem) again._vMLItems.elementAt(1)).getNumCursorPositions(), table.getNumCursorPositions());
    }

    @Test
    public void aFractionAddedToAnEmptyFormulaKeepsItsTrailingSlot()
    {
        DrawHandler h = DrawHandlerFactory.getDrawHandler(math(""), new Vector(), 2);

        // slot 0, the fraction at 1 to 4, the trailing slot 5 where the cursor goes
        assertEquals(5, h.add("<mfrac><mtext>1</mtext><mtext>2</mtext></mfrac>", 0, true)[0]);
        assertEquals(6, h.getNumCursorPositions());
    }
}
