/*
 * Builds a CMapComponent with no window, puts it in EM_EVENT_AUTHENTICATOR mode and attaches a
 * recording authenticator. It then passes a request to switch to EM_EDIT straight to
 * CMapRenderMod.hndlSetMapEditModeEvt. Both tests check that the authenticator was asked once.
 * When it refuses, mode and authenticator stay unchanged; when it allows, the mode becomes EM_EDIT
 * and the authenticator is cleared.
 */
package nlk.event.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.cmap.CMapRenderMod;
import nlk.util.CMapComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A map in edit mode EM_EVENT_AUTHENTICATOR lets its authenticator allow or refuse each change;
 * here the change is a request to leave that edit mode.
 */
public class CMapEventAuthenticatorTest
{
    @BeforeClass
    public static void headless()
    {
        // Only components are built and nothing is shown, so no display is needed.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Records every event it is asked about and gives the same fixed answer each time.
     */
    private static class RecordingAuthenticator implements CMapEventAuthenticator
    {
        final boolean _allow;
        final List<CMapEvt> _asked = new ArrayList<CMapEvt>();

        RecordingAuthenticator(boolean allow)
        {
            _allow = allow;
        }

        public boolean isEventAllowed(CMapEvt evt)
        {
            _asked.add(evt);
            return _allow;
        }
    }

    private static CMapComponent mapGuardedBy(CMapEventAuthenticator auth)
    {
        CMapComponent cmc = new CMapComponent(new GraphicalConceptMap(new ConceptMap()));
        cmc.setEditMode(CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR);
        cmc.setEditModeCMapEventAuthenticator(auth);
        return cmc;
    }

    private static CMapSetMapEditModeEvt requestFullEditing(CMapComponent cmc)
    {
        CMapSetMapEditModeEvt evt = new CMapSetMapEditModeEvt();
        // The event's fields are set directly; no event system runs here.
        evt._cmapComp = cmc;
        evt._editMode = CMapSetMapEditModeEvt.EM_EDIT;
        return evt;
    }

    @Test
    public void refusedEventLeavesTheMapAsItWas()
    {
        RecordingAuthenticator auth = new RecordingAuthenticator(false);
        CMapComponent cmc = mapGuardedBy(auth);
        CMapSetMapEditModeEvt evt = requestFullEditing(cmc);

        // The handler is called directly on a new module.
        new CMapRenderMod().hndlSetMapEditModeEvt(evt);

        assertEquals(1, auth._asked.size());
        // The authenticator must have seen this exact event object.
        assertSame(evt, auth._asked.get(0));
        assertEquals(CMapSetMapEditModeEvt.EM_EVENT_AUTHENTICATOR, cmc.getEditMode());
        // After a refusal, the authenticator stays attached.
        assertSame(auth, cmc.getEditModeCMapEventAuthenticator());
    }

    @Test
    public void allowedEventIsApplied()
    {
        RecordingAuthenticator auth = new RecordingAuthenticator(true);
        CMapComponent cmc = mapGuardedBy(auth);
        CMapSetMapEditModeEvt evt = requestFullEditing(cmc);

        new CMapRenderMod().hndlSetMapEditModeEvt(evt);

        assertEquals(1, auth._asked.size());
        assertEquals(CMapSetMapEditModeEvt.EM_EDIT, cmc.getEditMode());
        // Once the switch to EM_EDIT is allowed, the component no longer keeps an authenticator.
        assertNull(cmc.getEditModeCMapEventAuthenticator());
    }
}
