package us.quadenia.swing;

import java.awt.GraphicsConfiguration;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A JFrame that may be shown, packed, brought forward and disposed of from any thread: those
 * calls run on the Swing event thread, and a caller on another thread waits for them.
 */
public class SafeJFrame extends JFrame
{
    public SafeJFrame()
    {
        super();
    }

    public SafeJFrame(String title)
    {
        super(title);
    }

    public SafeJFrame(GraphicsConfiguration gc)
    {
        super(gc);
    }

    public SafeJFrame(String title, GraphicsConfiguration gc)
    {
        super(title, gc);
    }

    public void setVisible(final boolean visible)
    {
        // A caller off the event thread returns only after the frame has been shown or hidden.
        runOnSwingThread(() -> super.setVisible(visible));
    }

    public void pack()
    {
        runOnSwingThread(() -> super.pack());
    }

    public void toFront()
    {
        runOnSwingThread(() -> super.toFront());
    }

    public void dispose()
    {
        runOnSwingThread(() -> super.dispose());
    }

    /**
     * Runs r on the Swing event thread: at once when already there, otherwise waiting until it
     * has run. An unchecked exception thrown by r is thrown again to the caller.
     */
    static void runOnSwingThread(Runnable r)
    {
        // On the event thread r must run directly, because invokeAndWait throws there.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        }
        catch (InterruptedException xcp) {
            // On interruption the caller returns without waiting, and r may still run later; the
            // interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException xcp) {
            // The cause is unwrapped so callers see r's own exception; any other Throwable is
            // wrapped in a RuntimeException.
            Throwable cause = xcp.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
