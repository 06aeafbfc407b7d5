/*
 * Answers HTTP search requests by passing the "query" request parameter to the index server
 * service and rendering the matches as an HTML list. doGet builds one string in a fixed order:
 * headWithTitle opens the page and the list, addResult adds one item per result, and finish closes
 * the list and page. The string is then written out as bytes with a matching Content-Length. POST
 * requests are handled the same way through doGet.
 */
package nlk.resio;

import edu.cyverix.exception.GenericXcp;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.dtservice.utils.Utils;
import nlk.indexer.ResourceSearchResult;

public class QueryServlet
   extends HttpServlet
{

/**
 * Initialize servlet.
 * @param config, servlet configuration
 * @exception ServletException, servlet exception
 */

public synchronized void
init(ServletConfig config)
throws ServletException
{
	// A failure in super.init is only logged and not rethrown, so the servlet stays in service.
	try {
		System.out.println("QueryServlet initializing.");
		super.init(config);
	}
	catch (Exception e) {
		System.out.println("init failed");
	}
}

public String
headWithTitle(String title)
{
	return(DOCTYPE + "\n" + "<HTML>\n" +
		"<HEAD><TITLE>" + title + "</TITLE></HEAD>\n" +
		"<BODY>\n<H1 ALIGN=CENTER>" + title + "</H1>\n<UL>\n");
}

public String
finish()
{
	return("</UL>\n</BODY></HTML>");
}

public String
addResult(int num, ResourceSearchResult rsr)
{
	// Only the resource id and its indexed "url" value are HTML-escaped before being placed in the
	// item.
	return("  <LI>" + num + ": " + Utils.escapeHTMLSafeString(rsr.getRid()) + " " +
		Utils.escapeHTMLSafeString(rsr.getIndexedData("url")) + "\n");
}

protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
{
	String	query = null;

  try {
	boolean returnFileSize = false;

	// Parameter names are matched ignoring case, and only the first value of each is read. If
	// several names match, the last one enumerated wins.
	Enumeration params = req.getParameterNames();
	while(params.hasMoreElements()) {
		String	paramName = (String)params.nextElement();
		String paramValue = req.getParameterValues(paramName)[0];
		if (paramName.equalsIgnoreCase("query")) {
			query = paramValue;
		}
	}
	System.out.println("In QueryServlet@@@: Query is " + query);
	String response = headWithTitle("Query Results");
	if(query != null) {
		Hashtable ht = new Hashtable();
		ht.put("function.name", "query");
		ht.put("query", query);
		Vector results = null;
		try {
			// The query goes to this server's own id, and the reply is cast to a Vector. A
			// GenericXcp leaves results null, which is reported the same way as zero results.
			results = (Vector)RequestHandler.sendServerRequest(PrivServer.getPrivServer().getServerId(), "IndexServerService", ht);
		} catch(GenericXcp genericXcp){genericXcp.printStackTrace();}
		// Numbering starts at zero, so the first item reads "0: ".
		int resNum = 0;
		if(results != null && results.size() != 0) {
			System.out.println("There were " + results.size() + " results found.");
			Enumeration e = results.elements();
			while(e.hasMoreElements()) {
				ResourceSearchResult rsr = (ResourceSearchResult) e.nextElement();
				response += addResult(resNum, rsr);
				resNum++;
			}
		}
		else
			System.out.println("Zero results for " + query);
	}
	else
		response += "  <LI> empty query string\n";
	response += finish();
	byte[] responseBytes = response.getBytes();
	// The length comes from the encoded byte array rather than the string, so it matches exactly
	// what is written.
	res.setContentLength(responseBytes.length);
	res.setContentType("text/html");
	OutputStream os = res.getOutputStream();
	os.write(responseBytes);
	os.flush();
	os.close();
  }
  catch (IOException e) {e.printStackTrace();}

}

protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,IOException
{
	System.out.println("Calling ReadFileServlet doPost()");
	doGet(req, res);
}

public static final String DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">";

}
