/*
 * Module event pairing a ResourceInfo and its view hints with the JComponent built for them, plus
 * an Exception slot; every field starts null.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;

import javax.swing.JComponent;

import nlk.base.ResourceInfo;

public class ResourceCompShownEvt extends ModuleEvt
{
	public ResourceInfo      resInfo    = null;
	public String            viewHints  = null;
	public JComponent	     component  = null;
	/**
	 * Stays null unless whoever fills the event stores an exception here.
	 */
	public Exception         _xcp       = null;

	public ResourceCompShownEvt()
	{
		super(null);
	}

	public ResourceCompShownEvt(Module modulePtr)
	{
		super(modulePtr);
	}

	public ResourceCompShownEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}
}
