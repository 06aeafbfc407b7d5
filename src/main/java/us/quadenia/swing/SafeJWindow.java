package us.quadenia.swing;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JWindow;

/**
 * A JWindow whose showing, packing, bringing forward and disposal run on the Swing event thread
 * whatever thread calls them (see SafeJFrame).
 */
public class SafeJWindow extends JWindow
{
    /**
     * The constructors only pass their arguments on; the thread handling lies in the four
     * overrides below.
     */
    public SafeJWindow()
    {
        super();
    }

    public SafeJWindow(GraphicsConfiguration gc)
    {
        super(gc);
    }

    public SafeJWindow(Frame owner)
    {
        super(owner);
    }

    public SafeJWindow(Window owner)
    {
        super(owner);
    }

    public SafeJWindow(Window owner, GraphicsConfiguration gc)
    {
        super(owner, gc);
    }

    public void setVisible(final boolean visible)
    {
        // Written as super.setVisible inside the lambda, the call reaches JWindow's method and
        // never re-enters this override.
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
