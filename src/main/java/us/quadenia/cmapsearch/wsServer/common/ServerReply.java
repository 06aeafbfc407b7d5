package us.quadenia.cmapsearch.wsServer.common;

import java.io.Serializable;
import java.util.Vector;

/**
 * The web search server's answer to a ServiceRequest: the request it answers (with the
 * metasearch query the server used), the pages found (WebPageInfo) and, when concepts were
 * asked for, the suggested concepts (SuggestedConceptInfo, null when none were asked for).
 */
public class ServerReply implements Serializable
{
    public ServerReply(ServiceRequest request)
    {
        _request = request;
    }

    public ServiceRequest getServiceRequest()
    {
        return _request;
    }

    /** The pages found, best first; empty when none. */
    public Vector getPageInfosV()
    {
        // The stored vector itself, not a copy; changes by the caller show in the reply.
        return _pageInfosV;
    }

    public void setPageInfosV(Vector pageInfos)
    {
        // Null becomes an empty vector, so getPageInfosV never returns null.
        _pageInfosV = (pageInfos == null) ? new Vector() : pageInfos;
    }

    /** The suggested concepts, best first; null when concepts were not asked for. */
    public Vector getSuggConceptInfosV()
    {
        return _suggConceptInfosV;
    }

    public void setSuggConceptInfosV(Vector suggConceptInfos)
    {
        // Null is kept as given; it means concepts were not asked for.
        _suggConceptInfosV = suggConceptInfos;
    }

    private ServiceRequest _request;
    private Vector _pageInfosV = new Vector();
    private Vector _suggConceptInfosV = null;
}
