/*
 * Exercises DiscussionThreadService.requestService directly with no server behind it. setUp fills
 * the service's manager, method table and running flag by hand, and request wraps a
 * DTServiceRequestEvt for a new thread resource in a ServiceRequest. A CountingManager records
 * each thread lookup, so a test can tell whether a request got past the service's checks to the
 * manager. Other tests swap in managers and DAOs built from dynamic proxies, to check that a
 * message posted to a digest thread gets a tracker naming the thread and folder, and that a
 * removed thread is not handed out again.
 */
package nlk.dtservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.dt.DiscussionThreadInfo;
import nlk.dtservice.event.DTServiceRequestEvt;
import nlk.dtservice.event.DTServiceRequestRepEvt;
import nlk.dtservice.notifier.MessageTracker;
import nlk.dtservice.notifier.MessageTrackerManager;
import nlk.dtservice.notifier.Notifier;
import nlk.dtservice.utils.NullParameter;
import nlk.dtservice.utils.Utils;
import nlk.exception.dt.DTXcp;
import nlk.resio.ServiceRequest;

import org.junit.Before;
import org.junit.Test;

/**
 * Requests to the discussion thread service, with no server behind it: a request whose permission
 * check runs fails there, one that gets past the checks reaches the thread manager, which counts it.
 */
public class DiscussionThreadServiceTest {

    /**
     * Stands in for the thread manager: getDiscussionThread only counts the call and returns null,
     * so a request that reaches it may fail afterwards without changing the count.
     */
    private static class CountingManager extends DiscussionThreadManager {
        int _calls;

        CountingManager() throws DTXcp {
            // The superclass constructor is given null here, as the other tests also do for
            // DiscussionThreadManager.
            super(null);
        }

        public DiscussionThread getDiscussionThread(ObjectId projectId, ResourceInfo dtResourceInfo) {
            _calls++;
            return null;
        }
    }

    private DiscussionThreadService _service;
    private CountingManager _manager;

    @Before
    public void setUp() throws Exception {
        _service = new DiscussionThreadService();
        _manager = new CountingManager();
        // The service's fields are filled by hand; _methods starts empty, and a test that needs a
        // thread method to be invoked puts that method in itself.
        _service._dtManager = _manager;
        _service._methods = new HashMap();
        _service._running = true;
    }

    /**
     * Sends one request for function on a fresh thread resource with fresh ids. A non-null bypass
     * sets the event's permission bypass flag; with null the event keeps its default. The reply is
     * whatever requestService returns.
     */
    private DTServiceRequestRepEvt request(String function, Boolean bypass) {
        ResourceInfo ri = new ResourceInfo("Thread", "Thread", "owner", "owner", Utils.DT_MIMETYPE);
        DTServiceRequestEvt evt = new DTServiceRequestEvt(new DTServiceRequestRepEvt(), null,
            new ObjectId(), new ObjectId(), ri, function);
        if (bypass != null)
            evt.setBypassPermissions(bypass.booleanValue());
        ServiceRequest rq = new ServiceRequest();
        rq.setServiceParam(evt);
        return (DTServiceRequestRepEvt) _service.requestService(rq, false);
    }

    @Test
    public void aBypassingRequestDoesNotBypassTheNextRequest() {
        // The first request bypasses permissions and reaches the manager once.
        request(DiscussionThreadService.GET_HEADERS_SERVICE_FUNCTION, Boolean.TRUE);
        assertEquals(1, _manager._calls);

        // The second sets no bypass, so its permission check runs and fails with no server,
        // leaving the count at 1; a bypass carried over from the first request would have let it
        // through to the manager.
        DTServiceRequestRepEvt rep = request(DiscussionThreadService.SET_PROPERTIES_SERVICE_FUNCTION, null);
        assertNotNull(rep._exception);
        assertEquals(1, _manager._calls);
    }

    @Test
    public void anUnlistedGetFunctionIsRefused() {
        // A plain get whose function is absent from the method table: the reply carries an
        // exception and the manager is never asked.
        DTServiceRequestRepEvt rep = request(DiscussionThreadService.GET_SERVICE_FUNCTION, null);
        assertNotNull(rep._exception);
        assertEquals(0, _manager._calls);
    }

    @Test
    public void aMessagePostedToADigestThreadIsTrackedUnderTheThreadsFolder() throws Exception {
        // a thread whose users take the daily digest, and that gives each post the id m1
        final DiscussionThread dt = (DiscussionThread) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { DiscussionThread.class, Notifier.class },
            (proxy, method, args) -> method.getName().equals("postMessage") ? "m1"
                : method.getName().equals("shouldSendDailyDigest") ? Boolean.TRUE : null);
        // A manager that hands out the proxy thread for any project and resource.
        _service._dtManager = new DiscussionThreadManager(null) {
            public DiscussionThread getDiscussionThread(ObjectId projectId, ResourceInfo dtResourceInfo) {
                return dt;
            }
        };
        // Registers the postMessage signature, with five parameters, under the post function, to
        // match the five parameters put into the event below.
        _service._methods.put(DiscussionThreadService.POST_MESSAGE_SERVICE_FUNCTION, DiscussionThread.class.getMethod(
            "postMessage", String.class, String.class, java.io.Serializable.class, nlk.dtservice.data.user.DTUserAuthenticator.class, String.class));
        File dir = Files.createTempDirectory("dtservice").toFile();
        // Trackers are kept in a fresh temporary directory.
        _service._trackerManager = new MessageTrackerManager(dir);

        ObjectId folderId = new ObjectId();
        ResourceInfo ri = new ResourceInfo("Thread", "Thread", "owner", "owner", Utils.DT_MIMETYPE);
        DTServiceRequestEvt evt = new DTServiceRequestEvt(new DTServiceRequestRepEvt(), null,
            new ObjectId(), folderId, ri, DiscussionThreadService.POST_MESSAGE_SERVICE_FUNCTION);
        evt.setBypassPermissions(true);
        // Each of the five argument slots, keyed "0" to "4", holds a NullParameter.
        for (int i = 0; i < 5; i++)
            evt.put(Integer.toString(i), new NullParameter());
        ServiceRequest rq = new ServiceRequest();
        rq.setServiceParam(evt);
        _service.requestService(rq, false);

        // the daily digest finds the thread through the folder its tracker names
        Iterator trackers = _service._trackerManager.getMessageTrackers();
        // Only the first tracker is checked; it must carry the thread's resource id and the folder
        // id given in the event.
        MessageTracker tracker = (MessageTracker) trackers.next();
        assertEquals(ri.getResourceId(), tracker.getDiscussionThreadId());
        assertEquals(folderId, tracker.getProjectId());
    }

    @Test
    public void aRemovedThreadIsLoadedFromStorageAgain() throws Exception {
        // storage that holds the thread until it is deleted
        final boolean[] deleted = new boolean[1];
        DiscussionThreadManager manager = new DiscussionThreadManager(null);
        // In the DAO proxy, delete sets the flag and answers true. loadInfo returns a fresh info
        // while the thread exists and throws DT_NOT_FOUND after the delete. Any other call answers
        // null.
        manager._dtDAO = (DiscussionThreadDAO) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { DiscussionThreadDAO.class }, (proxy, method, args) -> {
                if (method.getName().equals("delete"))
                    return deleted[0] = true;
                if (method.getName().equals("loadInfo") && deleted[0])
                    throw new DTXcp(DTXcp.DT_NOT_FOUND);
                if (method.getName().equals("loadInfo"))
                    return new DiscussionThreadInfo(new DTProperties("t", false, 0, 0, 0));
                return null;
            });
        _service._dtManager = manager;
        _service._methods.put(DiscussionThreadService.REMOVE_SERVICE_FUNCTION, DiscussionThread.class.getMethod("remove"));
        ObjectId folderId = new ObjectId();
        ResourceInfo ri = new ResourceInfo("Thread", "Thread", "owner", "owner", Utils.DT_MIMETYPE);
        // Loads the thread once so the manager holds it before the remove.
        manager.getDiscussionThread(folderId, ri);

        DTServiceRequestEvt evt = new DTServiceRequestEvt(new DTServiceRequestRepEvt(), null,
            new ObjectId(), folderId, ri, DiscussionThreadService.REMOVE_SERVICE_FUNCTION);
        evt.setBypassPermissions(true);
        ServiceRequest rq = new ServiceRequest();
        rq.setServiceParam(evt);
        // The remove goes through the service's method table to the thread's remove, which must
        // reach the DAO's delete.
        _service.requestService(rq, false);
        assertTrue(deleted[0]);

        try {
            // A second lookup must go back to storage, whose loadInfo now throws; a thread still
            // held in memory would be returned and fail the test.
            manager.getDiscussionThread(folderId, ri);
            fail("the removed thread was handed out again");
        } catch (DTXcp xcp) {
            assertEquals(DTXcp.DT_NOT_FOUND, xcp.getCode());
        }
    }
}
