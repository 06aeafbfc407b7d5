/*
 * Component-display request that identifies the resource by a URL and an explicit MIME type; both
 * start null, and the constructors only forward to the parent.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;

import java.net.URL;

import nlk.base.MIMEType;

public class ShowResourceInComponent_URL_MIMETypeEvt extends ShowResourceInComponentEvt
{
	public URL                  url = null;
	public MIMEType             mt = null;

	public ShowResourceInComponent_URL_MIMETypeEvt()
	{
		super(null);
	}

	public ShowResourceInComponent_URL_MIMETypeEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInComponent_URL_MIMETypeEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
