/*
 * Marker subclass of CMapBigChangeEvt; its empty constructor implicitly calls the base no-argument
 * constructor, which passes a null module.
 */
package nlk.event.bigChanges;

public class CMapMostOverallLinksConceptChangedEvt extends CMapBigChangeEvt
{
	public CMapMostOverallLinksConceptChangedEvt()
	{
  }
	
  public CMapMostOverallLinksConceptChangedEvt(core.base.Module moduleRef)
  {
    super(moduleRef);
  }
  
}
