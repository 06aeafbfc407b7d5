package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Vector;

import nlk.exception.resio.ResioXcp;

/** An event for informing the requester of the path to the home folder for the credential retrieved by GetUserHomeFolderPathEvt. */
public class GetUserHomeFolderPathRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public GetUserHomeFolderPathRepEvt()
    {
        // No-argument form leaves both the path and the exception null.
        super(null);
    }

    /**
     * Constructs a GetUserHomeFolderPathRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param resourceInfoPath a Vector holding the path to the user's home folder in reverse order. That is, Vector[0] holds
     * the ResourceInfo for the user's home folder, Vector[1] holds the parent folder of Vector[0], etc. If null, the folder is
     * not in a folder known to the resource manager.
     * <br><br>Note: The final element of resourceInfoPath will be the ResourceInfo of the server node. The second last
     * element (assuming an array size greater than 1) will be the home folder of the user.
     */
    public GetUserHomeFolderPathRepEvt(Module responseModule, Vector resourceInfoPath)
    {
        super(responseModule);

        // Path runs from the home folder outward, ending at the server node; for a size of 3,
        // element 0 is the home folder, 1 its parent and 2 the server node.
        _resourceInfoPath = resourceInfoPath;
    }

    /**
     * Constructs a GetUserHomeFolderPathRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param exception may contain information about a failure to retrieve information about the user's home folder.
     */
    public GetUserHomeFolderPathRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);

        // Only the exception is set here; the path stays null, so a null path alone does not tell
        // failure from a folder the manager does not know.
        _exception = exception;
    }

    /** A Vector holding the home folder path or null if an exception is raised while getting path. */
    public Vector _resourceInfoPath = null;

    /** Contains information about a failure to retrieve the home folder path or null if none occurred. */
    public ResioXcp _exception = null;

}
