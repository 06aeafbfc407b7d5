/*
 * Serves one discussion-thread message as an HTML page for both GET and POST. getDT resolves which
 * thread the request targets and caches it in the HTTP session under "dt". It fetches a new thread
 * through the shared LocalDTProxy only when the request gives credentials, nothing is cached, or
 * the project or resource id differs from the cached thread's. processRequest then writes a page
 * titled with the resource name and, when a msgId parameter is present, that message's subject,
 * sender, date and body, each escaped through Utils. Any exception is printed and turned into a
 * 500 response if the response has not been committed yet.
 */
package nlk.dtservice.web;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

import nlk.base.ObjectId;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.client.LocalDTProxy;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.utils.Utils;



public class ReadMessageServlet extends HttpServlet {
	
	/**
	 * Created once in init and used by every request this servlet instance handles.
	 */
	protected LocalDTProxy _proxy;	
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		_proxy = new LocalDTProxy();
	}

	public void destroy() {
	}

	private DiscussionThread getDT(HttpServletRequest request) throws Exception{
		
		// Both ids are optional; a missing parameter leaves the id null, which later blocks
		// fetching a new thread.
		ObjectId projectId = request.getParameter("projectId")!=null ? new ObjectId( request.getParameter("projectId") ) : null;
		ObjectId resourceId = request.getParameter("resourceId")!=null ? new ObjectId( request.getParameter("resourceId") ) : null;
		System.out.println("projectId="+projectId);
		System.out.println("resouceId="+resourceId);
		
		String account = request.getParameter("account");
		String password = request.getParameter("password");   
		 
		HttpSession session = request.getSession();
		DiscussionThread dt = (DiscussionThread)session.getAttribute("dt");        
		// Rebuild whenever credentials are given, so they reach the proxy, or when nothing is
		// cached; otherwise only when both ids are given and either one differs from the cached
		// thread's.
		boolean remake = false;
		if( account!=null && password!=null )
			remake = true;            
		else if( dt==null )
			remake = true;
		else if( projectId!=null && resourceId!=null ){
			if( !projectId.equals(dt.getProjectId()) )
				remake = true;
			else if( !resourceId.equals(dt.getResourceInfo().getResourceId()) )
				remake = true;
		}
		
		// Without both ids no fetch happens, so the method returns the cached thread, or null if
		// the session has none, even when remake was set.
		if (remake && projectId!=null && resourceId!=null) {
			dt = _proxy.getDiscussionThread(projectId, resourceId, account, password);
			session.setAttribute("dt", dt);
		}                       
		return dt;
	}

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {              
	    		
        response.setContentType("text/html");
        try{
                   
            // getDT runs before any output is written, so a failure there leaves the response
            // uncommitted and the catch block can still send a 500.
            DiscussionThread dt = getDT( request );     
        
        	PrintWriter out = response.getWriter();

			out.println("<meta http-equiv=\"Pragma\" content=\"no-cache\"/>");

			out.println("<html>");			
			out.println("<head>");			
			out.println("<title>Discussion Thread - " + (dt != null ? Utils.escapeHTMLSafeString(dt.getResourceInfo().getResourceName()) : "") 
							+ "</title>");
			out.println("<link REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/style/discussionthread.css\">");			
			out.println("</head>");
			out.println("<body>");	
			
            if ( dt != null ) {
				out.print("<table noresize border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"left\">");
				
				out.print("<tr>");                        
				out.print("<td align=\"right\" width=\"22\" height=\"22\"><img width=\"22\" height=\"22\" src=\"/icons/discussion_thread_big.gif\"/></td>");
				out.print("<td height=\"22\" width=\"10\">&nbsp</td>");
				out.print("<td height=\"22\"><span class=\"largebold\">");
				out.print(Utils.escapeHTMLSafeString( dt.getResourceInfo().getResourceName()) );
				out.print("</span></td>");
				out.print("</tr>");		
			                                    
				out.print("<tr>");
				out.print("<td colspan=\"3\">");						
		
				String msgId = request.getParameter("msgId");
				
				// A blank or whitespace-only msgId is handled the same as a missing one.
				if( msgId!=null && !msgId.trim().equals("")){
					DTMessage msg = dt.getMessage(msgId, Boolean.FALSE);
					
					MessageHeader header = msg.getHeader();                                                                                     
					String msgTxt = Utils.escapeHTMLSafeString(msg.getMessage());
					
					// These rows are written inside the outer table's three-column cell opened
					// above, before that cell is closed below.
					out.print("<tr><td align=\"right\"><span class=\"normalbold\">");
					out.print("Subject: ");
					out.print("</span></td><td width=\"10\">&nbsp</td><td><span class=\"normal\">");
					out.print( Utils.escapeHTMLSafeString( header.getSubject() ) ); 
					out.print("</span></td></tr>");					
					
					out.print("<tr><td align=\"right\"><span class=\"normalbold\">");
					out.print("From: ");
					out.print("</span></td><td width=\"10\">&nbsp</td><td><span class=\"normal\">");
					out.print( Utils.escapeHTMLSafeString( header.getSender().toString() ) ); 
					out.print("</span></td></tr>");					
					
					out.print("<tr><td align=\"right\"><span class=\"normalbold\">");
					out.print("Date: ");
					out.print("</span></td><td width=\"10\">&nbsp</td><td><span class=\"normal\">");
					out.print( Utils.escapeHTMLSafeString( header.getReceiveDate().toString() ) );
					out.print("</span></td></tr>");					
					
					out.print("<tr><td height=\"10\" colspan=\"3\">&nbsp</td></tr>");
					
					out.print("<tr><td colspan=\"3\"><span class=\"tiny\">");
					out.print(msgTxt);
					out.print("</span></td></tr>");
				}
				else
					out.println("<span class=\"large\"> You must provide a message Id </span>");
				
				out.print("</td>");
				out.print("</tr>");	
				out.print("</table>");					
			}
			else
				out.println("Please provide a projectId and resourceId for the DT you want to access");

            out.println("</body>");
            out.println("</html>");
        	
        	out.close();     
        }
        catch(Exception xcp){
            xcp.printStackTrace();        
            // Once part of the page has reached the client, the status can no longer change, so
            // the error is sent only while the response is uncommitted; otherwise the client just
            // gets a truncated page.
            if( !response.isCommitted() )
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to display the requested message");
        }                        
    }

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

    public String getServletInfo() {
        return "Discussion Thread Servlet";
    }

}
