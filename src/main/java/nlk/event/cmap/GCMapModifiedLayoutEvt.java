/*
 * Module event reporting a changed layout; it links back to the CMapModifyLayoutEvt request and
 * carries the graphical concept map and an action id.
 */
package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;

public class GCMapModifiedLayoutEvt extends ModuleEvt
{
  public GCMapModifiedLayoutEvt(){ super( null ); }

  public GCMapModifiedLayoutEvt( Module mod ){ super( mod ); }

  public GCMapModifiedLayoutEvt( Module mod, boolean doPrivateReply )
  {
    super( mod, doPrivateReply );
  }

  /**
   * The request event this one answers; null unless the sender links it.
   */
  public CMapModifyLayoutEvt _modifyLayoutRequestingEvt = null;
  public GraphicalConceptMap _gcmap = null;
  public ObjectId _actionId = null;
}
