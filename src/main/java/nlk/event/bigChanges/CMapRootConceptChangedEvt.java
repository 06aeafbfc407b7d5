/*
 * Marker subclass of CMapBigChangeEvt; its empty constructor implicitly calls the base one, which
 * passes a null module.
 */
package nlk.event.bigChanges;

public class CMapRootConceptChangedEvt extends CMapBigChangeEvt
{
	public CMapRootConceptChangedEvt()
	{
  }
	
  public CMapRootConceptChangedEvt(core.base.Module moduleRef)
  {
    super(moduleRef);

  }
  
}
