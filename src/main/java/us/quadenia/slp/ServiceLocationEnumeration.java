package us.quadenia.slp;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * An enumeration filled while a search runs: the searching thread adds elements and finally calls
 * finishEnumeration; a reader's hasMoreElements blocks until an element is there or the search
 * has finished.
 */
public class ServiceLocationEnumeration implements Enumeration {

    public ServiceLocationEnumeration() {
    }

    /** Adds an element for the readers. */
    public synchronized void addElement(Object o) {
        if (_finished)
            throw new IllegalStateException("enumeration already finished");
        _elements.addLast(o);
        notifyAll();
    }

    /** Marks the end of the elements; readers stop waiting. */
    public synchronized void finishEnumeration() {
        _finished = true;
        notifyAll();
    }

    public synchronized boolean isFinished() {
        return _finished;
    }

    /** Waits until there is an element (true) or the enumeration is finished and empty (false). */
    public synchronized boolean hasMoreElements() {
        while (_elements.isEmpty() && !_finished) {
            try {
                wait();
            } catch (InterruptedException xcp) {
                Thread.currentThread().interrupt();
                return !_elements.isEmpty();
            }
        }
        return !_elements.isEmpty();
    }

    public synchronized Object nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        return _elements.removeFirst();
    }

    private final LinkedList _elements = new LinkedList();
    private boolean _finished = false;
}
