package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.exception.resio.ResioXcp;

/** An event for informing the requester of the resources retrieved by GetThumbnailsEvt. */
public class GetThumbnailsRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public GetThumbnailsRepEvt()
    {
        // No-argument form leaves both the thumbnails and the exception null.
        super(null);
    }

    /**
     * Constructs a GetThumbnailsRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param thumbnails a Vector holding the thumbnails.
     */
    public GetThumbnailsRepEvt(Module responseModule, Vector thumbnails)
    {
        super(responseModule);

        // Only the thumbnails are set here; the exception stays null, which is how a receiver
        // tells success from failure.
        _thumbnails = thumbnails;
    }

    /**
     * Constructs a GetThumbnailsRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param exception may contain information about a failure to retrieve thumbnails.
     */
    public GetThumbnailsRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);

        // Only the exception is set here; the thumbnails stay null.
        _exception = exception;
    }

    /** A Vector holding ordered thumbnails or null if an exception is raised while getting thumbnails. */
    public Vector _thumbnails = null;

    /** Contains information about a failure to retrieve thumbnails or null if none occurred. */
    public ResioXcp _exception = null;

}
