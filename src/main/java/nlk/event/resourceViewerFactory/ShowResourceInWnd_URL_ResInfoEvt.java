/*
 * Window-display request that identifies the resource by a URL plus a ResourceInfo; both start
 * null, and the constructors only forward to ShowResourceInWindowEvt.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;

import java.net.URL;

import nlk.base.ResourceInfo;

public class ShowResourceInWnd_URL_ResInfoEvt extends ShowResourceInWindowEvt
{
	public URL                  url = null;
	public ResourceInfo         resInfo = null;

	public ShowResourceInWnd_URL_ResInfoEvt()
	{
		super(null);
	}

	public ShowResourceInWnd_URL_ResInfoEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInWnd_URL_ResInfoEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
