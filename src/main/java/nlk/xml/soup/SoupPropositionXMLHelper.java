/*
 * Converts a SoupProposition to and from a SOUP_PROPOSITION element with two children. The first
 * is a proposition element that PropositionXMLHelper builds from, and parses back into, the
 * connection ids. The second is a node list with one node per node id, carrying that node's id and
 * label. fromXML gathers both children and builds the proposition only when both were found.
 */
package nlk.xml.soup;

import java.util.Enumeration;
import java.util.Iterator;

import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.exception.InvalidParameterXcp;
import nlk.soup.common.SoupProposition;
import nlk.xml.base.PropositionXMLHelper;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * Helper to save/restore a SoupProposition to XML.
 */
public class SoupPropositionXMLHelper {

    /**
     * Creates a proposition from the saved XML.
     * @param xml
     * @return
     */
    public static SoupProposition fromXML( OMElement xml )
    throws InvalidParameterXcp {
        if( CXLNamespace.SOUP_PROPOSITION.equals( xml.getQName() )) {
            SoupProposition proposition = null;
            Iterator children = xml.getChildElements();
            // These stay null until the matching child is seen; a repeated child of either kind
            // replaces what the earlier one produced.
            ExtVector conns = null;
            ExtVector nodeIds = null;
            ExtHashtable htLabels = null;
            while( children.hasNext() ) {
                OMElement child = (OMElement)children.next();
                if( CXLNamespace.PROPOSITION.equals( child.getQName() )) {
                    // The result of PropositionXMLHelper is wrapped in a new ExtVector to form the
                    // connection list.
                    conns = new ExtVector( PropositionXMLHelper.fromXML( child ));
                } else if( CXLNamespace.NODE_LIST.equals( child.getQName() )) {
                    nodeIds = new ExtVector();
                    htLabels = new ExtHashtable();
                    Iterator nodes = child.getChildElements();
                    while( nodes.hasNext() ) {
                        OMElement node = (OMElement)nodes.next();
                        if( CXLNamespace.NODE.equals( node.getQName() )) {
                            String nodeId = XMLHelper.getAttributeValue(node, CXLNamespace.ID);
                            String label = XMLHelper.getAttributeValue(node, CXLNamespace.LABEL);
                            // Nodes lacking an id or a label are skipped and appear in neither the
                            // id list nor the label table. The list entry and the table key are
                            // separate ObjectId instances built from the same string.
                            if( nodeId != null && label != null ) {
                                nodeIds.addElement( new ObjectId( nodeId ));
                                htLabels.put( new ObjectId( nodeId ), label );
                            }
                        }
                    }
                }
            }
            // If either child is missing, the method returns null; for example, an element with a
            // node list but no proposition child yields null.
            if( conns != null && nodeIds != null && htLabels != null ) {
                proposition = new SoupProposition( conns, nodeIds, htLabels );
            }
            return proposition;
        } else {
            throw new IllegalArgumentException( xml.getQName() + ": Wrong element name. Expected " + CXLNamespace.SOUP_PROPOSITION );
        }
    }
    
    /** Creates the XML that can be saved for this proposition */
    public static OMElement toXML( SoupProposition proposition ) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.SOUP_PROPOSITION );
        ExtVector conns = proposition.getConnectionIds();
        // With no connection ids, no proposition child is written, so reading such an element back
        // yields null.
        if( conns != null ) {
            OMElement prop = PropositionXMLHelper.toXML( conns.elements() );
            xml.addChild( prop );
        }
        ExtVector nodeIds = proposition.getNodeIds();
        ExtHashtable htLabels = proposition.getNodeLabelsHashtable();
        // The node list is written only when both the id list and the label table exist. Nodes
        // follow id-list order, and each label is looked up in the table by that node's id.
        if( nodeIds != null && htLabels != null ) {
            OMElement nodeXML = factory.createOMElement( CXLNamespace.NODE_LIST, xml );
            Enumeration nIds = nodeIds.elements();
            while( nIds.hasMoreElements() ) {
                ObjectId nodeId = (ObjectId)nIds.nextElement();
                String label = (String)htLabels.get( nodeId );
                OMElement node = factory.createOMElement( CXLNamespace.NODE, nodeXML );
                node.addAttribute( CXLNamespace.ID.getLocalPart(), nodeId.toString(), null );
                node.addAttribute( CXLNamespace.LABEL.getLocalPart(), label, null );
                nodeXML.addChild( node );
            }
            xml.addChild( nodeXML );
        }        
        return xml;
    }

}
