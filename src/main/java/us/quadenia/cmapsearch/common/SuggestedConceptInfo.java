package us.quadenia.cmapsearch.common;

import java.io.Serializable;

/**
 * A concept the web search server suggests adding to a map: its label and the weight the server
 * gave it (higher is more relevant).
 */
public class SuggestedConceptInfo implements Serializable
{
    public SuggestedConceptInfo(String conceptText, float weight)
    {
        _conceptText = conceptText;
        _weight = weight;
    }

    public String getConceptText()
    {
        return _conceptText;
    }

    public float getWeight()
    {
        return _weight;
    }

    /**
     * Only the label, so a list of suggestions shows the concept text without its weight.
     */
    public String toString()
    {
        return _conceptText;
    }

    private String _conceptText;
    private float _weight;
}
