/*
 * Converts between a DTLinksPart and its XML form, where the part element holds one DT_LINK child
 * per node id and each of those holds RESOURCE children. Parsing hands each RESOURCE element to
 * ResourceLinkXMLHelper.fromXML and collects the results per node id. Writing walks the part's
 * keys in enumeration order and uses ResourceLinkXMLHelper.toXML for each link, so the two
 * directions share one resource format. setResourceLinkURLs is a separate pass over an
 * already-built part that rewrites link URLs from their resource references.
 */
package nlk.xml.dt;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.dtclient.DTLinksPart;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.util.URLFormatter;
import nlk.xml.base.ResourceLinkXMLHelper;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class DTLinksPartXMLHelper
{
    public static DTLinksPart fromXML( OMElement xml )
            throws IllegalArgumentException, InvalidParameterXcp, DuplicateElementXcp
    {
        // With a null cmap id, no GraphicalResourceLink is registered with any of the parsed
        // links.
        return fromXML( xml, null );
    }

    /**
     * Create a DTLinksPart from its XML counterpart.
     *
     * @param xml OMElement
     * @param cmapId ObjectId of the cmap the resource links belong to, or null
     * @return DTLinksPart
     *
     * @throws IllegalArgumentException Wrong xml QName
     * @throws InvalidParameterXcp
     * @throws DuplicateElementXcp
     */
    public static DTLinksPart fromXML( OMElement xml, ObjectId cmapId )
            throws IllegalArgumentException, InvalidParameterXcp, DuplicateElementXcp
    {
        // Only the part element's own name is checked here; its children are filtered one by one
        // below.
        if(CXLNamespace.DT_PART.equals(xml.getQName()) == false)
            throw new IllegalArgumentException(xml.getQName()
                + ": Wrong element name. Expected " + CXLNamespace.DT_PART);

        DTLinksPart dtPart = new DTLinksPart();

        // Children that are not DT_LINK elements are skipped without error.
        for (Iterator dtLinks = xml.getChildElements(); dtLinks.hasNext(); ) {
            OMElement dtLink = (OMElement) dtLinks.next();
            if (CXLNamespace.DT_LINK.equals(dtLink.getQName())) {
                // If the node id attribute is absent this is null and is still passed to addDTRef.
                String nodeId = XMLHelper.getAttributeValue(dtLink, CXLNamespace.NODE_ID);
                Vector dtRefs = new Vector();
                // Any exception from parsing one resource propagates and aborts the whole part, so
                // no partial DTLinksPart is returned.
                for (Iterator resources = dtLink.getChildElements(); resources.hasNext(); ) {
                    OMElement resource = (OMElement) resources.next();
                    if (CXLNamespace.RESOURCE.equals(resource.getQName())) {
                        ResourceLink rl = ResourceLinkXMLHelper.fromXML(resource, cmapId);
                        dtRefs.add(rl);
                    }
                }
                // A DT_LINK with no RESOURCE children still registers its node id with an empty
                // vector.
                dtPart.addDTRef(nodeId, dtRefs);
            }
        }

        return dtPart;
    }

    /**
     * For each ResourceLink where a valid ResourceReference can be extracted,
     * this method updates the URL of that ResourceLink.
     *
     * @param part DTLinksPart
     *
     * @throws ItemNotFoundXcp
     */
    public static void setResourceLinkURLs( DTLinksPart part )
    throws ItemNotFoundXcp {
        Enumeration nodeIds = part.getDTKeys();

        while (nodeIds.hasMoreElements()) {
            String nId = (String) nodeIds.nextElement();
            Vector refs = part.getDTRefs(nId);
            for ( int i = 0; i < refs.size(); i ++ ) {
                ResourceLink rlink = (ResourceLink) refs.get(i);
                ObjectId refServerId = null;
                ObjectId refResourceId = null;
                String resourceFilename = null;
                // A URL is built only when the reference has both a server id and a resource id,
                // and the filename lookup runs only in that case.
                if ( rlink.getResourceReferenceRef() != null ) {
                    if ( rlink.getResourceReferenceRef().getResourceId() != null ) {
                        refResourceId = rlink.getResourceReferenceRef().getResourceId();
                    }
                    if ( rlink.getResourceReferenceRef().getServerId() != null ) {
                        refServerId = rlink.getResourceReferenceRef().getServerId();
                    }
                    if ( ( refServerId != null ) && ( refResourceId != null ) ) {
                        resourceFilename = URLFormatter.getResourceFilenameFromResourceLink( rlink );
                    }
                }
                if ( ( refServerId != null ) && ( refResourceId != null ) && ( resourceFilename != null ) ) {
                    String url = URLFormatter.generateURLIfKnown( refServerId, refResourceId, resourceFilename );
                    // When no URL can be generated, the link keeps whatever URL it already had.
                    if ( url != null ) {
                        rlink.setURLString( url );
                    }
                }
            }
        }
    }

    /**
     * Convert to XML.
     *
     * @param part DTLinksPart
     * @return OMElement
     */
    public static OMElement toXML( DTLinksPart part ) throws ItemNotFoundXcp
    {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.DT_PART);

        // Links are written in the order returned by getDTKeys, and within a node in vector order,
        // which is the order fromXML rebuilds.
        Enumeration nodeIds = part.getDTKeys();
        while (nodeIds.hasMoreElements()) {
            String nId = (String) nodeIds.nextElement();
            Vector refs = part.getDTRefs(nId);

            OMElement dtLink = factory.createOMElement(CXLNamespace.DT_LINK, xml);
            // The node id attribute is written without a namespace, matching how fromXML reads it
            // back.
            dtLink.addAttribute(CXLNamespace.NODE_ID.getLocalPart(), nId, null);
            for (int i=0; i<refs.size(); i++) {
                ResourceLink rlink = (ResourceLink) refs.get(i);
                // Each link becomes a RESOURCE element carrying its id, label, reference ids, URL
                // and MIME type.
                OMElement resource = ResourceLinkXMLHelper.toXML(rlink);
                dtLink.addChild(resource);
            }

            xml.addChild(dtLink);
        }

        return xml;
    }

}
