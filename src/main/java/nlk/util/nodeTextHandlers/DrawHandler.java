package nlk.util.nodeTextHandlers;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Lays out, draws and edits the text of a node. DrawHandlerFactory picks the handler that can
 * handle a node's text (MathMLDrawHandler for MathML, TextDrawHandler for plain styled text).
 * Handlers nest: a MathML row holds items that are handlers themselves, each knowing its parent.
 * <p>
 * Positions are cursor positions: indices into the handler's text, one per place the cursor can
 * stand, counted over the whole handler (children's positions follow each other).
 */
public interface DrawHandler
{
    /** Returns a new, uninitialized handler of the same kind. */
    public DrawHandler getNewInstance();

    /**
     * Return true if the passed in text can be handled by this DrawHandler in its current state.
     */
    public boolean canHandleText(String s);

    /**
     * Sets the handler up from obj (the text, or for nested items what the parent parsed) under
     * the given parent (null for the top handler). Returns false when obj cannot be handled.
     */
    public boolean initialize(Object obj, DrawHandler parent);

    /** Lays the contents out with the given styles (ranges of text attributes). */
    public void layoutItem(Vector vStyles);

    /** The styles the contents were last laid out with. */
    public Vector getStyles();

    /** The text this handler stands for, in the form it is stored in. */
    public String getText();

    /** The selected part of the text, or null when nothing is selected. */
    public String getSelectedText();

    /** The bounds of the laid out contents. */
    public Rectangle2D.Double getBounds2D();

    /**
     * Draws the contents as they were last laid out by layoutItem.
     */
    public void draw(Graphics2D g2d);

    /** Draws the edit cursor (and the selection). */
    public void drawCursor(Graphics2D g2d);

    /** Set the horizontal alignment of the elements managed by this handler. */
    public void setHorizontalAlignment(int iHorAlign);

    /** Draw smaller, as a sub- or superscript. */
    public void setDrawAsScript(boolean bDrawAsScript);

    /** True when drawn as a script, by itself or because its parent is. */
    public boolean isDrawnAsScript();

    /** True when the contents can be edited through the cursor methods below. */
    public boolean isEditable();

    /**
     * Tell this DrawHandler if it should be drawn with the textedit cursor. This is different from
     * the regular drawing cursor.
     */
    public void setDrawAsTextEdit(boolean bDrawAsTextEdit);

    /** Tell this DrawHandler if it should be drawn with the drawing cursor. */
    public void setDrawCursor(boolean bDrawCursor);

    /**
     * Set the selection range for this element. Set start and end to be -1 to remove the
     * selection.
     */
    public void setSelection(int iStart, int iEnd);

    /**
     * Get the type of selection that this element has for the range iStart..iEnd of the whole
     * line: 0 none, 1 partly selected, 2 fully selected.
     */
    public int getSelectionType(int iStart, int iEnd);

    /** Sets the cursor to the given index in the text. */
    public void setCursorPos(int iPos);

    /** The index in the text where the cursor is. */
    public int getCursorPos();

    /**
     * Adds text at index (inserting, or overwriting when bInsert is false). Returns the changes it
     * made to the style ranges, as pairs for each changed character, or null when none were made.
     */
    public int[] add(String text, int index, boolean bInsert);

    /** Removes the text between the two positions and returns it. */
    public String remove(int iStart, int iEnd);

    /**
     * The number of places the cursor can stand in the whole handler, nested children's included;
     * valid positions run from 0 to one less than this.
     */
    public int getNumCursorPositions();

    /** The index of the start of the line that this position is in. */
    public int getIndexOfLineStart(int iPos);

    /** The index of the end of the line that this position is in. */
    public int getIndexOfLineEnd(int iPos);

    /** The index of the next element, left to right; -1 if there is none. */
    public int getIndexOfNextElement(int iPos);

    /** The index of the previous element, right to left; -1 if there is none. */
    public int getIndexOfPrevElement(int iPos);

    /**
     * The index closest to x on the line above the position; -99 if there is no line above.
     */
    public int getIndexOfLineAbove(int iPos, double x);

    /**
     * The index closest to x on the line below the position; -99 if there is no line below.
     */
    public int getIndexOfLineBelow(int iPos, double x);

    /** The bounds of the character at the position. */
    public Rectangle2D.Double getBoundsOfTextPos(int iPos);

    /** The insertion index the point stands for, or -1 when it matches none. */
    public int getIndexAtPoint(Point2D pt);

    /** Where the cursor is drawn for the position. */
    public Point getCursorBoundsAt(int iPos);

    /** The index of the first cursor position of the given child. */
    public int getIndexOfChild(DrawHandler child);

    /** The location of the given child. */
    public Point2D.Double getLocationOfChild(DrawHandler child);

    /** The handler this one is nested in; null for the top handler. */
    public DrawHandler getParent();

    /** The distance from the top of the contents to the baseline of their first line. */
    public double getBaseline();

    /** The descent below the baseline of the last line. */
    public double getDecent();

    /** Uses the given height for blank lines instead of the font's. */
    public void setOverrideBlankLineHeight(double dHeight);

    /** Uses the given leading between lines instead of the font's. */
    public void setOverrideLeading(double dLeading);
}
