package us.quadenia.swing;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * A JDialog whose showing, packing, bringing forward and disposal run on the Swing event thread
 * whatever thread calls them (see SafeJFrame). Showing a modal dialog from another thread still
 * returns only once the dialog has been hidden.
 */
public class SafeJDialog extends JDialog
{
    public SafeJDialog()
    {
        super();
    }

    public SafeJDialog(Frame owner)
    {
        super(owner);
    }

    public SafeJDialog(Frame owner, boolean modal)
    {
        super(owner, modal);
    }

    public SafeJDialog(Frame owner, String title)
    {
        super(owner, title);
    }

    public SafeJDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
    }

    public SafeJDialog(Dialog owner)
    {
        super(owner);
    }

    public SafeJDialog(Dialog owner, boolean modal)
    {
        super(owner, modal);
    }

    public SafeJDialog(Dialog owner, String title)
    {
        super(owner, title);
    }

    public SafeJDialog(Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
    }

    public SafeJDialog(Window owner)
    {
        super(owner);
    }

    public SafeJDialog(Window owner, String title)
    {
        super(owner, title);
    }

    /**
     * Only setVisible, pack, toFront and dispose are routed to the event thread.
     */
    public void setVisible(final boolean visible)
    {
        // From another thread, invokeAndWait waits for super.setVisible, which for a modal dialog
        // returns only once it is hidden.
        SafeJFrame.runOnSwingThread(() -> super.setVisible(visible));
    }

    public void pack()
    {
        SafeJFrame.runOnSwingThread(() -> super.pack());
    }

    public void toFront()
    {
        SafeJFrame.runOnSwingThread(() -> super.toFront());
    }

    public void dispose()
    {
        SafeJFrame.runOnSwingThread(() -> super.dispose());
    }
}
