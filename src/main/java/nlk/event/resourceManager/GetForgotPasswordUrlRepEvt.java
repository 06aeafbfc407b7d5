/*
 * Reply to a forgot-password URL request. It carries the URL string or the ResioXcp raised.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;

public class GetForgotPasswordUrlRepEvt
  extends ModuleEvt
{
    public GetForgotPasswordUrlRepEvt()
    {
        super( null );
    }

    public GetForgotPasswordUrlRepEvt( Module src,
                               String forgotPasswordUrl )
    {
        super( src );
        _forgotPasswordUrl = forgotPasswordUrl;
    }

    public GetForgotPasswordUrlRepEvt( Module src,
                               ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Both fields start null and only one is set per constructor, so a null _exception marks
     * success.
     */
    public String _forgotPasswordUrl = null;
    public ResioXcp _exception = null;
}
