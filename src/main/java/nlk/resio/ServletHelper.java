package nlk.resio;

import java.util.StringTokenizer;

import jakarta.servlet.http.HttpServletRequest;

/**
 * What the server's servlets share in reading a request.
 */
public class ServletHelper
{
    /** The parameter by which a request names the form of the answer ("json" or "xml"). */
    public static final String FORMAT_PARAMETER = "format";

    private ServletHelper()
    {
    }

    /**
     * Whether a request wants its answer as JSON rather than XML: it says so with the parameter
     * format=json, or (without that parameter) its Accept header lists application/json before
     * any XML type.
     */
    public static boolean respondJson(HttpServletRequest req)
    {
        String format = req.getParameter(FORMAT_PARAMETER);
        // A non-blank format parameter decides alone: "json" in any case means JSON, and every
        // other value means XML, e.g. format=html.
        if (format != null && format.trim().length() > 0)
            return format.trim().equalsIgnoreCase("json");
        String accept = req.getHeader("Accept");
        if (accept == null)
            return false;
        // Accept entries are taken in the order listed, with any ;q= weights cut off. So
        // "application/xml;q=0.9, application/json" gives XML, because XML comes first.
        StringTokenizer st = new StringTokenizer(accept, ",");
        while (st.hasMoreTokens())
        {
            String type = st.nextToken();
            int semi = type.indexOf(';');
            if (semi >= 0)
                type = type.substring(0, semi);
            type = type.trim().toLowerCase();
            if (type.equals("application/json") || type.endsWith("+json"))
                return true;
            if (type.endsWith("/xml") || type.endsWith("+xml"))
                return false;
        }
        // No Accept header, or one naming neither JSON nor XML, means XML.
        return false;
    }
}
