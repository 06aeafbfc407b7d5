/*
 * Builds, at construction, a list of readable change lines for a map of maps by comparing its
 * creation time with the added and modified times of the maps and folders found while recursing
 * its folder. The constructor first checks the map of maps itself and its folder, then runs the
 * recursion, whose per-resource callback appends lines and tracks the current folder path, and
 * finally sorts the list. Ids of the root folder and of each folder visited are gathered in a
 * table. Getters only hand back results already computed, so they can be used as soon as the
 * object exists.
 */
package nlk.mom;

import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.util.SortableVector;

/**
 * Recurses through the folder of a map of maps, collecting the maps and folders
 * that were added or edited after the map of maps was created.
 */
public class RecurserMomChecker extends FolderRecurser
{
	private ResourceInfo _momri;
	private SortableVector _changes = null;
	/**
	 * Creation time of the map of maps in milliseconds; the baseline for every added or edited
	 * test.
	 */
	private long _tmoma;
	private ObjectId _momoid;
	/**
	 * Backslash-terminated path of the folder currently being walked, relative to the root folder,
	 * e.g. "A\B\"; empty at the root.
	 */
	private String _path;
	/**
	 * Used as a set: keys are resource id strings, values are always empty strings.
	 */
	private Hashtable _subfolderIds;
	private String MODIFIED = MomMod.i18n("modified");

	protected RecurserMomChecker (MomSessionManager vsession,
							  ResourceInfo          vmomri,
							  ResourceInfo          vmomfolri)	
	{
		super(vsession,vmomfolri,0);
		if(vmomri==null)
			throw new IllegalArgumentException("Null argument creating RecurserMomChecker");
		_path      = "";
		_changes   = new SortableVector();
		_subfolderIds = new Hashtable();
		_subfolderIds.put(vmomfolri.getResourceId().toString(), "");
		ResourceReference momOfFolder = (ResourceReference) vmomfolri.get("mapOfMapsRef");
		ResourceReference folderOfMom = (ResourceReference) vmomri.get("momFolderRef");
		if(momOfFolder!=null && folderOfMom!=null
		   && momOfFolder.getResourceId().equals(vmomri.getResourceId())
		   && !folderOfMom.getResourceId().equals(vmomfolri.getResourceId())
		  ) {
		}

		_momri     = vmomri;
		_momoid    = vmomri.getResourceId();
		_tmoma     = vmomri.getTimeResourceAddedRef().getTime();
		String dc  = readableExtDate(_momri.getTimeResourceAddedRef());
		String dm  = readableExtDate(_momri.getTimeResourceModifiedRef());

		msg("\nMOM Created  = " + dc + "\nMOM Modified = " + dm);
		// A 2000 ms grace hides a write made right after creation: created at t, modified at
		// t+1500 is not reported, modified at t+2500 is.
		if(_momri.getTimeResourceModifiedRef().getTime() > _tmoma + 2000)
			_changes.add(dm+":   "+Mom.MOM_TXT +" "+MODIFIED);
		dm  = readableExtDate(vmomfolri.getTimeResourceModifiedRef());
		msg("\nMOM Folder Modified time = "+dm);
		if(vmomfolri.getTimeResourceModifiedRef().getTime() > _tmoma + 2000)
			_changes.add(dm+":   "+MomMod.i18n("folder") +" "+MODIFIED+", \""+vmomfolri.getResourceName()+"\"");

		startRecursion(MomMod.i18n("checking_mom"));
		_changes.sort();
	}

	@Override
	protected void visitResource(ResourceInfo ri)
	{
            /* first, do we even want to look at this res? */
		if(ri.getResourceId().equals(_momoid))
			return;
		MIMEType mt       = ri.getResourceMIMETypeRef();
        boolean    isFolder = mt.getMajorType().equals("x-nlk-project"); /* check for folder  */
        // Only folders and maps of this type without a momFolderRef, which marks a map of maps, go
        // on; everything else is ignored.
        if (mt.equals(Mom.V3CMAP_MT))
        {
            //Not all type cmap are MOM.  We check the momFolderRef to be sure
            if (ri.get("momFolderRef") != null)
                return;
        }
        else if(!isFolder)
            return;

		long tadded      = ri.getTimeResourceAddedRef().getTime();
		String rname     = _path+ri.getResourceName()+(isFolder? "\\" : "");
		String da        = readableExtDate(ri.getTimeResourceAddedRef());
		String dm        = readableExtDate(ri.getTimeResourceModifiedRef());

		// Added takes precedence: a resource added after the map of maps is listed once as added,
		// even if modified later; the edited test runs only for older resources and has no grace
		// period.
		if(tadded  > _tmoma)
		{
			da = readableExtDate(ri.getTimeResourceAddedRef());
			_changes.add(da+":   "+MomMod.i18n("added") +"   "+rname);
			msg("\nRes Added    = " + da + "\nRes Modified = " + dm);
		}
		else
		{
			long tmodif = ri.getTimeResourceModifiedRef().getTime();
			if(tmodif > _tmoma)
			{
				dm = readableExtDate(ri.getTimeResourceModifiedRef());
				_changes.add(dm+":   "+MomMod.i18n("edited") +"  " +rname);
				msg("\nRes Added    = " + da + "\nRes Modified = " + dm);
			}
		}
		if(isFolder)
		{
			_subfolderIds.put(ri.getResourceId().toString(), "");
			// Entering a folder: folder A visited while _path is "" makes _path "A\".
			_path = rname;  // adjust "path" now that we're getting into it...
                }
	}

	@Override
	protected void returnedFromRecursion()
	{	
        /* adjust "path" now that we're coming out of last recursion... */
		int i = _path.lastIndexOf("\\");	// chop off our folder name
		if(i>=0)
		{
			int j = _path.substring(0,i).lastIndexOf("\\");
			if(j>=0)
			{
				_path = _path.substring(0,j+1);	// chop off parent's name, keep its "\" for path
				return;
			}
		}
		_path = "";	// probably at the top of recursion hierarchy
	}
		
	public Vector getChanges()
	{
		return _changes;
	}

	public ResourceInfo getMomCheckedResInfo()
	{
		return _momri;
	}

	public ResourceInfo getFolderOfMomResInfo()
	{
		return _folinfo;
	}

  public Hashtable getTableOfSubfolderIds() {
    return _subfolderIds;
  }

    //Create a readable date, e.g. "2003/03/11-12:00:57".
 	public static String readableExtDate(ExtDate d)
    {
        String retVal;
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        // Calendar months are zero-based, hence the +1: March gives 2, printed as "03".
        retVal =  gc.get(java.util.Calendar.YEAR) + "/" +
                 twoDigits(gc.get(java.util.Calendar.MONTH) + 1) + "/" +
                 twoDigits(gc.get(java.util.Calendar.DAY_OF_MONTH)) + "-" +

                 twoDigits(gc.get(java.util.Calendar.HOUR_OF_DAY)) + ":" +
                 twoDigits(gc.get(java.util.Calendar.MINUTE)) + ":" +
                 twoDigits(gc.get(java.util.Calendar.SECOND)) ;
        return retVal;
    }



 	public static String twoDigits(int n)
    {
        // Only 0 to 9 get a leading zero: 7 gives "07", while 12 and -3 stay as they are.
        if (n >= 0 && n < 10)
            return "0" + n;
        return "" + n;
    }
	
	public static void msg(String s)
	{	
		MomMod.msg("(RecurserMomChecker): " + s); 
	}

}
