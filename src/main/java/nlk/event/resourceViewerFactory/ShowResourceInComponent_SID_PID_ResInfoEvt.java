/*
 * Component-display request that identifies the resource by server and project ObjectIds plus a
 * ResourceInfo, all null until the sender sets them.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

public class ShowResourceInComponent_SID_PID_ResInfoEvt extends ShowResourceInComponentEvt
{
	/**
	 * The ids are ObjectId here, while ShowResourceInWnd_SID_PID_ResInfoEvt holds them as Strings.
	 */
	public ObjectId     serverId = null;
	public ObjectId     projectId = null;
	public ResourceInfo resInfo = null;

	public ShowResourceInComponent_SID_PID_ResInfoEvt()
	{
		super(null);
	}

	public ShowResourceInComponent_SID_PID_ResInfoEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInComponent_SID_PID_ResInfoEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
