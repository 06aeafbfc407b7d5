package nlk.event.cmap;

/**
 * Decides, for a map whose edit mode is CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR, whether a
 * given map event may go through. The map's component holds the authenticator that the last
 * CMapSetMapEditModeEvt carried in _evtAuthenticator, and the render module asks it before acting
 * on an event; a refused event is answered with an InvalidEditModeXcp or dropped.
 */
public interface CMapEventAuthenticator
{
    /**
     * Returns true to let the event change the map, false to refuse it.
     */
    public boolean isEventAllowed(CMapEvt evt);
}
