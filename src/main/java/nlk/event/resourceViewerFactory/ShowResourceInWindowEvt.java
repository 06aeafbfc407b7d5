/*
 * Holds the fields shared by requests to show a resource in a window: view hints, a progress
 * reporter, a view-object table and a visibility flag. Subclasses add only the fields that
 * identify the resource.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.util.Hashtable;

/* base class for the ShowResourceInWnd_*Evt events */
public class ShowResourceInWindowEvt extends ModuleEvt
{
	public String               viewHints = null;
	public ProgressReporter     progressReporter = null;
    /**
     * Each instance creates its own table, so it is never null after construction and no two
     * events share one.
     */
    public Hashtable            viewObjects = new Hashtable();

    /**
     * Starts true; none of these event classes changes it, so a sender wanting otherwise must
     * clear it.
     */
    public boolean              _bSetVisible = true;

	public ShowResourceInWindowEvt()
	{
		super(null);
	}

	public ShowResourceInWindowEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInWindowEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
