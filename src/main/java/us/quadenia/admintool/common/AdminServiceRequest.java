package us.quadenia.admintool.common;

/**
 * A request the admin tool sends to a service of a server: the name of the function to call,
 * the caller's token and, for requests to the admin service about another service, that
 * service's name. Services inherit this class to carry more data. It travels serialized.
 */
public class AdminServiceRequest extends edu.cyverix.admintool.service.AdminServiceRequest
{
    /**
     * For a request to a service itself; no service name is carried.
     */
    public AdminServiceRequest(String functionName, Object token)
    {
        super(functionName, token);
    }

    /**
     * For a request to the admin service about the named service.
     */
    public AdminServiceRequest(String functionName, Object token, String serviceName)
    {
        super(functionName, token, serviceName);
    }
}
