/*
 * Event naming a URL to add to a graphical entity in a map component. All three values come from
 * the four-argument constructor, and the no-argument form leaves them null.
 */
package nlk.event.cmap;

import core.event.ModuleEvt;

import nlk.base.GraphicalEntity;
import nlk.util.CMapComponent;

public class CMapAddURLEvt extends ModuleEvt
{

  public CMapAddURLEvt()
  {
    super(null);
  }

  public CMapAddURLEvt(core.base.Module modulePtr, String url, GraphicalEntity ge, CMapComponent cmc)
  {
    super(modulePtr);
    _url = url;
    _ge = ge;
    _cmc = cmc;
  }

  public String _url;
  public GraphicalEntity _ge;
  public CMapComponent _cmc;
}
