/*
 * Request to center a map component's view on point x, y, with the component kept in the inherited
 * _cmapComp field. The three-argument form sends the event with a null module.
 */
package nlk.event.cmap;

import nlk.util.CMapComponent;

public class CMapCenterViewPortEvt extends CMapEvt
{
  public CMapCenterViewPortEvt()
  {
    super(null); 
  }

  public CMapCenterViewPortEvt(CMapComponent cmc, int x, int y)
  {
    super(null);
    _cmapComp = cmc;
    _x = x;
    _y = y;
  }

  public CMapCenterViewPortEvt(core.base.Module mod, CMapComponent cmc, int x, int y)
  {
    super(mod);
    _cmapComp = cmc;
    _x = x;
    _y = y;
  }
  
  public int _x = 0;
  public int _y = 0;
}
