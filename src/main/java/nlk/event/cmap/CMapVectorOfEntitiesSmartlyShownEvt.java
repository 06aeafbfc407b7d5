/*
 * Reports that entities were shown in the smart way; it declares no list field and adds only a
 * final _visible set to true to the single-entity event.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapVectorOfEntitiesSmartlyShownEvt
  extends CMapEntitySmartlyShownEvt
  implements CMapVectorEvtInterface
{
  public CMapVectorOfEntitiesSmartlyShownEvt(){ super( null ); }

  public CMapVectorOfEntitiesSmartlyShownEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapVectorOfEntitiesSmartlyShownEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }

  public final boolean _visible = true;
}
