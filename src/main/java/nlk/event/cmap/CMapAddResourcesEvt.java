/*
 * Event asking for a Vector of folder entries to be added as resources to a graphical entity in a
 * given map component, optionally at a point. Both full constructors store the references as
 * given, and the no-argument form leaves every field null.
 */
package nlk.event.cmap;

import core.event.ModuleEvt;

import java.awt.Point;
import java.util.Vector;

import nlk.base.GraphicalEntity;
import nlk.util.CMapComponent;

public class CMapAddResourcesEvt extends ModuleEvt
{
  public CMapAddResourcesEvt()
  {
    super(null);
  }

  /**
   * Sets _pt to null explicitly, so listeners can tell that no location was supplied, unlike the
   * five-argument form.
   */
  public CMapAddResourcesEvt(core.base.Module modulePtr, Vector folderEntries, GraphicalEntity ge, CMapComponent cmc)
  {
    super(modulePtr);
    _folderEntries = folderEntries;
    _ge = ge;
    _cmc = cmc;
    _pt = null;
  }

  public CMapAddResourcesEvt(core.base.Module modulePtr, Vector folderEntries, GraphicalEntity ge, CMapComponent cmc, Point pt)
  {
    super(modulePtr);
    _folderEntries = folderEntries;
    _ge = ge;
    _cmc = cmc;
    _pt = pt;
  }

  public Vector _folderEntries;
  public GraphicalEntity _ge;
  public CMapComponent _cmc;
  public Point _pt = null;
}
