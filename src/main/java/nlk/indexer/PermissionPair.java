package nlk.indexer;

// Holds a required and a prohibited flag for a permission.

public class PermissionPair
{
    boolean _required;
    boolean _prohibited;

    public PermissionPair(boolean req, boolean pro)
    {
        _required = req;
        _prohibited = pro;
    }

    public boolean getReq()
    {
        return _required;
    }

    public boolean getPro()
    {
        return _prohibited;
    }
}
