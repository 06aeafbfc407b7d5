/*
 * Checks how ServletHelper.respondJson chooses JSON from a request's format parameter and Accept
 * header, on a request built as a dynamic proxy.
 */
package nlk.resio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ServletHelperTest
{
    /** A request with only a format parameter and an Accept header. */
    private static HttpServletRequest request(final String format, final String accept)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                // Only these two calls get an answer, and the header name matches in any letter
                // case.
                if (method.getName().equals("getParameter") && "format".equals(args[0]))
                    return format;
                if (method.getName().equals("getHeader") && "Accept".equalsIgnoreCase((String) args[0]))
                    return accept;
                // Any other request data reads as absent.
                return null;
            });
    }

    @Test
    public void answerIsJsonWhenTheRequestAsksForIt()
    {
        assertFalse(ServletHelper.respondJson(request(null, null)));
        // The format parameter overrides the Accept header, whichever way the two disagree.
        assertTrue(ServletHelper.respondJson(request("json", "application/xml")));
        assertFalse(ServletHelper.respondJson(request("xml", "application/json")));
        assertTrue(ServletHelper.respondJson(request(null, "application/json, text/plain;q=0.5")));
        // Here JSON carries the default weight 1, above xml's 0.9, yet the answer is not JSON, so
        // the first listed type decides; a lone wildcard does not select JSON either.
        assertFalse(ServletHelper.respondJson(request(null, "application/xml;q=0.9, application/json")));
        assertFalse(ServletHelper.respondJson(request(null, "*/*")));
    }
}
