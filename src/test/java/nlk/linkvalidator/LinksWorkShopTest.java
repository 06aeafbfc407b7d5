package nlk.linkvalidator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import edu.cyverix.utils.logger.LogAdmin;

import org.junit.Test;

/**
 * The saver asks the workshop for maps until the fixer has ended and nothing is queued.
 */
public class LinksWorkShopTest {

    @Test
    public void saverGetsNoMapOnceTheFixerEndedWithNothingQueued() throws Exception {
        // The workshop logs through this admin, so it must exist before the workshop runs.
        LogAdmin.getDefaultLogAdmin(); // the workshop logs through it, as in the client
        final LinksWorkShop ws = new LinksWorkShop(null);
        // The end is signalled before the saver asks, with nothing queued.
        ws.setEndPuttingMaps();
        // A non-null start value tells a returned null apart from a call that never returned.
        final Object[] got = { "none yet" };
        Thread saver = new Thread() {
            public void run() {
                got[0] = ws.getMapsToSave();
            }
        };
        // As a daemon, a saver stuck in getMapsToSave cannot keep the JVM running.
        saver.setDaemon(true);
        saver.start();
        saver.join(5000);
        // Still alive after 5 s means getMapsToSave blocked instead of returning.
        assertFalse(saver.isAlive());
        assertNull(got[0]);
    }
}
