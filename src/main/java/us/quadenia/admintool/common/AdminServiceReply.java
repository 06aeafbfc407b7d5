package us.quadenia.admintool.common;

/**
 * A service's reply to an AdminServiceRequest: the payload in _rply, or the error met while
 * building the reply in _exception. Replies with more data inherit this class.
 */
public class AdminServiceReply extends edu.cyverix.admintool.service.AdminServiceReply
{
    /**
     * An empty reply; _rply and _exception keep their inherited defaults.
     */
    public AdminServiceReply()
    {
    }

    /**
     * Wraps the payload of a successful reply.
     */
    public AdminServiceReply(Object rply)
    {
        _rply = rply;
    }
}
