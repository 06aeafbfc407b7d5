/*
 * Holds the fields shared by requests to show a resource inside a component: view hints, a
 * progress reporter and a table of view objects. Subclasses add only the fields that identify the
 * resource.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.util.Hashtable;

/* base class for the ShowResourceInComponent_*Evt events */
public class ShowResourceInComponentEvt extends ModuleEvt
{
	public String               viewHints = null;
	public ProgressReporter     progressReporter = null;
    /**
     * Each instance creates its own table, so viewObjects is never null after construction and no
     * two events share one.
     */
    public Hashtable            viewObjects = new Hashtable();

	public ShowResourceInComponentEvt()
	{
		super(null);
	}

	public ShowResourceInComponentEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInComponentEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
