/*
 * Groups, for one map window, the counter report with the sets of added-or-modified and deleted
 * concept ids; the getters hand out the live sets, which callers mutate directly, and resetAll
 * clears all three together.
 */
package nlk.cbr;

import java.util.HashSet;

import nlk.cmap.CMapWnd;

public class CMapChanges
{
    private CMapHistoryReport _cmapHistoryReport;
    private HashSet _addedModifiedConceptIds;
    private HashSet _deletedConceptIds;
  
    public CMapChanges (CMapWnd cmapWnd)
    {
	_cmapHistoryReport = new CMapHistoryReport (cmapWnd);
	_addedModifiedConceptIds = new HashSet(10);
	_deletedConceptIds = new HashSet(10);
    }
  
    public CMapHistoryReport getCMapHistoryReport()
    {
	return _cmapHistoryReport;
    }
  
    public HashSet getAddedModifiedConceptIds()
    {
	return _addedModifiedConceptIds;
    }
  
    public HashSet getDeletedConceptIds()
    {
	return _deletedConceptIds;
    }
  
    public void resetAll()
    {
	_cmapHistoryReport.resetAll();
	_addedModifiedConceptIds.clear();
	_deletedConceptIds.clear();
    }
}
