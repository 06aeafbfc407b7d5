/*
 * Carries a MIME type and a ResourceViewer as a module event; both fields start null, and each
 * constructor only forwards the module and optional reply flag to ModuleEvt.
 */
package nlk.event.resourceViewerFactory;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.MIMEType;
import nlk.resourceViewers.ResourceViewer;

public class RegisterResourceViewerEvt extends ModuleEvt
{
	public MIMEType            mt = null;
	public ResourceViewer      resViewer = null;

	public RegisterResourceViewerEvt()
	{
		// The no-argument form leaves the event without a module by passing null.
		super(null);
	}

	public RegisterResourceViewerEvt(Module modulePtr)
	{
		super(modulePtr);
	}

	public RegisterResourceViewerEvt(Module modulePtr, boolean bPrivateReply)
	{
		super(modulePtr, bPrivateReply);
	}
}
