package us.quadenia.admintool;

import edu.cyverix.net.HostConnectionInfo;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * A settings window of one service of a server, opened by the admin tool. The admin service
 * hands the tool a jar with the window's class and the class's name (see
 * us.quadenia.admintool.util.GuiLoader); the tool builds it through its public no-argument
 * constructor, gives it the class loader that loaded it and the connection to the server, then
 * sets its title and opens it.
 */
public abstract class RemoteAdminGUI
{
    /** Sets the title of the window. */
    public abstract void setTitle(String title);

    /** Shows the window. */
    public abstract void open();

    /** Closes the window and releases its connection to the server. */
    public abstract void close();

    /** False once the window has been closed. */
    public abstract boolean isActive();

    /**
     * Position and size in screen coordinates, as for an AWT window.
     */
    public abstract void setBounds(int x, int y, int width, int height);

    /**
     * The window's current position and size, in the same terms as setBounds.
     */
    public abstract Rectangle getBounds();

    /** Brings the window to the front when it is showing. */
    public abstract void requestFocus();

    /** Gives the window the server whose service it administers. */
    public abstract void setCommunication(HostConnectionInfo hci);

    /**
     * Asks the window to perform a named action with the given parameters and returns its
     * result. A window that knows no action throws; windows with actions override this.
     */
    public Object executeAction(String actionName, Vector actionParams) throws RemoteAdminGUIXcp
    {
        // Default for windows without actions: every name is unknown. A null name appears as
        // "null" in the message.
        throw new RemoteAdminGUIXcp("Unknown action: " + actionName);
    }

    /** Records the class loader that loaded this window's classes from the service's jar. */
    public void setLoader(ClassLoader loader)
    {
        // Kept so the window can reach other classes of the same jar through it.
        _loader = loader;
    }

    /** The class loader that loaded this window, or null when it was not set. */
    public ClassLoader getLoader()
    {
        return _loader;
    }

    /**
     * Protected so subclasses can read it directly; null until setLoader is called.
     */
    protected ClassLoader _loader = null;
}
