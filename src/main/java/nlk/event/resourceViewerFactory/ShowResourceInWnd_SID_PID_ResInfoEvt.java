/*
 * Window-display request that identifies the resource by server and project ids plus a
 * ResourceInfo, all null until set.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;

import nlk.base.ResourceInfo;

public class ShowResourceInWnd_SID_PID_ResInfoEvt extends ShowResourceInWindowEvt
{
	/**
	 * Held as Strings here, unlike the ObjectId fields of the component variant.
	 */
	public String               serverId = null;
	public String               projectId = null;
	public ResourceInfo         resInfo = null;

	public ShowResourceInWnd_SID_PID_ResInfoEvt()
	{
		super(null);
	}

	public ShowResourceInWnd_SID_PID_ResInfoEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInWnd_SID_PID_ResInfoEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
