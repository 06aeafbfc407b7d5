/*
 * Component-display request that identifies the resource by a URL plus a ResourceInfo; both start
 * null, and the constructors only forward to ShowResourceInComponentEvt.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.util.ProgressReporter;

import java.net.URL;

import nlk.base.ResourceInfo;

public class ShowResourceInComponent_URL_ResInfoEvt extends ShowResourceInComponentEvt
{
	public URL                  url = null;
	public ResourceInfo         resInfo = null;

        public ShowResourceInComponent_URL_ResInfoEvt()
        {
            // Resolves to the parent's single-Module constructor, giving a null module.
            super(null);
        }

	public ShowResourceInComponent_URL_ResInfoEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}

        public ShowResourceInComponent_URL_ResInfoEvt(Module modulePtr)
        {
            super(modulePtr);
        }
}
