package nlk.history;

import java.util.NoSuchElementException;

import nlk.event.history.ContextTouchedEvt;

/**
 * Navigation context which stores previous objects and
 * provides functionality to go backwards and forwards.
 */
public class Context extends java.util.Vector
{

// Constructors

    /** 
     * Constructor. 
     */
    public Context ()
    { 
        // Starts with room for 10 entries and grows by 5.
        super(_initialSize, _increment); 
    }

    /**
     * Constructor with an initial size.
     */
    public Context (int newSize)
    {
        super(newSize, _increment);
    }

    /**
     * Constructor with an initial size and growth increment.
     */
    public Context (int newSize, int newIncrement)
    {
        super(newSize, newIncrement);
    }

// Methods

    /** 
     * Make a copy of entire context history, not just the current
     * object at _now's position.
     */
    public Object getContext()
    {
        // Vector.clone is shallow. The copy shares the same ContextObjects and, through field
        // copying, the same listener vector, and it starts at the same _now and _then.
        return this.clone();
    }

    /**
     * Gets current index position.
     */
    public int getNow()
    {
        return _now;
    }

    /**
     * Get object at next position.
     */
    public Object next() 
    {
        try 
        {
            // When _now is the last index, this falls back to lastElement, so next() returns the
            // current object. It returns null only when the context is empty.
            return elementAt(_now+1);
        }

        catch (ArrayIndexOutOfBoundsException aioobe) 
        { 
            /** might be at the end of the list, so check */
            try
            {
                return lastElement(); /** return last object */
            }
            catch(NoSuchElementException nsee)
            {
                return null;
            }
        }
    }

    /**
     * Get object at current position (last visited object).
     */
    public Object current() 
    {
        try 
        { 
            return elementAt(_now);
        }

        catch (ArrayIndexOutOfBoundsException aioobe) 
        {
            try
            {
                return lastElement(); /** return last object */
            }
            catch (java.util.NoSuchElementException nsee)
            {
                return null; // empty vector
            }
        }
    }
    
    /**
     * Gets object 1 position ago.
     */
    public Object last() 
    {
        try 
        { 
            // While _then is -1 this falls back to index _top, which is always 0, so the first
            // entry is returned, or null when empty.
            return elementAt(_then); 
        } 
        catch ( ArrayIndexOutOfBoundsException aioobe ) 
        {
            try {
                
                return elementAt(_top);
            } catch(Exception e)
            {
                return null;
            }
            
    
        }
    }
    
    /**
     * Pushes to the object at position _now + 1. 
     * 
     */
    public synchronized void forwardIn() 
    {
        // Moves only if a later entry exists. Listeners are notified with CONTEXT_BLIND.
        if (_now + 1 < size()) 
        {
            _then = _now;
            _now++;
            touch(CONTEXT_BLIND);
        }
    }
    
    /**
     * users are at the end of the context structure, new object is 
     * added at this end position.
     */
    public synchronized void forwardIn(ContextObject cobj)
    {
        // The first object goes in at _now, which is 0 after construction or clearContext. _then
        // becomes 0, so last() returns that same object.
        if (isEmpty()) 
        { 
            cobj.setPosition(_now);
            addElement(cobj);
            _then = 0; 
            touch(CONTEXT_FORWARD); 
            return; 
        }

	// Objects are matched by id, not by reference. A match replaces the current entry in place,
	// and no listener is notified.
	if(cobj.getId().equals(((ContextObject)current()).getId()))
	{ // it is the current object so just overwrite it
	    setElementAt(cobj,_now);
	    return;
	}

	// This writes at _now-1 but steps back to _then, so it depends on _then being _now-1.
	if(cobj.getId().equals(((ContextObject)last()).getId()))
	{ // it is the previous object go back to that object
	    setElementAt(cobj,_now-1);
	    backIn();
	    return;
	}

	if(_now+1 < size() && elementAt(_now+1) != null && (cobj.getId().equals(((ContextObject)elementAt(_now+1)).getId())))
	{ // it is the next object with removed objects 
	    setElementAt(cobj,_now+1);
	    forwardIn();
	    return;
	}

        // check to see if you are at the end of the context list
        try 
        { // if not 
            // _now is advanced before the write. When _now reaches size(), setElementAt throws and
            // the catch appends, which still puts cobj at the new _now.
            _then = _now;
            _now++;
            cobj.setPosition(_now);
            setElementAt(cobj,_now);

            // go through vector, clearing objects at now + 1 and up
            clearAt(_now);

            touch(CONTEXT_FORWARD);
        } 
        catch (ArrayIndexOutOfBoundsException aioobe) 
        { 
            addElement(cobj);
            touch(CONTEXT_FORWARD); 
        }
    }
    
    /**
     * Pushes to the object at position _now - 1.
     * 
     */
    public synchronized void backIn() 
    {
        // At position 0 nothing moves, but listeners are still notified. Example: _now 3, _then 2
        // becomes _now 2, _then 1.
        if ( _now != 0 )
        {
            _now = _then;
            _then--;
        } 
        else if ( _now < 0 ) 
        {
            _now = 0;
        }

        touch(CONTEXT_BACKWARD);
    }
    
    /**
     * Change the position to that desired.  This is used with a selection
     * within the GoMenu so that you can jump to particular section
     * within the context.
     *
     * @param jumpPoint  point to jump to.
     * 
     */
    public synchronized void jumpIn(int jumpPoint) 
    {
        // jumpPoint may equal elementCount, one past the last entry. current() then falls back to
        // the last element.
        if ( jumpPoint >= 0 && jumpPoint <= elementCount ) 
        {
            _now = jumpPoint;
            _then = _now-1;
            touch(CONTEXT_JUMPED);
        }
    }

    /**
     * method to remove a particular resource from the Context (i.e. closing a ResourceWnd)
     *
     * @param cObj ContextObject to remove
     */
    public synchronized void forget(ContextObject cObj)
    {
        // Removing the current entry first steps back, so _now stays on a remaining entry.
        int idx = indexOf(cObj);
        if(_now == idx)
            backIn();
        else if(idx >= 0 && idx < _now)
        {
            _now--;
            _then--;
        }
        removeElement(cObj);
        touch(CONTEXT_BLIND);
    }

    /**
     * Clears everything from the past and resets the pointer.
     */
    public synchronized void clearContext() 
    {
        _now = 0;
        _then = -1;
        removeAllElements();
        touch(CONTEXT_CLEARED);
    }

    /**
     * Clear forward context from a given object, using its last position
     * and then clearAt(int).
     */
    public synchronized void clearAt(ContextObject object) 
    {	
        // If the object is absent, lastIndexOf gives -1 and clearAt(-1) empties the whole history.
        _now = lastIndexOf(object);
        if(_now != 0)
        {
            _then = _now - 1;
        }
        else
        {
            _then = 0;
        }
        clearAt(_now);
    }

    /**
     * Clears everything after _now
     *
     * @param n  position to clear after.
     */
    public synchronized void clearAt(int n) {
        _now = n;
        _then = _now - 1;
        // Keeps positions 0 through n. For example, n 2 leaves three entries. If n is past the
        // end, the vector is padded with nulls.
        setSize(_now+1);
        trimToSize();
        touch(CONTEXT_CLEARED);
    }

    /**
     * Check to see if there is any elements in forward direction
     */

    public boolean noForward()
    {
        if(current()!=null)
        {try
        {
            // This is a reference comparison: it is true when the current object is the very last
            // element.
            return (current()==lastElement());
        } 
        catch ( NoSuchElementException nsee)
        {
            return false;
        }
        }

        return false;
    }


    /**
     * Touches all ContextListeners.
     */
    private void touch(int action) 
    {
        // The event is built after the state change. Listeners run on the caller's thread while
        // the synchronized caller holds this Context's lock.
        ContextTouchedEvt CTevt = new ContextTouchedEvt(action, _now, _then, current(), last(), noForward());
        java.util.Enumeration e = _listener.elements();
        while ( e.hasMoreElements() ) 
        {
            ContextListener listener = (ContextListener)e.nextElement();
            listener.contextTouched(CTevt);
        }
    }

    /**
     * Registers a context listener into the context.
     */
    public void addListener(ContextListener c) { _listener.addElement(c); }
    
    /**
     * Removes a context listener from the context.
     */
    public void removeListener(ContextListener c) { _listener.removeElement(c); }
    
    /**
     * Prints all elements. Good for debugging.
     */
    public void print() 
    {
        System.out.println("Current Size: " + size());
        System.out.println("Then: " + _then);
        System.out.println("Now: " + _now);
        for (int i=0; i < size(); i++) 
        {
            Object object = elementAt(i);
            if (object != null) 
            {
                System.out.println("Object #" + i + " @ Context `" 
                    + ((ContextObject)object).getName() + "'.");
            }
        }
    }
    
    /**
     * Return last index
     */
    public int length()
    {
        // Returns -1 when empty.
        return (size() - 1);
    }

    /* Data Members */
    
    private int _now             = 0;   /** current index */
    /**
     * -1 means there is no previous position.
     */
    private int _then            = -1;  /** previous index */
    private static int _top      = 0;   /** start of vector */
    private static final int _initialSize = 10;  /** start size */
    private static final int _increment   = 5;   /** growable size */

    private java.util.Vector	       _listener = new java.util.Vector(_initialSize/2);

    /* Touch Constants */
    public static final int     CONTEXT_CLEARED   = 0;
    /**
     * Passed as the action value of ContextTouchedEvt.
     */
    public static final int     CONTEXT_BACKWARD  = 1;
    public static final int     CONTEXT_FORWARD   = 2;
    public static final int     CONTEXT_BLIND     = 3;
    public static final int     CONTEXT_JUMPED    = 4;
}
