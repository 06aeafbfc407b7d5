package nlk.serverManager;

import java.io.Serializable;

/**
 * How a server came to be known: by a broadcast on the local network, from a directory of places,
 * added by the user, or only from the cache of servers seen before.
 */
public class SourceInfo implements Serializable, Cloneable
{
    public SourceInfo()
    {
    }

    public boolean isFoundViaBroadcast()
    {
        return _foundViaBroadcast;
    }

    /**
     * Setting any of the three found-via flags makes isFromCache false.
     */
    public void setFoundViaBroadcast(boolean b)
    {
        _foundViaBroadcast = b;
    }

    public boolean isFoundViaDirPlaces()
    {
        return _foundViaDirPlaces;
    }

    public void setFoundViaDirPlaces(boolean b)
    {
        _foundViaDirPlaces = b;
    }

    public boolean isFoundViaUserAdded()
    {
        return _foundViaUserAdded;
    }

    public void setFoundViaUserAdded(boolean b)
    {
        _foundViaUserAdded = b;
    }

    /** Known only from the cache: no locator has found it in this run and the user did not add it. */
    public boolean isFromCache()
    {
        return !(_foundViaBroadcast || _foundViaDirPlaces || _foundViaUserAdded);
    }

    public void setFromCache(boolean b)
    {
        _fromCache = b;
    }

    public SourceInfo getCopy()
    {
        SourceInfo c = new SourceInfo();
        c._foundViaBroadcast = _foundViaBroadcast;
        c._foundViaDirPlaces = _foundViaDirPlaces;
        c._foundViaUserAdded = _foundViaUserAdded;
        c._fromCache = _fromCache;
        // All four flags are copied, so a copy equals its source.
        return c;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof SourceInfo))
            return false;
        SourceInfo s = (SourceInfo) o;
        return s._foundViaBroadcast == _foundViaBroadcast && s._foundViaDirPlaces == _foundViaDirPlaces
            && s._foundViaUserAdded == _foundViaUserAdded && s._fromCache == _fromCache;
    }

    public int hashCode()
    {
        // Uses one bit per flag, which agrees with equals. For example, broadcast plus user added
        // gives 1 | 4 = 5.
        return (_foundViaBroadcast ? 1 : 0) | (_foundViaDirPlaces ? 2 : 0) | (_foundViaUserAdded ? 4 : 0) | (_fromCache ? 8 : 0);
    }

    public String toString()
    {
        return "[broadcast=" + _foundViaBroadcast + " dirPlaces=" + _foundViaDirPlaces + " userAdded="
            + _foundViaUserAdded + " fromCache=" + isFromCache() + "]";
    }

    private boolean _foundViaBroadcast = false;
    private boolean _foundViaDirPlaces = false;
    private boolean _foundViaUserAdded = false;
    private boolean _fromCache = false;

    private static final long serialVersionUID = -2863190476120815524L;
}
