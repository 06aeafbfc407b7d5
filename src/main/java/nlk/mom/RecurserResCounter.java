/*
 * Counts, in one recursion run from the constructor, the folders, the maps of the V3 map type and
 * all other resources under a folder, and records each folder's id as a key in a table whose
 * values are empty strings.
 */
package nlk.mom;

import java.util.Hashtable;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

public class RecurserResCounter extends FolderRecurser
{
	private int _ncmaps = 0;
	private int _nother = 0;
	private int _nsubfolders = 0;
        private Hashtable _subfolderIds = new Hashtable();

	public RecurserResCounter(MomSessionManager session, ResourceInfo folinfo)
	{
            super(session,folinfo,0);
            // The root folder's id goes in the table but is not counted in _nsubfolders.
            _subfolderIds.put(folinfo.getResourceId().toString(), "");
            startRecursion(MomMod.i18n("counting_resources"));
	}

	@Override
	protected void visitResource(ResourceInfo ri)
	{
            MIMEType mt = ri.getResourceMIMETypeRef();
            // A project major type counts as a folder before the map type is tested; anything else
            // falls into _nother.
            if(mt.getMajorType().equals("x-nlk-project")){
                _nsubfolders++;
                _subfolderIds.put(ri.getResourceId().toString(), "") ;
            }
            else if(mt.equals(Mom.V3CMAP_MT))
                    _ncmaps++;
            else
                    _nother++;
	}

	public int getNumSubfolders()
	{
		return _nsubfolders;
	}

	public int getNumCMaps()
	{
		return _ncmaps;
	}

	public int getNumOther()
	{
		return _nother;
	}

        public Hashtable getTableOfSubfolderIds()
        {
            return _subfolderIds;
        }

}
