package nlk.event.folderBrowser;

import core.base.Module;

import java.awt.dnd.DropTargetDropEvent;

import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.basic.DroppedObjectEvt;

/**
 * A drop on a folder browser view, posted for every drop. It names the drop target either as the
 * ResourceInfo of the folder dropped on, or, for a place whose root folder is not known yet, as
 * that place's ServerInfo; the other field stays null.
 */
public class FBDroppedObjectEvt extends DroppedObjectEvt
{
    /** Dummy constructor. */
    public FBDroppedObjectEvt()
    {
        // Leaves both _destRI and _serverInfo null.
        super();
    }

    /**
     * A drop on a folder.
     * @param module the <code>Module</code> posting the event.
     * @param dtde the drop event.
     * @param destRI the ResourceInfo of the folder dropped on.
     */
    public FBDroppedObjectEvt(Module module, DropTargetDropEvent dtde, ResourceInfo destRI)
    {
        super(module, dtde);
        // _serverInfo stays null; a receiver tells the two kinds of drop apart by which field is
        // set.
        _destRI = destRI;
    }

    /**
     * A drop on a place whose root folder is not known.
     * @param module the <code>Module</code> posting the event.
     * @param dtde the drop event.
     * @param serverInfo the place dropped on.
     */
    public FBDroppedObjectEvt(Module module, DropTargetDropEvent dtde, ServerInfo serverInfo)
    {
        super(module, dtde);
        // _destRI stays null; this form is for a place whose root folder is not known yet.
        _serverInfo = serverInfo;
    }

    /** The folder dropped on, or null. */
    public ResourceInfo _destRI = null;

    /** The place dropped on when no folder is known, or null. */
    public ServerInfo _serverInfo = null;
}
