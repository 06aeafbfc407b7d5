package nlk.resio;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * Forwards the address of a resource by id, /rid=&lt;id&gt;[/&lt;name&gt;] (URLFormatter's form for
 * servers of version 6 and up), to SBReadResourceServlet as its rid; every other request goes on
 * unchanged.
 */
public class RidPathFilter
   implements Filter
{

public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
   throws IOException, ServletException
{
   HttpServletRequest hreq = (HttpServletRequest) req;
   // The path within the web application, e.g. /ctx/rid=abc/map.html with context /ctx gives
   // /rid=abc/map.html.
   String path = hreq.getRequestURI().substring(hreq.getContextPath().length());
   if (!path.startsWith(RID_PREFIX)) {
      chain.doFilter(req, res);
      return;
   }
   // The name after the id is only for the browser and is dropped. Without a slash the id runs to
   // the end, so /rid=abc gives "abc".
   int end = path.indexOf('/', RID_PREFIX.length());
   String rid = path.substring(RID_PREFIX.length(), end < 0 ? path.length() : end);
   // A forward keeps the same request and response, so the browser's address stays the /rid= one.
   req.getRequestDispatcher("/servlet/SBReadResourceServlet?rid=" + rid).forward(req, res);
}

private static final String RID_PREFIX = "/rid=";

}
