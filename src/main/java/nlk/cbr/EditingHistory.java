/*
 * Tracks, per map window, which concepts were added, modified or deleted since the last reset,
 * using one static table shared by all windows. Each edit method finds or creates the window's
 * record, updates its id sets and counters, and returns the window's report so callers can inspect
 * the totals. The two list methods copy the current sets into new Vectors and need an earlier edit
 * event for that window, since they read the record without a null check. resetEditingHistory
 * empties a record while closeCMap discards it.
 */
package nlk.cbr;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;

public class EditingHistory
{
  public static CMapHistoryReport addConcept (
    CMapWnd cmapWnd, ObjectId conceptId)
  {
    CMapChanges cmapChanges = (CMapChanges)_allMapChanges.get (cmapWnd);
    if (cmapChanges == null)
    {
      cmapChanges = new CMapChanges (cmapWnd);
      _allMapChanges.put (cmapWnd, cmapChanges);
    }

    // The new-concept count rises on every call, even when the id is already in the set, which
    // holds each id only once.
    cmapChanges.getAddedModifiedConceptIds().add (conceptId);
    cmapChanges.getCMapHistoryReport().incrNumNewConcepts();

    return cmapChanges.getCMapHistoryReport();
  }

  public static CMapHistoryReport deleteConcept (
    CMapWnd cmapWnd, ObjectId conceptId)
  {
    CMapChanges cmapChanges = (CMapChanges)_allMapChanges.get (cmapWnd);
    // For the first event seen for a window, a fresh record is created and the deletion is
    // counted and recorded in it.
    if (cmapChanges == null)
    {
      cmapChanges = new CMapChanges (cmapWnd);
      _allMapChanges.put (cmapWnd, cmapChanges);
      cmapChanges.getCMapHistoryReport().incrNumDelConcepts();
      cmapChanges.getDeletedConceptIds().add (conceptId);
    }
    else
    {
      HashSet addedModifiedConceptIds = cmapChanges.getAddedModifiedConceptIds();
      HashSet deletedConceptIds = cmapChanges.getDeletedConceptIds();

      // The set also receives ids from modifyConcept, so deleting a concept that was only modified
      // takes this branch as well. Example: addConcept then deleteConcept for the same id puts the
      // new count back to 0 and leaves the deleted set unchanged.
      if (addedModifiedConceptIds.contains (conceptId))
      {
	// a concept added since the last reset is simply forgotten
	addedModifiedConceptIds.remove (conceptId);
	cmapChanges.getCMapHistoryReport().decrNumNewConcepts();
      }
      else
      {
	cmapChanges.getCMapHistoryReport().incrNumDelConcepts();
	deletedConceptIds.add (conceptId);
      }
    }

    return cmapChanges.getCMapHistoryReport();
  }
  
  public static CMapHistoryReport modifyConcept (
    CMapWnd cmapWnd, ObjectId conceptId)
  {
    CMapChanges cmapChanges = (CMapChanges)_allMapChanges.get (cmapWnd);
    if (cmapChanges == null)
    {
      cmapChanges = new CMapChanges (cmapWnd);
      _allMapChanges.put (cmapWnd, cmapChanges);
    }

    HashSet addedModifiedConceptIds;

    // Counted on every call, while the id enters each set only once; two modifications of concept
    // c give a modified count of 2 with c in both sets.
    cmapChanges.getCMapHistoryReport().incrNumModifiedConcepts();
    addedModifiedConceptIds = cmapChanges.getAddedModifiedConceptIds();
    if (!addedModifiedConceptIds.contains (conceptId))
    {
      addedModifiedConceptIds.add (conceptId);

      // Add to the deleted concept list as well, so that the concept's
      // previous state counts as removed.
      
      HashSet deletedConceptIds = cmapChanges.getDeletedConceptIds();
      if (!deletedConceptIds.contains(conceptId))
        deletedConceptIds.add(conceptId);
    }

    return cmapChanges.getCMapHistoryReport();
  }
  
  public static CMapHistoryReport modifyStructure (CMapWnd cmapWnd)
  {
    CMapChanges cmapChanges = (CMapChanges)_allMapChanges.get (cmapWnd);
    if (cmapChanges == null)
    {
      cmapChanges = new CMapChanges (cmapWnd);
      _allMapChanges.put (cmapWnd, cmapChanges);
    }

    cmapChanges.getCMapHistoryReport().incrNumStructuralChanges();
    
    return cmapChanges.getCMapHistoryReport();
  }

  public static void resetEditingHistory (CMapWnd cmapWnd)
  {
    CMapChanges cmapChanges = (CMapChanges)_allMapChanges.get (cmapWnd);
    if (cmapChanges != null)
      cmapChanges.resetAll();
  }

  public static void closeCMap (CMapWnd cmapWnd)
  {
    _allMapChanges.remove (cmapWnd);
  }
  
  public static Vector getAddedOrModifiedConceptIds (CMapWnd cmapWnd)
  {
    Vector addedModifiedConceptIds = new Vector(20);
    CMapChanges cmapChanges = (CMapChanges)_allMapChanges.get (cmapWnd);
    
    // HashSet iteration order is unspecified, so the returned Vector's order is not the order of
    // editing.
    Iterator iterateConceptIds = 
      cmapChanges.getAddedModifiedConceptIds().iterator();
    while (iterateConceptIds.hasNext())
    {
      addedModifiedConceptIds.addElement (iterateConceptIds.next());
    }
    
    return addedModifiedConceptIds;
  }
  
  public static Vector getDeletedConceptIds (CMapWnd cmapWnd)
  {
    Vector deletedConceptIds = new Vector(20);
    CMapChanges cmapChanges = (CMapChanges)_allMapChanges.get (cmapWnd);

    Iterator iterateConceptIds = cmapChanges.getDeletedConceptIds().iterator();
    while (iterateConceptIds.hasNext())
    {
      deletedConceptIds.addElement (iterateConceptIds.next());
    }
    
    return deletedConceptIds;
  }
 
  /**
   * Keyed by window; an entry lives from its first edit event until closeCMap, and a reset keeps
   * it.
   */
  private static Hashtable _allMapChanges = new Hashtable();
}
