/*
 * Converts a UserSoupClaim to and from an Axiom XML element whose attributes hold the published
 * flag, sequence number and optional published-claim id, with one child element per proposition.
 * Both directions hand proposition elements to SoupPropositionXMLHelper, so the two helpers must
 * agree on that child format. toXML writes the published claim's id, while fromXML passes only
 * that id to the rebuilt claim through putTrans.
 */
package nlk.xml.soup;

import java.util.Enumeration;
import java.util.Iterator;

import nlk.base.ObjectId;
import nlk.exception.InvalidParameterXcp;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.UserSoupClaim;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * Helper to save/restore UserSoupClaim to XML.
 */
public class UserSoupClaimXMLHelper {

    /**
     * Creates an object from XML.
     * @param xml
     * @return
     * @throws nlk.exception.InvalidParameterXcp
     */
    public static UserSoupClaim fromXML( OMElement xml )
    throws InvalidParameterXcp {
        // A root element with the wrong name raises IllegalArgumentException, not the declared
        // InvalidParameterXcp.
        if( CXLNamespace.USER_SOUP_CLAIM.equals( xml.getQName() )) {
            UserSoupClaim claim = null;
            boolean isPublished = XMLHelper.getAttributeValue(xml, CXLNamespace.PUBLISHED, false);
            String strPublishedClaimId = XMLHelper.getAttributeValue(xml, CXLNamespace.PUBLISHED_CLAIM_ID);
            // Missing attributes fall back to false and -1, and the published claim id stays null.
            int seqNumber = XMLHelper.getAttributeValue(xml, CXLNamespace.SEQUENCE_NUMBER, -1);
            Iterator children = xml.getChildElements();
            while( children.hasNext() ) {
                OMElement child = (OMElement)children.next();
                // Children with any other name are skipped without error.
                if( CXLNamespace.SOUP_PROPOSITION.equals( child.getQName() )) {
                    SoupProposition prop = SoupPropositionXMLHelper.fromXML(child);
                    // The claim's constructor takes one proposition, so the first one builds it
                    // and later ones are appended in document order.
                    if( claim == null ) {
                        claim = new UserSoupClaim( prop, seqNumber );
                    } else {
                        claim.addProposition( prop );
                    }
                }
            }
            // With no proposition children no claim is ever built, so the method returns null.
            if( claim != null ) {
                claim.setIsClaimPublished( isPublished );
                // set the published claim ID as transitive data on the claim.
                if( strPublishedClaimId != null ) {
                    claim.putTrans( CXLNamespace.PUBLISHED_CLAIM_ID, new ObjectId( strPublishedClaimId ));
                }
            }
            return claim;
        } else {
            throw new IllegalArgumentException( xml.getQName() + ": Wrong element name. Expected " + CXLNamespace.USER_SOUP_CLAIM );
        }
    }
    
    /** returns the XML that can be saved for this object. */
    public static OMElement toXML( UserSoupClaim claim ) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.USER_SOUP_CLAIM );
        // Attributes are added with a null namespace, so only their local names are written.
        xml.addAttribute( CXLNamespace.PUBLISHED.getLocalPart(), Boolean.toString( claim.isClaimPublished() ), null );
        xml.addAttribute( CXLNamespace.SEQUENCE_NUMBER.getLocalPart(), Integer.toString( claim.getSequenceNumber() ), null );
        if( claim.getPublishedClaim() != null ) {
            // save the published claim's id.
            xml.addAttribute( CXLNamespace.PUBLISHED_CLAIM_ID.getLocalPart(), claim.getPublishedClaim().getId().toString(), null );
        }
        // Propositions are written in the order the claim's collection enumerates them, and
        // fromXML reads them back in that order.
        Enumeration props = claim.getPropositions().elements();
        while( props.hasMoreElements() ) {
            SoupProposition prop = (SoupProposition)props.nextElement();
            xml.addChild( SoupPropositionXMLHelper.toXML( prop ));
        }
        return xml;
    }
    
}
