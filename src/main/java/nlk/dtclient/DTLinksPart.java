/*
 * Stores, inside a Resource, a table from node ID to a Vector of discussion-thread links under the
 * DT_KEY entry. _discussionThreads is a transient shortcut to that entry: updateTransients reloads
 * it from the resource after deserialization, and addDTRef creates it and puts it into the
 * resource on first use, so both views hold the same table. Readers treat a missing table as
 * empty.
 */
package nlk.dtclient;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ExtHashtable;
import nlk.base.Resource;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

public class DTLinksPart extends Resource
{
  protected transient ExtHashtable _discussionThreads;
  protected static final String DT_KEY = "_discussionThreads";
  private final static int DEFAULT_DT_HASHTABLE_SIZE = 1;
  private static final long serialVersionUID = -2248505241532604847L;

  public DTLinksPart()
  {
    super(DEFAULT_DT_HASHTABLE_SIZE);
  }



  public void updateTransients()
    throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
      try
      {
        super.updateTransients();
        // A DT_KEY entry of any other type surfaces as IncompatibleVersionXcp instead of a
        // ClassCastException.
        _discussionThreads = (ExtHashtable)get(DT_KEY);
      }
      catch(ClassCastException e)
      {
        throw new IncompatibleVersionXcp();
      }
    }







  public void addDTRef(String nID, Vector linkVec)
  {
    if (nID == null) throw new NullPointerException("Node ID");
    if (linkVec == null) throw new NullPointerException("linkVec");
    if (_discussionThreads == null)
    {
      _discussionThreads = new ExtHashtable(DEFAULT_DT_HASHTABLE_SIZE);
      put(DT_KEY, _discussionThreads);
    }
    // Adding a second Vector for the same node ID replaces the first.
    _discussionThreads.put(nID, linkVec);
  }


  public Vector getDTRefs(String nodeId)
  throws ItemNotFoundXcp
  {
    if (nodeId == null) throw new NullPointerException("Node Id");
    // A missing table and a node without links both give ItemNotFoundXcp, never null.
    if (_discussionThreads == null) throw new ItemNotFoundXcp(nodeId);
    Vector dtLinkVec = (Vector)_discussionThreads.get(nodeId);
    if (dtLinkVec == null) throw new ItemNotFoundXcp(nodeId);

    return dtLinkVec;
  }


  
  

  public Enumeration getDTKeys()
  {
    if (_discussionThreads == null)
      return EmptyEnumeration.ENUMERATION;
    else
      return _discussionThreads.keys();
  }



  public Enumeration getDTRefs()
  {
    if (_discussionThreads == null)
      return EmptyEnumeration.ENUMERATION;
    else
      return _discussionThreads.elements();
  }



  public int getNumDTs()
  {
    if (_discussionThreads == null)
      return 0;

    return(_discussionThreads.size());
  }
}
