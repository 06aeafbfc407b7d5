/*
 * Builds a SelectionFrame on the Swing thread with the search module's bundle, checks two boxes
 * found by their translated labels and counts the listener's calls, then replaces the selection
 * with setBoxes and checks that the count stays put. The selection comes back in the frame's own
 * order: the image box before the concept box, although the concept box was checked first.
 */
package nlk.indexer;

import static org.junit.Assert.assertEquals;

import core.util.I18N;

import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The type/field selection of the search restrictions: checking a box tells the listener and
 * the box's name is in the selection; setBoxes checks boxes silently. Needs a display (Xvfb).
 */
public class SelectionFrameTest {

    /**
     * Searches the component tree depth first for a check box whose text equals label and returns
     * null when there is none, so a missing label ends in a NullPointerException at the
     * setSelected call.
     */
    private static JCheckBox box(java.awt.Container c, String label) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            java.awt.Component k = c.getComponent(i);
            if (k instanceof JCheckBox && label.equals(((JCheckBox) k).getText())) {
                return (JCheckBox) k;
            }
            if (k instanceof java.awt.Container) {
                JCheckBox b = box((java.awt.Container) k, label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void checkingBoxesChangesTheSelection() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // One-element arrays let the anonymous Runnable and listener hand their results out to the
        // test thread.
        final int[] changes = new int[1];
        final SelectionFrame[] sf = new SelectionFrame[1];
        // the search module's bundle, as RestrictPanel hands it on
        final I18N i18n = new I18N("nlk.indexer.encodings.SearchMod");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                sf[0] = new SelectionFrame(null, i18n);
                sf[0].addListener(new SelectionFrameListener() {
                    public void itemChanged() {
                        changes[0]++;
                    }
                });
                box(sf[0].getContentPane(), i18n.getString("sConcept")).setSelected(true);
                box(sf[0].getContentPane(), i18n.getString("sImage")).setSelected(true);
            }
        });
        // invokeAndWait has returned by now, so both setSelected calls and the listener calls they
        // caused are already counted.
        assertEquals(2, changes[0]);
        Vector sel = sf[0].getSelected();
        assertEquals(2, sel.size());
        assertEquals(i18n.getString("sImage"), sel.get(0));
        assertEquals(i18n.getString("sConcept"), sel.get(1));

        Vector fields = new Vector();
        fields.add(i18n.getString("sTitle"));
        // setBoxes with only the title field must check that box and uncheck the others without
        // telling the listener: the count stays at 2 and the selection equals the given vector
        // exactly.
        sf[0].setBoxes(fields, new Vector());
        assertEquals(2, changes[0]);
        assertEquals(fields, sf[0].getSelected());
        sf[0].dispose();
    }
}
