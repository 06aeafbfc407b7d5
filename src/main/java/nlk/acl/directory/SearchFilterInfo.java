package nlk.acl.directory;

import java.util.LinkedHashMap;

/**
 * Describes the search keys a directory accepts, in display order: each key maps to "string"
 * (free text) or to a Vector of the allowed values.
 */
public class SearchFilterInfo extends LinkedHashMap implements java.io.Serializable
{
    public SearchFilterInfo()
    {
        super();
    }

    /**
     * The value is STRING_VALUE for a free-text key, a Vector of choices for a choice key, or null
     * for an unknown key.
     */
    public Object get(String key)
    {
        return super.get(key);
    }

    /** A key whose value is free text. */
    public void addStringKey(String key)
    {
        // LinkedHashMap keeps the first insertion order, so adding a key again replaces its value
        // but not its place.
        put(key, STRING_VALUE);
    }

    /** A key whose value is one of the given choices. */
    public void addChoiceKey(String key, java.util.Vector choices)
    {
        put(key, choices);
    }

    public static final String STRING_VALUE = "string";
    private static final long serialVersionUID = -1895326315542082140L;
}
