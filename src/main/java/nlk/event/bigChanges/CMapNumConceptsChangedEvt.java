/*
 * Marker subclass of CMapBigChangeEvt with no fields of its own; both constructors only forward
 * the module reference.
 */
package nlk.event.bigChanges;

public class CMapNumConceptsChangedEvt extends CMapBigChangeEvt
{
	public CMapNumConceptsChangedEvt()
	{
		super(null);
  }
	
  public CMapNumConceptsChangedEvt(core.base.Module moduleRef)
  {
    super(moduleRef);
  }
  
}
