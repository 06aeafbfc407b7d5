/*
 * Builds a reply tree from a flat array of message headers and writes it as nested HTML tables.
 * listMessages indexes each header by message id in a map and links each reply under its parent's
 * node. Replies whose parent has not been seen yet are held back for a second pass. Anything still
 * unmatched after that pass, plus every header without a reply id, becomes a top-level row.
 * printList then recurses through the tree, writing one row per message with a link that passes
 * the escaped message id to a page-side showMessage function, and a nested table for its replies.
 */
package nlk.dtservice.web;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.utils.Utils;


public class MessageList {

	public MessageList() { 
	}

	public void listMessages(PrintWriter writer, MessageHeader[] headers) {
  
		HashMap messageThreads = new HashMap();
		Vector users = new Vector();
		MessageHeader message = null;
	    int count = 0;

	    // Capacity guess for the orphan list: a tenth of the input, but at least 10 unless there
	    // are fewer headers; e.g. 250 headers give 25, 40 give 10, and 5 give 5.
	    int expectedOrphans = (int)Math.round(headers.length * 0.10);
	    if( expectedOrphans < 10 )
	    	expectedOrphans = headers.length < 10 ? headers.length : 10;
	    	        
	    Vector orphans = new Vector( expectedOrphans );
	    String msgId = null;
	    String replyId = null;
	    for (count = 0; count < headers.length; ++count) {
	        message = headers[count];
	        
	        if (message == null)
	            continue;
	        
	        msgId = message.getMsgId();
	
	        // Headers without an id are dropped, and when two share an id only the first is kept,
	        // so each id maps to a single node.
	        if (msgId == null || messageThreads.get(msgId) != null)
	            continue;
	
	        TreeNode treeNode = new TreeNode();
	        treeNode.node = message;
	        messageThreads.put(msgId, treeNode);
	        TreeNode reply = null;
	            
	        if ((replyId = message.getReplyId()) == null) 
	            users.add(treeNode);             
	        else if ((reply = (TreeNode)messageThreads.get(replyId)) == null)
	        	orphans.add(treeNode);
	        else {
	            if (reply.children == null)
	            	reply.children = new Vector();
	            
	            reply.children.add(treeNode);
	        }
	    }
	    
	    // second pass: attach replies that came before their parent, or put them at the top level
	    for ( count = 0; count < orphans.size(); ++count ){
	    	TreeNode orphan = (TreeNode)orphans.elementAt(count);
	    
	    	if( orphan==null || orphan.node==null )
	    		continue;
	    	
	    	replyId = orphan.node.getReplyId();
	    	
	    	TreeNode reply = null;
	    	
			// The map now holds every kept header, so an orphan stays at the top level only when
			// no header carries its reply id; replies attached here come after the children linked
			// in the first pass.
			if( replyId == null || (reply = (TreeNode)messageThreads.get(replyId)) == null)
				users.add(orphan);
		    else{
		    	if (reply.children == null)
		    		reply.children = new Vector();
	            
		    	reply.children.add(orphan);
			 }
	    }
	    
	messageThreads = null;

	writer.print(
	"<table noresize border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"left\">");
	printList(writer, users);
	writer.print("</table>");
}

/**
 * Writes each node as a three-cell row (icon, spacer, then a link with subject, sender and date).
 * If the node has replies, it adds a row whose last cell holds a nested table filled by a
 * recursive call, so each reply level is indented by one more icon and spacer column.
 */
private void printList(PrintWriter writer, Vector users) {
    int numberMsgs = users.size();
    TreeNode msgNode;
    Enumeration e = users.elements();
    while( e.hasMoreElements() ){
    	msgNode = (TreeNode)e.nextElement();
      	writer.print("<tr>");
        
        writer.print("<td width=\"18\" height=\"18\">"+
        	"<img width=\"18\" height=\"18\" src=\"/icons/discussion_thread.gif\"/>"+
        	"</td>");
        
        writer.print("<td height=\"18\" width=\"10\">&nbsp</td>");
        
        writer.print("<td height=\"18\">");        
        // jsStringLiteral keeps the id from closing the quoted JavaScript argument or the href
        // attribute around it.
        writer.print(
            "<a href=\"javascript:showMessage('" + jsStringLiteral(msgNode.node.getMsgId()) +
            "');\"><span class=\"normalbold\">");
        writer.print(
        	Utils.escapeHTMLSafeString(msgNode.node.getSubject()));
        writer.print("</span></a>");
        writer.print(". <span class=\"normal\">");
        writer.print(
        	Utils.escapeHTMLSafeString(msgNode.node.getSender().toString()));
        writer.print(". ");
        writer.print(
        	Utils.escapeHTMLSafeString(msgNode.node.getReceiveDate().toString()));
        writer.print(".</span>");
        writer.print("</td>");
        
        writer.print("</tr>");
        
        if( msgNode.children!=null ){
        	writer.print("<tr>");
        	writer.print("<td width=\"18\" height=\"18\">&nbsp</td>");
        	writer.print("<td height=\"18\" width=\"10\">&nbsp</td>");
        	writer.print("<td height=\"18\">");
	        writer.print("<table noresize border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"left\">");
	        printList(writer, msgNode.children);
	        writer.print("</table>");
	        writer.print("</td>");        	
        	writer.print("</tr>");        	
        }
    }
    return;
}

private static String jsStringLiteral(String value) {
    if (value == null)
        return "";
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); ++i) {
        char c = value.charAt(i);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
            sb.append(c);
        else {
            String hex = Integer.toHexString(c);
            sb.append("\\u");
            for (int p = hex.length(); p < 4; ++p)
                sb.append('0');
            sb.append(hex);
        }
    }
    return sb.toString();
}

/**
 * Pairs a header with its replies in the order they were attached; children stays null for a
 * message with no replies, which printList checks before recursing.
 */
private class TreeNode {
    public MessageHeader node;
    public java.util.Vector children;
}

}
