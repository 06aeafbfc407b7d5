/*
 * Reports that entities were hidden in the smart way; it declares no list field and adds only a
 * final _visible set to false to the single-entity event.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapVectorOfEntitiesSmartlyHiddenEvt
  extends CMapEntitySmartlyHiddenEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesSmartlyHiddenEvt(){ super( null ); }

  public CMapVectorOfEntitiesSmartlyHiddenEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesSmartlyHiddenEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }

  public final boolean _visible = false;
}
