/*
 * Window-display request that identifies the resource through a ResourceReader and inherits hints,
 * progress reporter, viewObjects and the visibility flag.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;

import nlk.base.ResourceReader;

public class ShowResourceInWnd_ResReaderEvt extends ShowResourceInWindowEvt
{
	public ResourceReader       resReader = null;

	public ShowResourceInWnd_ResReaderEvt()
	{
		super(null);
	}

	public ShowResourceInWnd_ResReaderEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInWnd_ResReaderEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
