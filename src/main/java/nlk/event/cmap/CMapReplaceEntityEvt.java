package nlk.event.cmap;

import core.base.Module;

import nlk.base.GraphicalEntity;

/**
 * Indicates that an entity should be replaced by another.  The entity
 * to be replaced is indicate by the entity ID.  The new entity
 * replaces the old entity.  The funtional relationship of the ConceptMap
 * intancce and old entity are transfered onto the new entity.
 */
public class CMapReplaceEntityEvt extends CMapEntityEvt
{
  public CMapReplaceEntityEvt() {
    super(null);
  }

  public CMapReplaceEntityEvt( Module mod ) {
    super(mod);
  }

  public CMapReplaceEntityEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * The entity that takes the old entity's place; it is null until the sender sets it.
   */
  public GraphicalEntity _geNew = null;
} // class CMapReplaceEntityEvt
