package nlk.util;

import java.util.Vector;

/**
 * The server's stack of pending thumbnail requests. Writers of resources push a
 * ThumbnailElement for each resource that needs a new thumbnail; the ThumbnailGenerator thread
 * takes them one at a time, newest first, and waits while the stack is empty.
 * A resource already waiting is not stacked twice: a new request for it moves it to the top.
 */
public class ThumbnailList
{
    private ThumbnailList()
    {
    }

    /**
     * Returns the one list of the server.
     */
    public static synchronized ThumbnailList getInstance()
    {
        // Synchronized on the class, so two threads cannot each create a list.
        if ( _instance == null ) {
            _instance = new ThumbnailList();
        }
        return _instance;
    }

    /**
     * Pushes a request and wakes the thread waiting in nextElement.
     */
    public synchronized void addElement(ThumbnailElement element)
    {
        if ( element == null ) {
            throw new NullPointerException("element");
        }

        // Each add removes its earlier match, so at most one entry per resource id and type is
        // ever waiting, and the search can stop at the first.
        for ( int i = _stack.size() - 1; i >= 0; i-- ) {
            ThumbnailElement pending = (ThumbnailElement) _stack.elementAt(i);

            if ( pending.getResourceId().equals(element.getResourceId()) &&
                 pending.getType() == element.getType() ) {
                _stack.removeElementAt(i);
                break;
            }
        }

        _stack.addElement(element);
        // Wakes the generator if it is waiting in nextElement.
        notifyAll();
    }

    /**
     * Takes the newest request, waiting until there is one.
     * @throws InterruptedException when the waiting thread is interrupted
     */
    public synchronized ThumbnailElement nextElement()
        throws InterruptedException
    {
        // A loop, not an if: the stack is checked again after each wake-up, since another taker
        // may have emptied it first.
        while ( _stack.isEmpty() ) {
            wait();
        }

        // Taken from the top, so the newest request is served first.
        ThumbnailElement element = (ThumbnailElement) _stack.lastElement();
        _stack.removeElementAt(_stack.size() - 1);
        return element;
    }

    /**
     * True when no request is waiting.
     */
    public synchronized boolean stackEmpty()
    {
        return _stack.isEmpty();
    }

    private static ThumbnailList _instance = null;

    private final Vector _stack = new Vector();
}
