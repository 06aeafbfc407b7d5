/*
 * Shows a ProfileDialog with one stub ProfilePanel, clicks OK on the event thread and checks that
 * the panel was hidden exactly once, on the event thread. A hierarchy listener records each time
 * the panel stops showing, along with whether the event thread did it.
 */
package nlk.profile;

import static org.junit.Assert.assertEquals;

import core.TestClient;
import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.I18N;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The preferences dialog and its OK button. Needs a display (Xvfb).
 */
public class ProfileDialogTest {

    @Test
    public void okClosesTheDialogOnTheEventThreadWhenEveryPanelAccepts() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final Vector hiddenOnEventThread = new Vector();
        // This stub's okSelected returns null, so it raises no event and stands for a panel that
        // accepts.
        final ProfilePanel panel = new ProfilePanel() {
            public void initializeValues(CoreDialog parent) {
            }

            public ModuleEvt okSelected(CoreDialog parent) {
                return null;
            }
        };
        panel.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Only a SHOWING_CHANGED event that leaves the panel not showing counts; other
                // hierarchy changes are ignored.
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !panel.isShowing()) {
                    hiddenOnEventThread.add(Boolean.valueOf(SwingUtilities.isEventDispatchThread()));
                }
            }
        });
        final ProfileDialog[] dlg = new ProfileDialog[1];
        // The dialog is built and shown on the event thread, like every other Swing change in this
        // test.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ProfileTabbedPane tabs = new ProfileTabbedPane();
                tabs.addProfilePanel(panel, "General", new GridBagConstraints());
                dlg[0] = new ProfileDialog(tabs, null);
                dlg[0].pack();
                dlg[0].setVisible(true);
            }
        });
        try {
            final JButton ok = TestClient.find(dlg[0].getContentPane(), JButton.class,
                    new I18N("nlk.profile.encodings.ProfileDialog").getString("ok"));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    ok.doClick();
                }
            });
            // Polls up to 100 × 50 ms for the hide to be recorded.
            for (int i = 0; i < 100 && hiddenOnEventThread.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // Comparing the string form checks at once that the panel was hidden exactly once and
            // that the event thread hid it.
            assertEquals("[true]", hiddenOnEventThread.toString());
        } finally {
            // The dialog is disposed even when the assertion fails.
            dlg[0].dispose();
        }
    }
}
