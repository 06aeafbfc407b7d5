package nlk.dtservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.event.DTServiceRequestEvt;
import nlk.dtservice.event.DTServiceRequestRepEvt;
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

    private static class CountingManager extends DiscussionThreadManager {
        int _calls;

        CountingManager() throws DTXcp {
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
        _service._dtManager = _manager;
        _service._methods = new HashMap();
        _service._running = true;
    }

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
        request(DiscussionThreadService.GET_HEADERS_SERVICE_FUNCTION, Boolean.TRUE);
        assertEquals(1, _manager._calls);

        DTServiceRequestRepEvt rep = request(DiscussionThreadService.SET_PROPERTIES_SERVICE_FUNCTION, null);
        assertNotNull(rep._exception);
        assertEquals(1, _manager._calls);
    }

    @Test
    public void anUnlistedGetFunctionIsRefused() {
        DTServiceRequestRepEvt rep = request(DiscussionThreadService.GET_SERVICE_FUNCTION, null);
        assertNotNull(rep._exception);
        assertEquals(0, _manager._calls);
    }
}
