/*
 * Component-display request that identifies the resource through a ResourceReader and inherits
 * hints, progress reporter and viewObjects.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.util.ProgressReporter;

import nlk.base.ResourceReader;

public class ShowResourceInComponent_ResReaderEvt extends ShowResourceInComponentEvt
{
	public ResourceReader       resReader = null;

	public ShowResourceInComponent_ResReaderEvt()
	{
		// With a null argument, super resolves to the single-Module constructor, so the module is
		// null.
		super(null);
	}

	public ShowResourceInComponent_ResReaderEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

	public ShowResourceInComponent_ResReaderEvt(Module modulePtr)
	{
		super(modulePtr);
	}
}
