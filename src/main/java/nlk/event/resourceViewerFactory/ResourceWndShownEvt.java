/*
 * Module event pairing a ResourceInfo and its view hints with the ResourceWnd built for them, plus
 * an Exception slot; every field starts null.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.resourceViewers.ResourceWnd;

public class ResourceWndShownEvt extends ModuleEvt
{
	public ResourceInfo      resInfo    = null;
	public String            viewHints  = null;
	public ResourceWnd	     resWnd     = null;
	/**
	 * Stays null unless whoever fills the event stores an exception here.
	 */
	public Exception         _xcp       = null;

	public ResourceWndShownEvt()
	{
		super(null);
	}

	public ResourceWndShownEvt(Module modulePtr)
	{
		super(modulePtr);
	}

	public ResourceWndShownEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}
}
