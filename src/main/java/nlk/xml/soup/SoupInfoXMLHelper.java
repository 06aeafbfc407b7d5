/*
 * Converts a SoupInfo to and from a SOUP_INFO element. The element holds the participation and
 * unpublishing flags, a filter name and a claim counter as attributes, with one child per
 * published claim handled by PublishedSoupClaimXMLHelper. On reading, the SoupInfo is constructed
 * first, and then the published claims and the counter are handed over together through
 * setInfoFromXML.
 */
package nlk.xml.soup;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import nlk.exception.InvalidParameterXcp;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupInfo;
import nlk.soup.utils.NoFilter;
import nlk.soup.utils.SoupFilter;
import nlk.soup.utils.TwoOfThreeFilter;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * contains helper methods to save/restore a SoupInfo object
 * to/from XML.
 */
public class SoupInfoXMLHelper {

    /**
     * Creates a SoupInfo object from the XML 
     * @param xml
     * @return
     * @throws nlk.exception.InvalidParameterXcp
     */
    public static SoupInfo fromXML( OMElement xml ) 
    throws InvalidParameterXcp {
        if( CXLNamespace.SOUP_INFO.equals( xml.getQName() )) {
            SoupInfo soup = null;
            // Missing attributes default to false for both flags and to -1 for the claim counter.
            boolean allowAnonParticipation = XMLHelper.getAttributeValue(xml, CXLNamespace.ALLOW_ANONYMOUS_PARTICIPATION,false);
            boolean allowUnpublishClaims = XMLHelper.getAttributeValue(xml, CXLNamespace.ALLOW_UNPUBLISHING, false);
            String strFilter = XMLHelper.getAttributeValue(xml, CXLNamespace.SOUP_FILTER);
            int claimCounter = XMLHelper.getAttributeValue(xml, CXLNamespace.CLAIM_COUNTER, -1);
            SoupFilter filter = null;
            // Only the exact text "two-out-of-three" selects TwoOfThreeFilter; "none", a missing
            // attribute or any other text gives a NoFilter.
            if( "two-out-of-three".equals( strFilter ) ) {
                filter = new TwoOfThreeFilter();
            } else {
                filter = new NoFilter();
            }
            soup = new SoupInfo( filter, allowAnonParticipation, allowUnpublishClaims );
            Vector pubClaims = new Vector();
            Iterator children = xml.getChildElements();
            while( children.hasNext() ) {
                OMElement child = (OMElement)children.next();
                // Other child elements are ignored, and claims keep their document order in the
                // vector.
                if( CXLNamespace.PUBLISHED_SOUP_CLAIM.equals( child.getQName() )) {
                    PublishedSoupClaim pc = PublishedSoupClaimXMLHelper.fromXML( child );
                    pubClaims.add( pc );
                }
            }
            // set the publication information to the soup info.
            soup.setInfoFromXML( pubClaims, claimCounter );
            return soup;
        } else {
            throw new IllegalArgumentException( xml.getQName() + ": Wrong element name. Expected " + CXLNamespace.SOUP_INFO );
        }
    }
    
    /** Returns the XML representation for the SoupInfo. */
    public static OMElement toXML( SoupInfo soup ) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.SOUP_INFO );
        xml.addAttribute( CXLNamespace.ALLOW_ANONYMOUS_PARTICIPATION.getLocalPart(), Boolean.toString( soup.allowAnonymousUserParticipation() ), null );
        xml.addAttribute( CXLNamespace.ALLOW_UNPUBLISHING.getLocalPart(), Boolean.toString( soup.allowUsersToUnpublishClaims() ), null );
        SoupFilter filter = soup.getSoupFilter();
        // A null filter and any filter that is not a TwoOfThreeFilter are both written as "none"
        // and come back as a NoFilter. A subclass of TwoOfThreeFilter is written as
        // "two-out-of-three" and comes back as a plain TwoOfThreeFilter.
        String strFilter = "none";
        if( filter != null ) {
            if( filter instanceof TwoOfThreeFilter ) {
                strFilter = "two-out-of-three";
            }
        }
        xml.addAttribute( CXLNamespace.SOUP_FILTER.getLocalPart(), strFilter, null );
        xml.addAttribute( CXLNamespace.CLAIM_COUNTER.getLocalPart(), Integer.toString( soup.getClaimCounter() ), null);
        // Claims are written in the order the published-claim collection enumerates them, which is
        // the order fromXML later passes to setInfoFromXML.
        Enumeration claims = soup.getPublishedSoupClaims().elements();
        while( claims.hasMoreElements() ) {
            PublishedSoupClaim pc = (PublishedSoupClaim)claims.nextElement();
            xml.addChild( PublishedSoupClaimXMLHelper.toXML( pc ));
        }
        return xml;
    }
    
}
