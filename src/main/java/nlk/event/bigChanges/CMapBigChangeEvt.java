/*
 * Base event for large concept map changes, holding a Vector of concepts and a generation
 * timestamp that the sender fills in after construction.
 */
package nlk.event.bigChanges;

import java.util.Enumeration;
import java.util.Vector;

import nlk.event.cmap.CMapEvt;

public class CMapBigChangeEvt extends CMapEvt
{
	public Vector _vectorOfConcepts;
	public long _timestampGenerated;
	
	public CMapBigChangeEvt()
	{
		super(null);
	}
	
  public CMapBigChangeEvt(core.base.Module moduleRef)
  {
    super(moduleRef);
  }
  
  /**
   * The caller must assign _vectorOfConcepts first: neither constructor sets it, and a null Vector
   * makes this call throw NullPointerException.
   */
  public Enumeration getConceptRefs()
  {
  	return _vectorOfConcepts.elements();
  }
}
