package nlk.cmapEventLog;

import java.util.Vector;

import nlk.annotate.AnnotateEntity;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.util.storableEvents.Action;

/**
 * 
 * Prints an Action to standard output. The format is XML.
 *
 */
public class ActionLogger {
	
	/**
	 * Element values are XML-escaped, so text that contains < or & is written as character
	 * entities.
	 */
	public static void log(Action action){
		StringBuffer sb = new StringBuffer();
		sb.append("<action id=\"");
		sb.append(action.getActionId());
		sb.append("\">\n");
		sb.append("\t");
		appendElement(sb,"name",getActionName(action.getActionId()));
		sb.append("\n");
		sb.append("\t");
		// The user name is also passed through getActionName; a name that matches no action id is
		// returned unchanged.
		appendElement(sb,"user",getActionName(action.getClientUserName()));
		sb.append("\n");
		// The entity list is written only when the action has at least one entity.
		if(action.getVectorOfEntities() != null && action.getVectorOfEntities().size() > 0){
			logEntities(sb,"\t",action.getVectorOfEntities());
		}
		sb.append("\n");
		sb.append("</action>");
		System.out.println(sb.toString());
	}

	private static void appendElement(StringBuffer sb,String elementName,String elementValue){
		sb.append("<");
		sb.append(elementName);
		sb.append(">");
		sb.append(escapeXml(elementValue));
		sb.append("</");
		sb.append(elementName);
		sb.append(">");
	}

	private static String escapeXml(String s){
		if(s == null)
			return null;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if(c == '&') out.append("&amp;");
			else if(c == '<') out.append("&lt;");
			else if(c == '>') out.append("&gt;");
			else if(c == '"') out.append("&quot;");
			else out.append(c);
		}
		return out.toString();
	}

	private static void logEntities(StringBuffer sb,String prefix , Vector entities) {
		sb.append(prefix);
		sb.append("<entity-list>");
		for (int i = 0; i < entities.size(); i++){
			sb.append('\n');
			Object o = entities.get(i);
			// Strings and ObjectIds are written as their toString(). Elements of any other type,
			// apart from GraphicalEntity, are skipped without output.
			if(o instanceof String || o instanceof ObjectId){
				sb.append(prefix);
				sb.append("\t");
				appendElement(sb,"entity",o.toString());
			}else if (o instanceof GraphicalEntity){
				GraphicalEntity ge = (GraphicalEntity)o;
				sb.append(prefix);
				sb.append("\t");
				sb.append("<entity id=\"");
				sb.append(ge.getId());
				sb.append("\">");
				sb.append('\n');
				sb.append(prefix);
				sb.append("\t\t");
				appendElement(sb,"type",o.getClass().getName());
				sb.append('\n');
				sb.append(prefix);
				sb.append("\t\t");
				// The label element is left out when the entity has no reference, but the line
				// break and indent are still written.
				if(ge.getEntityRef() != null){
					if(ge.getEntityRef() instanceof AnnotateEntity){
						AnnotateEntity ae = (AnnotateEntity)ge.getEntityRef();
						// Annotation fields are joined with "|", so a field that itself contains
						// "|" makes the label ambiguous.
						appendElement(sb,"label",ae.getAnnotationText() + "|" + ae.getAuthorText() + "|" + ae.getEmailText() );
					}else{
						appendElement(sb,"label",ge.getEntityRef().toString());
					}
				}
				sb.append('\n');
				sb.append(prefix);
				sb.append("\t");
				sb.append("</entity>");
			}
		}
		sb.append('\n');
		sb.append(prefix);
		sb.append("</entity-list>");
	}
	
	public static String getActionName(String actionId){
		// intern() makes the == comparisons below compare string contents. Removing it would make
		// equal ids fail to match. A null actionId throws here.
		actionId = actionId.intern();
		if(actionId=="401")
			return "Big node expanded state changed";
		if(actionId=="701")
			return "Connection bidirectional value changed"; 
		if(actionId=="702")
			return "Connection reversed direction"; 
		if(actionId=="303")
			return "Control point added"; 
		if(actionId=="301")
			return "Control point location modified"; 
		if(actionId=="302")
			return "Control point removed"; 
		if(actionId=="001")
			return "Entity added"; 
		if(actionId=="002")
			return "Entity deleted"; 
		if(actionId=="602")
			return "Entity deselected"; 
		if(actionId=="605")
			return "Entity drawing"; 
		if(actionId=="603")
			return "Entity dropped"; 
		if(actionId=="201")
			return "Entity layout"; 
		if(actionId=="104")
			return "Entity location modified"; 
		if(actionId=="501")
			return "Entity replaced"; 
		if(actionId=="601")
			return "Entity selected"; 
		if(actionId=="607")
			return "Entity styles added"; 
		if(actionId=="102")
			return "Entity styles modified"; 
		if(actionId=="606")
			return "Entity styles removed"; 
		if(actionId=="101")
			return "Entity text modified"; 
		if(actionId=="604")
			return "Entity vector dropped"; 
		if(actionId=="103")
			return "Entity vector location modified"; 
		if(actionId=="402")
			return "Vector of nodes added to big node"; 
		if(actionId=="403")
			return "Vector of nodes removed from big node"; 	
		// An unknown id is returned as it is, so the log shows the raw code instead of failing.
		return actionId;
	}
	
}

/*Big node expanded state changed 401
Connection bidirectional value changed 701
Connection reversed direction 702
Control point added 303
Control point location modified 301
Control point removed 302
Entity added 001
Entity deleted 002
Entity deselected 602
Entity drawing 605
Entity dropped 603
Entity layout 201
Entity location modified 104 
Entity replaced 501
Entity selected 601
Entity styles added 607
Entity styles modified 102
Entity styles removed 606
Entity text modified 101
Entity vector dropped 604
Entity vector location modified 103
Vector of nodes added to big node 402
Vector of nodes removed from big node 403*/
