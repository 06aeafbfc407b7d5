/*
 * Window-display request that identifies the resource by a Resource object together with its
 * ResourceInfo; the constructors only forward to ShowResourceInWindowEvt.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;

import nlk.base.Resource;
import nlk.base.ResourceInfo;

public class ShowResourceInWnd_Res_ResInfoEvt extends ShowResourceInWindowEvt
{
	/**
	 * Resource and ResourceInfo both start null.
	 */
	public Resource            resource = null;
	public ResourceInfo        resInfo  = null;

	public ShowResourceInWnd_Res_ResInfoEvt()
	{
		super(null);
	}

	public ShowResourceInWnd_Res_ResInfoEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInWnd_Res_ResInfoEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
