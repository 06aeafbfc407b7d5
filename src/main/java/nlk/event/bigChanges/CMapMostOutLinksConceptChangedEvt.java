/*
 * Marker subclass of CMapBigChangeEvt with no fields of its own; both constructors only forward
 * the module reference.
 */
package nlk.event.bigChanges;

public class CMapMostOutLinksConceptChangedEvt extends CMapBigChangeEvt
{
	public CMapMostOutLinksConceptChangedEvt()
	{
		super(null);
  }
	
  public CMapMostOutLinksConceptChangedEvt(core.base.Module moduleRef)
  {
    super(moduleRef);
  }
  
}
