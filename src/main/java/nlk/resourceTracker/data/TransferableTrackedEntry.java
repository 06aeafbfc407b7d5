package nlk.resourceTracker.data;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;

/**
 * A TransferableTrackedEntry object supports drag and drop of TrackedEntry objects
 *
 */
public class TransferableTrackedEntry implements Transferable 
{
	/** The name of the TransferableTrackedEntry type */
	public static final String TRANSFERABLE_NAME = "TransferableTrackedEntry";
	/** The human-readable name of the TrackedEntry type */
	public static final String TRACKED_ENTRY_NAME = "TrackedEntry";
	
	/**
	 * Constructs a new <code>TransferableTrackedEntry</code> object
	 * 
	 * @param te The <code>TrackedEntry</code> to make transferable
	 */
	public TransferableTrackedEntry(TrackedEntry te)
	{
		// The flavor array and transfer vector are filled before the try block, so the object
		// stays usable even if the path lookup fails.
		_te = te;
		_dataFlavors = new DataFlavor[2];
		_dataFlavors[0] = _transferableTrackedEntryFlavor;
		_dataFlavors[1] = FolderEntry.FOLDER_ENTRIES_FLAVOR;
		_trackedEntryEntries = new Vector();
	    try
	    {
	    	// Create a new ResourceReference for the transfer
	    	ResourceInfo ri = te.getResourceInfo();
	    	// The reference is built from the cached server and project ids of the resource info.
	    	ResourceReference rr = new ResourceReference(ri.getCachedServerId(), 
       				ri.getCachedProjectId(), ri.getResourceId());
	    	
	    	// Create a new ResourceLink for the transfer
	    	Vector pathSequence = 
		   		PrivServer.getPrivServer().getFolderPathToResource(
		   		ri.getCachedProjectId(), ri.getResourceId());
		    ResourceLink rl =
		        new ResourceLink(rr, ri.getResourceName(),
		        	ri.getResourceDescription(), ri.getResourceName(),
		        	ri.getResourceMIMETypeRef(), pathSequence);
	        LinkEntry linkEntry =
	        	new LinkEntry(rl, IconMapper.getAssociatedResourceGroupKey(
	        	ri.getResourceMIMETypeRef().toString()));
	        // The vector stays empty when the path lookup throws, so a drop then receives an empty
	        // vector instead of an exception.
	        _trackedEntryEntries.addElement(linkEntry);
   	     }
        catch (ResioXcp resioXcp)
        {
            // A failed folder-path lookup is only printed; construction still succeeds.
            resioXcp.printStackTrace();
        }
	}
	
	/**
	 * Returns the <code>TrackedEntry</code>
	 * 
	 * @return The <code>TrackedEntry</code>
	 */
	public TrackedEntry getTrackedEntry()
	{
		return _te;
	}

	/**
	 * Checks whether the given <code>DataFlavor</code> is supported
	 * 
	 * @param df The <code>DataFlavor</code>
	 * @return True if the <code>DataFlavor</code> is supported
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor df)
	{
		// Flavors are matched only by their human-presentable name.
		// FolderEntry.FOLDER_ENTRIES_FLAVOR is offered by getTransferDataFlavors, but it is
		// accepted here only if its name matches one of these two names.
		return (df.getHumanPresentableName().equals(TRANSFERABLE_NAME)
			|| df.getHumanPresentableName().equals(TRACKED_ENTRY_NAME));
	}
	
	/**
	 * Returns the Transferable data for the given <code>DataFlavor</code>
	 * 
	 * @param df The <code>DataFlavor</code>
	 * @return The Transferable data
	 */
    @Override
    public Object getTransferData(DataFlavor df)
    {
    	// The same link-entry vector is returned for every flavor, so the flavor argument is
    	// ignored.
    	return _trackedEntryEntries;
    }
        
    /**
	 * The <code>DataFlavors</code> supported
	 * 
	 * @return An array of <code>DataFlavors</code>
	 */
    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
    	return _dataFlavors;
    }
     
    /**
     * This field is public and not final, so it can be reassigned from outside; the constructor
     * reads whatever value it holds at that moment.
     */
    public static DataFlavor _transferableTrackedEntryFlavor = 
            new DataFlavor(
            TransferableTrackedEntry.class, TRANSFERABLE_NAME);
    
    public static DataFlavor _trackedEntryFlavor = 
            new DataFlavor(
            TrackedEntry.class, TRACKED_ENTRY_NAME);
        
	/** Vector storing data for the TransferableTrackedEntry's links */
	private Vector _trackedEntryEntries;
    
    /** DataFlavors supported */
    private DataFlavor[] _dataFlavors;

    /** The TrackedEntry */
    private TrackedEntry _te;
}
