/*
 * Simulates a drop on a dropJList without a real drag. An anonymous DropTargetDropEvent supplies a
 * Transferable in the folder-entries flavor that holds two style sheet entries, and it records
 * every dropComplete call instead of passing it on. The test then checks that both entries reached
 * the SaveStyleMod's resource list and that the drop was completed once, with success.
 */
package nlk.savestyle;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ViewEntry;

import org.junit.Assume;
import org.junit.Test;

/**
 * Style sheets dropped onto the favourites list. Needs a display (Xvfb) for the drop target.
 */
public class dropJListTest {

    /**
     * Only the name varies; the MIME type is what marks the entry as a stored style sheet.
     */
    private static ViewEntry styleSheet(String name) throws Exception {
        return new ViewEntry(new ResourceInfo(name, "", "owner", "creator",
                new MIMEType("x-cmapstylesheet/x-storable")));
    }

    @Test
    public void aDropOfTwoStyleSheetsAddsBothAndCompletesOnce() throws Exception {
        // The test is skipped on a headless JVM rather than failed, since the list's drop target
        // needs a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SaveStyleMod mod = new SaveStyleMod();
        // 2: a drop target only
        dropJList list = new dropJList(new DefaultListModel(), null, mod, null, 2);
        final Vector entries = new Vector();
        entries.add(styleSheet("plain"));
        entries.add(styleSheet("bold"));
        final Vector completions = new Vector();
        // The event borrows the list's own drop target context, and it offers ACTION_LINK both as
        // the drop action and as the source actions.
        DropTargetDropEvent drop = new DropTargetDropEvent(list.dropTarget.getDropTargetContext(),
                new Point(0, 0), DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK) {
            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] { FolderEntry.FOLDER_ENTRIES_FLAVOR };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return FolderEntry.FOLDER_ENTRIES_FLAVOR.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        // Returns the same two-entry Vector whatever flavor is asked for.
                        return entries;
                    }
                };
            }

            // Recording the flag, rather than calling the real context, lets the number of
            // completions be counted.
            public void dropComplete(boolean success) {
                completions.add(Boolean.valueOf(success));
            }
        };
        list.drop(drop);
        assertEquals(2, mod._resourceInfo.size());
        // "[true]" means exactly one call with success; a second call or a false flag prints as a
        // different string.
        assertEquals("[true]", completions.toString());
    }
}
