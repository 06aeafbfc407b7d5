/*
 * Converts a proposition between its list of connection ids and an Axiom XML element in the CXL
 * namespace. Reading checks the root element name and collects one ObjectId for each
 * prop-connection child. Writing takes a Proposition's connections, extracts their ids, and passes
 * them to the enumeration-based writer, which builds one child per id with the id as an attribute.
 */
package nlk.xml.base;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.Connection;
import nlk.base.ObjectId;
import nlk.base.Proposition;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class PropositionXMLHelper {

    public static Vector fromXML(OMElement xml) {
        // Any other root name throws IllegalArgumentException instead of returning an empty list;
        // child elements with other names are skipped.
        if (CXLNamespace.PROPOSITION.equals(xml.getQName())) {
            Vector connIds = new Vector();
            for (Iterator propConnIt = xml.getChildElements(); propConnIt.hasNext();) {
            	OMElement propConn = (OMElement) propConnIt.next();
                if(CXLNamespace.PROP_CONN.equals(propConn.getQName())) {
                	String connId = XMLHelper.getAttributeValue(propConn, CXLNamespace.CONN_ID);
                	connIds.add(new ObjectId(connId));
                }
            }
            return connIds;
        } else {
            throw new IllegalArgumentException(String.valueOf(xml.getQName()) + ": Wrong element name. Expected " + CXLNamespace.PROPOSITION);
        }
    }
    
    public static OMElement toXML(Proposition proposition)
    {
        Vector connIds = new Vector();
        for ( Enumeration conns = proposition.getConnectionRefs(); conns.hasMoreElements(); )
        {
            Connection conn = (Connection) conns.nextElement();
            ObjectId connId = conn.getId();
            
            connIds.add(connId);
        }
        
        // The ids are collected into a Vector first, so one writer serves both this caller and
        // callers that already hold an enumeration of ObjectIds.
        return toXML(connIds.elements());
    }

    public static OMElement toXML(Enumeration connIds)
    {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.PROPOSITION);
        
        while (connIds.hasMoreElements())
        {
            // Each element must be an ObjectId, or the cast throws ClassCastException.
            ObjectId connId = (ObjectId) connIds.nextElement();
            OMElement propConn = factory.createOMElement(CXLNamespace.PROP_CONN, xml);
            propConn.addAttribute(CXLNamespace.CONN_ID.getLocalPart(), connId.toString(), propConn.getNamespace());
            xml.addChild(propConn);
        }
        return xml;
    }
}
