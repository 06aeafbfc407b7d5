/*
 * Module event naming a ResourceInfo and a view-hints string; both start null and are set by the
 * sender after one of the forwarding constructors runs.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

public class ResourceClosedEvt extends ModuleEvt
{
	public ResourceInfo resInfo    = null;
	public String       viewHints  = null;

	public ResourceClosedEvt()
	{
		super(null);
	}

	public ResourceClosedEvt(Module modulePtr)
	{
		super(modulePtr);
	}

	public ResourceClosedEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}
}
