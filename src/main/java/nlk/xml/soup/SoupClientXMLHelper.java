/*
 * Converts a SoupClient to and from a SOUP_PART element. The element's attributes hold the
 * client's resource ids, user identity, password, counters, and connection and dialog flags; its
 * children hold the soup info and the user's claim list. toXML hands the soup info to
 * SoupInfoXMLHelper and each user claim to UserSoupClaimXMLHelper, and fromXML uses the matching
 * fromXML methods of those helpers. Reading needs the soup info's published claims before each
 * user claim's stored published-claim id can be resolved to a PublishedSoupClaim object, so that
 * resolution runs only after all children have been read.
 */
package nlk.xml.soup;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.InvalidParameterXcp;
import nlk.soup.client.SoupClient;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupUser;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.common.UserSoupClaim;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * Name: SoupClientXMLHelper<br>
 * Description: Utility class to save and restore the important parts of a
 * SoupClient to XML. SoupClient is a part of CmapParts so it does not
 * present an interface of its own that the clients can use to save themselves
 * to an OMElement. Instead, they will use this helper class.
 *
 * SoupClient XML is of the form:-
 * <pre>{@code
 * <SoupPart cmapResId="" resourceServerId="" userId="" userName="" currentUserId="" password="" resourceFolderId="" resourceId=""
 * proposition-counter="" modification-history-index="" connected="" disconnected="" >
 * 	SOUP INFO XML
 * 	<UserSoupClaims>
 * 		<UserSoupClaim> (for all the published claims user has made).
 * 		</UserSoupClaim>
 * 	</UserSoupClaims>
 * </SoupPart>
 * }</pre>
 */
public class SoupClientXMLHelper {
    
    /**
     * Parses from an XML.
     * @param xml
     * @return
     * @throws nlk.exception.InvalidParameterXcp
     */
    public static SoupClient fromXML( OMElement xml )
    throws InvalidParameterXcp {
        // Any other element name is rejected with an unchecked IllegalArgumentException, not with
        // the declared InvalidParameterXcp.
        if( CXLNamespace.SOUP_PART.equals( xml.getQName() )) {
            SoupClient client = null;
            String cmapResourceId = XMLHelper.getAttributeValue(xml, CXLNamespace.CMAP_RESOURCE_ID);
            String resourceServerId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_SERVER_ID);
            String resourceFolderId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_FOLDER_ID);
            String resourceId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_ID);
            // The three location ids are read as strings and each is wrapped in an ObjectId; toXML
            // writes the same three attribute names from the SoupLocationInfo.
            SoupLocationInfo location = new SoupLocationInfo( new ObjectId( resourceServerId ),new ObjectId(resourceFolderId),new ObjectId(resourceId));
            String userId = XMLHelper.getAttributeValue(xml, CXLNamespace.USER_ID);
            String userName = XMLHelper.getAttributeValue(xml, CXLNamespace.USER_NAME);
            String currentUserId = XMLHelper.getAttributeValue(xml, CXLNamespace.CURRENT_USER_ID);
            boolean anonymousParticipation = XMLHelper.getAttributeValue(xml, CXLNamespace.ANONYMOUS_PARTICIPATION, false);
            SoupUserPublicInfo publicInfo = new SoupUserPublicInfo( userId, userName, currentUserId );
            publicInfo.setAnonymousParticipationMode( anonymousParticipation );
            String password = XMLHelper.getAttributeValue(xml, CXLNamespace.PASSWORD); 
            SoupUser user = new SoupUser( publicInfo, password );
            // When an attribute is absent, these reads fall back to their defaults: both counters
            // to -1, connected to true, user-disconnected to false and both confirmation flags to
            // true, so a bare element yields a connected client that shows both dialogs.
            int propCounter = XMLHelper.getAttributeValue(xml, CXLNamespace.PROPOSITION_COUNTER, -1);
            int modHistInd = XMLHelper.getAttributeValue(xml, CXLNamespace.MODIFICATION_HISTORY_INDEX, -1);
            boolean connected = XMLHelper.getAttributeValue(xml, CXLNamespace.CONNECTED, true);
            boolean disconnected = XMLHelper.getAttributeValue(xml, CXLNamespace.USER_DISCONNECTED, false);
            boolean showPublishConfDialog = XMLHelper.getAttributeValue(xml, CXLNamespace.SHOW_PUBLISH_CONFIRMATION, true);
            boolean showUnpublishConfDialog = XMLHelper.getAttributeValue(xml, CXLNamespace.SHOW_UNPUBLISH_CONFIRMATION, true);
            // Both stay null when the matching child is missing; a second claim-list child
            // replaces the vector built from the first.
            Vector claims = null;
            SoupInfo soup = null;
            // find children
            Iterator children = xml.getChildElements();
            // Children with other names are skipped; because claim resolution runs after this
            // loop, the soup info and the claim list may appear in either order.
            while( children.hasNext() ) {
                OMElement child = (OMElement)children.next();
                if( CXLNamespace.SOUP_INFO.equals( child.getQName() )) {
                	soup = SoupInfoXMLHelper.fromXML( child );
                } else if( CXLNamespace.USER_SOUP_CLAIM_LIST.equals( child.getQName() )) {
                    // user claim list.
                    Iterator p = child.getChildElements();
                    claims = new Vector();
                    while( p.hasNext() ) {
                        OMElement cl = (OMElement)p.next();
                        if( CXLNamespace.USER_SOUP_CLAIM.equals( cl.getQName() )) {
                            claims.add( UserSoupClaimXMLHelper.fromXML( cl ));
                        }
                    }
                }
            }
            client = new SoupClient( new ObjectId( cmapResourceId ), location, soup, user, null, modHistInd );
            client.setPropositionCounter(propCounter);
            client.setShowPublishConfirmationDialog(showPublishConfDialog);
            client.setShowUnpublishConfirmationDialog(showUnpublishConfDialog);
            client.setConnectedToSoup(connected);
            client.setUserDisconnectedFromSoup(disconnected);
            // An absent or empty claim list skips setUserSoupClaims entirely, leaving whatever
            // claim table the constructor set up.
            if(( claims != null ) && ( claims.size() > 0 )) {
                ExtHashtable userClaims = new ExtHashtable();
                for( int i=0; i < claims.size(); i++ ) {
                    UserSoupClaim claim = (UserSoupClaim)claims.get( i );
                    // resolve the published claim id stored as transitive information.
                    ObjectId pubClaimId = (ObjectId)claim.getTrans( CXLNamespace.PUBLISHED_CLAIM_ID );
                    if( pubClaimId != null ) {
                        // find the published claim with this id.
                        claim.removeTrans(CXLNamespace.PUBLISHED_CLAIM_ID);
                        // Linear scan over the soup's published claims; the first one whose id
                        // equals the stored id is linked and the scan stops, so n user claims
                        // against m published claims cost up to n×m comparisons.
                        Enumeration pcEnm = soup.getPublishedSoupClaims().elements();
                        while( pcEnm.hasMoreElements() ) {
                            PublishedSoupClaim pc = (PublishedSoupClaim)pcEnm.nextElement();
                            if( pubClaimId.equals( pc.getId() )) {
                                claim.setPublishedClaim( pc );
                                break;
                            }
                        }
                    }
                    // The table is keyed by the canonical form of each claim's proposition, so
                    // claims whose propositions share a canonical form map to the same key.
                    userClaims.put( claim.getProposition().toCanonicalForm(), claim );
                }
                client.setUserSoupClaims( userClaims );
            }
            return client;
        } else {
            throw new IllegalArgumentException( xml.getQName() + ": Wrong element name. Expected " + CXLNamespace.SOUP_PART );
        }
    }

    /**
     * Gets the XML representation.
     * @param part
     * @return
     */
    public static OMElement toXML( SoupClient part ) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        // Attributes are added with a null namespace, using only the local part of each
        // CXLNamespace name.
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.SOUP_PART );
        xml.addAttribute( CXLNamespace.CMAP_RESOURCE_ID.getLocalPart(), part.getCmapResId().toString(), null );
        SoupLocationInfo sli = part.getSoupLocationInfo();
        xml.addAttribute( CXLNamespace.RESOURCE_SERVER_ID.getLocalPart(), sli.getServerId().toString(), null );
        xml.addAttribute( CXLNamespace.RESOURCE_FOLDER_ID.getLocalPart(),sli.getFolderId().toString(), null);
        xml.addAttribute(CXLNamespace.RESOURCE_ID.getLocalPart(), sli.getSoupResId().toString(), null);
        SoupUser user = part.getSoupUser();
        SoupUserPublicInfo publicInfo = user.getPublicInfo();
        xml.addAttribute( CXLNamespace.USER_ID.getLocalPart(), publicInfo.getUserid(), null );
        xml.addAttribute( CXLNamespace.USER_NAME.getLocalPart(), publicInfo.getUsername(), null );
        xml.addAttribute( CXLNamespace.CURRENT_USER_ID.getLocalPart(), publicInfo.getCurrentUserid(), null );
        // Booleans and ints are written as their Boolean.toString and Integer.toString text, for
        // example "true" or "-1".
        xml.addAttribute( CXLNamespace.ANONYMOUS_PARTICIPATION.getLocalPart(), Boolean.toString( publicInfo.isAnonymousParticipationMode() ), null );
        xml.addAttribute( CXLNamespace.PASSWORD.getLocalPart(), user.getPassword(), null );
        xml.addAttribute( CXLNamespace.PROPOSITION_COUNTER.getLocalPart(), Integer.toString( part.getPropositionCounter() ), null );
        xml.addAttribute( CXLNamespace.MODIFICATION_HISTORY_INDEX.getLocalPart(), Integer.toString( part.getSoupModificationHistoryIndex() ), null );
        xml.addAttribute( CXLNamespace.CONNECTED.getLocalPart(), Boolean.toString( part.isConnectedToSoup() ), null );
        xml.addAttribute( CXLNamespace.USER_DISCONNECTED.getLocalPart(), Boolean.toString( part.didUserDisconnectFromSoup() ), null );
        xml.addAttribute( CXLNamespace.SHOW_PUBLISH_CONFIRMATION.getLocalPart(), Boolean.toString( part.showPublishConfirmationDialog() ), null );
        xml.addAttribute( CXLNamespace.SHOW_UNPUBLISH_CONFIRMATION.getLocalPart(), Boolean.toString( part.showUnpublishConfirmationDialog() ), null );
        //
        // now add infoXML
        //
        xml.addChild( SoupInfoXMLHelper.toXML( part.getSoupInfo()));
        // now add soup claims.
        OMElement usclxml = XMLHelper.createOMElement(factory, CXLNamespace.USER_SOUP_CLAIM_LIST );
        // Only the table's values are written, in enumeration order; the keys are not stored
        // because fromXML rebuilds them from each claim's proposition.
        Enumeration uscEnum = part.getUserSoupClaims().elements();
        while( uscEnum.hasMoreElements() ) {
            UserSoupClaim claim = (UserSoupClaim)uscEnum.nextElement();
            usclxml.addChild( UserSoupClaimXMLHelper.toXML( claim ));
        }
        // add the claim list.
        xml.addChild( usclxml );
        return xml;
    }
    
}
