package us.quadenia.cmapsearch.wsServer.common;

import java.io.Serializable;
import java.util.Vector;

/**
 * A request to the web search server: the concept map (CXL) and the ids of its selected
 * entities, the metasearch query and its type, and what to do with them: search the web for
 * pages, suggest concepts (at most maxConceptCount), or both.
 */
public class ServiceRequest implements Serializable
{
    public ServiceRequest()
    {
    }

    public void setEncMap(String encMap)
    {
        _encMap = encMap;
    }

    public String getEncMap()
    {
        return _encMap;
    }

    /** Ids (strings) of the selected entities of the map. */
    public void setSelectedEntities(Vector selectedEntities)
    {
        // Kept as given, not copied, so later changes to the vector travel with the request.
        _selectedEntities = selectedEntities;
    }

    public Vector getSelectedEntities()
    {
        return _selectedEntities;
    }

    public void setMetaSearchQuery(String query)
    {
        _metaSearchQuery = query;
    }

    public String getMetaSearchQuery()
    {
        return _metaSearchQuery;
    }

    public void setMetaSearchQueryType(String queryType)
    {
        _metaSearchQueryType = queryType;
    }

    public String getMetaSearchQueryType()
    {
        return _metaSearchQueryType;
    }

    public void setDoMetasearch(boolean doMetasearch)
    {
        _doMetasearch = doMetasearch;
    }

    public boolean getDoMetasearch()
    {
        return _doMetasearch;
    }

    public void setRequestConcepts(boolean requestConcepts)
    {
        _requestConcepts = requestConcepts;
    }

    public boolean getRequestConcepts()
    {
        return _requestConcepts;
    }

    public void setMaxConceptCount(int maxConceptCount)
    {
        // Not checked here; zero or negative values go to the server as given.
        _maxConceptCount = maxConceptCount;
    }

    public int getMaxConceptCount()
    {
        return _maxConceptCount;
    }

    private String _encMap = null;
    private Vector _selectedEntities = null;
    private String _metaSearchQuery = null;
    private String _metaSearchQueryType = null;
    /**
     * Both flags start false: a request left at its defaults asks for neither pages nor concepts.
     */
    private boolean _doMetasearch = false;
    private boolean _requestConcepts = false;
    private int _maxConceptCount = 0;
}
