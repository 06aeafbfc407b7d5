package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Modifies the base class event to indicate that a vector of entities
 * should become specified level of transparent.
 */
public class CMapSetVectorOfEntitiesTransparencyEvt extends CMapModifyEntityTransparencyEvt implements CMapVectorEvtInterface
{
  /**
   * The transparency level comes from CMapModifyEntityTransparencyEvt; this class only adds the
   * list of targets.
   */
  public CMapSetVectorOfEntitiesTransparencyEvt() {
    super(null);
  }

  public CMapSetVectorOfEntitiesTransparencyEvt( Module mod ) {
    super(mod);
  }

  public CMapSetVectorOfEntitiesTransparencyEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  @Override
  public Vector getEntities() {
    return(_vEntities);
  }

  /**
   * The entities whose transparency is changed; it stays null unless set.
   */
  public Vector _vEntities = null;
} // class CMapSetVectorOfEntitiesTransparencyEvt
