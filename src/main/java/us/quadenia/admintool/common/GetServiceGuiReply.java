package us.quadenia.admintool.common;

/**
 * Reply to "getGui": the bytes of the jar holding a service's settings window and the name of
 * the window's class (a RemoteAdminGUI).
 */
public class GetServiceGuiReply extends AdminServiceReply
{
    /**
     * The array is kept as given, not copied, so it should not be changed afterwards.
     */
    public GetServiceGuiReply(byte[] gui, String mainClass)
    {
        _gui = gui;
        _mainClass = mainClass;
    }

    /** Used on failure: no bytes and no class; the error goes in _exception. */
    public GetServiceGuiReply()
    {
    }

    /**
     * Null on a failed reply; check _exception first.
     */
    public byte[] getGuiBytes()
    {
        return _gui;
    }

    public String getMainClassName()
    {
        return _mainClass;
    }

    private byte[] _gui;
    private String _mainClass;
}
