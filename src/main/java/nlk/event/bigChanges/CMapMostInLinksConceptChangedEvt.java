/*
 * Marker subclass of CMapBigChangeEvt; its empty constructor implicitly calls the base no-argument
 * constructor, which passes a null module.
 */
package nlk.event.bigChanges;

public class CMapMostInLinksConceptChangedEvt extends CMapBigChangeEvt
{
	public CMapMostInLinksConceptChangedEvt()
	{
  }
	
  public CMapMostInLinksConceptChangedEvt(core.base.Module moduleRef)
  {
    super(moduleRef);

  }
  
}
