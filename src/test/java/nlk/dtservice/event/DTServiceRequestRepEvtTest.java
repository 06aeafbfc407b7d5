package nlk.dtservice.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import nlk.base.ObjectId;
import nlk.exception.dt.DTXcp;

import org.junit.Test;

/**
 * The reply of the discussion thread service keeps the id of its request, its result and its
 * exception when it travels serialized back to the client, which matches replies by that id.
 */
public class DTServiceRequestRepEvtTest {

    @Test
    public void replyCarriesRequestIdResultAndExceptionAcrossSerialization() throws Exception {
        // The reply built from this request takes over the request's id.
        DTServiceRequestEvt request = new DTServiceRequestEvt(new DTServiceRequestRepEvt(), null,
            new ObjectId(), new ObjectId(), null, "getHeaders");
        DTServiceRequestRepEvt reply = new DTServiceRequestRepEvt(request);
        reply.put("result", "value");
        // The exception code has to come back unchanged.
        reply.setException(new DTXcp(6));

        // A round trip through Java serialization, which is how the reply travels back to the
        // client.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(reply);
        out.close();
        DTServiceRequestRepEvt back = (DTServiceRequestRepEvt) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(request.getRequestId(), back.getRequestId());
        assertEquals("value", back.get("result"));
        assertNotNull(back._exception);
        assertEquals(6, back._exception.getCode());
    }
}
