/*
 * Opens the spelling dialog on the EDT for the unknown word "helo" with two suggestions, selects
 * the first, then inserts a letter into the replacement field, and records whether Replace and
 * Replace All are enabled. The flags are copied into an array inside the Runnable and asserted
 * after invokeAndWait returns, and the dialog is disposed in every case.
 */
package nlk.spellChecker;

import static org.junit.Assert.assertTrue;

import core.TestClient;
import core.util.I18N;

import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The spelling dialog's buttons as the user picks and edits a replacement. Needs a display (Xvfb).
 */
public class SpellCheckerDialogTest {

    @Test
    public void aReplacementTypedAfterPickingASuggestionCanBeApplied() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The button captions are looked up through this I18N, so the search by text matches what
        // the dialog shows.
        final I18N i18n = new I18N("nlk.spellChecker.encodings.SpellCheckerMod");
        // Slot 0 holds Replace and slot 1 holds Replace All.
        final boolean[] enabled = new boolean[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                SpellCheckerDialog dlg = new SpellCheckerDialog(null, null);
                try {
                    Vector suggs = new Vector();
                    suggs.add("halo");
                    suggs.add("hello");
                    dlg.setSuggestions(suggs);
                    dlg.setWordNotFound("helo", "helo there");
                    // The suggestion is picked before the typing, so the edit is what comes after
                    // a pick.
                    TestClient.find(dlg.getContentPane(), JList.class, null).setSelectedIndex(0);
                    // the user types one letter into the word: "helo" becomes "hello"
                    TestClient.find(dlg.getContentPane(), JTextField.class, null).getDocument()
                            .insertString(3, "l", null);
                    // The buttons are found by their localized captions.
                    enabled[0] = TestClient.find(dlg.getContentPane(), JButton.class,
                            i18n.getString("SpChkDlg_Btn_Replace")).isEnabled();
                    enabled[1] = TestClient.find(dlg.getContentPane(), JButton.class,
                            i18n.getString("SpChkDlg_Btn_ReplaceAll")).isEnabled();
                } catch (Exception xcp) {
                    // Checked exceptions, such as the one insertString can throw, are wrapped so
                    // the Runnable may throw them; invokeAndWait then reports them and the test
                    // fails.
                    throw new RuntimeException(xcp);
                } finally {
                    // Disposing in finally closes the dialog even when a lookup throws.
                    dlg.dispose();
                }
            }
        });
        assertTrue(enabled[0]);
        assertTrue(enabled[1]);
    }
}
