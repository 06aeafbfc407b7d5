/*
 * Request to add a linking phrase, using the target entity and transient flag fields it inherits
 * from CMapAddEntityEvt.
 */
package nlk.event.cmap;

public class CMapAddLinkingPhraseEvt extends CMapAddEntityEvt
{
  public CMapAddLinkingPhraseEvt()
  {
    super(null);
  }

  public CMapAddLinkingPhraseEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddLinkingPhraseEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
   
}
