/*
 * Keeps four running counts of edits to one map window: new, deleted and modified concepts and
 * structural changes. Counts are plain ints with no lower bound check, so balance between the incr
 * and decr calls is left to callers; structural changes can only grow until resetAll.
 */
package nlk.cbr;

import nlk.cmap.CMapWnd;

public class CMapHistoryReport
{
    private CMapWnd _cmapWnd;
    private int _numNewConcepts;
    private int _numDelConcepts;
    private int _numModifiedConcepts;
    private int _numStructuralChanges;

    /**
     * All counts start at zero, the same state resetAll restores, while the window reference is
     * kept across resets.
     */
    public CMapHistoryReport (CMapWnd cmapWnd)
    {
	_cmapWnd = cmapWnd;
	_numNewConcepts = 0;
	_numDelConcepts = 0;
	_numModifiedConcepts = 0;
	_numStructuralChanges = 0;
    }

    public CMapWnd getCMapWnd ()
    {
	return _cmapWnd;
    }

    public int getNumNewConcepts ()
    {
	return _numNewConcepts;
    }

    public void incrNumNewConcepts ()
    {
	_numNewConcepts++;
    }

    public void decrNumNewConcepts ()
    {
	_numNewConcepts--;
    }

    public int getNumDelConcepts ()
    {
	return _numDelConcepts;
    }

    public void incrNumDelConcepts ()
    {
	_numDelConcepts++;
    }

    public void decrNumDelConcepts ()
    {
	_numDelConcepts--;
    }

    public int getNumModifiedConcepts ()
    {
	return _numModifiedConcepts;
    }

    public void incrNumModifiedConcepts ()
    {
	_numModifiedConcepts++;
    }

    public void decrNumModifiedConcepts ()
    {
	_numModifiedConcepts--;
    }

    public int getNumStructuralChanges ()
    {
	return _numStructuralChanges;
    }

    public void incrNumStructuralChanges ()
    {
	_numStructuralChanges++;
    }

    public void resetAll ()
    {
	_numNewConcepts = 0;
	_numDelConcepts = 0;
	_numModifiedConcepts = 0;
	_numStructuralChanges = 0;
    }

    /**
     * Writes the four counts to standard output between blank lines, for inspection only; nothing
     * is returned.
     */
    public void print ()
    {
	System.out.println ();
	System.out.println ("Number new concepts:       "
			    + _numNewConcepts);
	System.out.println ("Number del concepts:       " 
			    + _numDelConcepts);
	System.out.println ("Number modified concepts:  "
			    + _numModifiedConcepts);
	System.out.println ("Number structural changes: "
			    + _numStructuralChanges);
	System.out.println ();
    }
}
