package nlk.xml.base;

import nlk.base.GraphicalProject;
import nlk.base.GraphicalResourceLink;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * XML serializer/deserializer helper class for nlk.base.ResourceLink.
 */
public class ResourceLinkXMLHelper
{
    /**
     * Create a ResourceLink object from its XML counterpart.
     *
     * @param xml OMElement containing the XML representation of a ResourceLink object
     * @return ResourceLink object equivalent of given xml
     * @throws IllegalArgumentException Wrong xml QName
     */
    public static ResourceLink fromXML( OMElement xml )
        throws InvalidParameterXcp, DuplicateElementXcp
    {
        // Delegates with a null cmap id, so no GraphicalResourceLink is registered for the parsed
        // link.
        return fromXML(xml, null);
    } //fromXML

    /**
     * Create a ResourceLink object from its XML counterpart.
     * If a cmap id is given, a GraphicalResourceLink is also registered
     * with the ResourceLink for that cmap.
     *
     * @param xml OMElement containing the XML representation of a ResourceLink object
     * @param cmapId ObjectId of the cmap the ResourceLink belongs to, or null
     * @return ResourceLink object equivalent of given xml
     * @throws IllegalArgumentException Wrong xml QName
     */
    public static ResourceLink fromXML( OMElement xml, ObjectId cmapId )
        throws InvalidParameterXcp, DuplicateElementXcp
    {
        //--- helper variables
        ResourceLink link = null; // return-variable for the ResourceLink object to be created
        // Stays null unless a cmap id is given.
        GraphicalResourceLink grl = null;

        //--- adequacy check
        if(CXLNamespace.RESOURCE.equals(xml.getQName()) == false)
            throw new IllegalArgumentException(xml.getQName() + ": Wrong element name. Expected " + CXLNamespace.RESOURCE);

        //--- create the ResourceLink object and set it up
        // set up the ResourceLink object using the xml attributes gathered
        String id = XMLHelper.getAttributeValue(xml, CXLNamespace.ID); // may not be present in older xml structures
        // Any of these attributes may be absent; getAttributeValue results are checked for null
        // before use, except label and MIME type.
        String serverId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_SERVER_ID);
        String folderId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_FOLDER_ID);
        String resourceId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_ID);
        String resourceUrl = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_URL);
        String label = XMLHelper.getAttributeValue(xml, CXLNamespace.LABEL);
        String resourceName = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_NAME);
        String resourceMimeType = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_MIMETYPE);
        String description = XMLHelper.getAttributeValue(xml, CXLNamespace.DESCRIPTION ); //optional
        String focusEntityId = XMLHelper.getAttributeValue(xml, CXLNamespace.FOCUS_ENTITY_ID); //optional
        // Built only when server, folder and resource ids are all present; otherwise the link
        // carries no reference.
        ResourceReference ref = null;
        String refString = "";

        // Creating the ResourceLink object
        if (id == null) // may not be present in older xml structures
            link = new ResourceLink();
        else
            link = new ResourceLink(new ObjectId(id));

        // Setting up the ResourceReference object
        if (serverId != null && folderId != null && resourceId != null) {
            // The folder id is written under the key "projectId", matching ResourceReference's
            // getProjectId used by toXML. Example: server "s1", folder "f2", resource "r3" gives
            // "serverId=s1;projectId=f2;resourceId=r3;".
            refString += "serverId=" + serverId + ";";
            refString += "projectId=" + folderId + ";";
            refString += "resourceId=" + resourceId + ";";
        }

        // Write URL attribute to the ResourceLink object only if available.
        if (resourceUrl != null) {
            // The URL is set independently of the reference, so a link may carry a URL, a
            // reference, both or neither.
            link.setURLString(resourceUrl);
        }

        // An empty string means at least one of the three ids was missing, so no reference is
        // attempted.
        if (refString.length() > 0) {
            try {
                ref = new ResourceReference(refString);
            }
            catch (InvalidParameterXcp xcp) {
                // ignored; the link is kept without a resource reference
            }
        }

        // ref is still null here if construction failed or was skipped; the link then keeps
        // whatever reference its constructor gave it.
        if (ref != null)
            link.setResourceReferenceRef( ref );

        // The label attribute becomes the resource name; toXML writes getResourceName back as the
        // label.
        link.setResourceName(label);

        if (resourceName != null)
            link.setCachedResourceName( resourceName );

        if (description != null)
            link.setResourceDescription( description );

        // Always called, even when the MIME type attribute is absent, so a null string reaches the
        // MIMEType constructor.
        link.setCachedResourceMIMEType(new MIMEType(resourceMimeType));

        // Stored under the same "_positionalClue" key that toXML reads to write the focus entity
        // attribute.
        if (focusEntityId != null)
            link.put("_positionalClue", new ObjectId(focusEntityId));

        // cmap ids are normalized to the "ge:" prefixed form; an id already carrying the prefix is
        // left unchanged, so "ge:abc" and "abc" both become "ge:abc".
        if (cmapId != null)
        {
            // register a GraphicalResourceLink for the given cmap with the ResourceLink object
            if (cmapId.toString().startsWith("ge:") == false)
                cmapId = new ObjectId("ge:" + cmapId.toString()); // complete ID for the cmap that this ResourceLink is inserted in

            // Computed but never read after this point.
            ObjectId nntId = new ObjectId("ge:" + link.getId().toString());

            // The graphical link reuses the MIME type just set on the link.
            grl = new GraphicalResourceLink(link, link.getCachedResourceMIMEType());

            link.addGraphicalRepRef( new GraphicalProject(cmapId), grl);
        }

        //--- return the object
        return link;
    } //fromXML

    /**
     * Serialize a ResourceLink object into an OMElement object.
     *
     * @param link ResourceLink to serialize
     * @return serialized ResourceLink
     */
    public static OMElement toXML( ResourceLink link )
            throws IllegalArgumentException
    {
        // Builds a detached element; callers such as DTLinksPartXMLHelper attach it to a parent.
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.RESOURCE);


        //--- add the Id attribute to the xml element
        xml.addAttribute( CXLNamespace.ID.getLocalPart(), link.getId().toString(), null);

        //--- add the ResourceLink's label
        xml.addAttribute( CXLNamespace.LABEL.getLocalPart(), link.getResourceName(), null);

        // add the Resource's cached name
        if(link.getCachedResourceName() != null)
            xml.addAttribute( CXLNamespace.RESOURCE_NAME.getLocalPart(), link.getCachedResourceName(), null);

        // add the ResourceLink's description if existing
        if (link.getResourceDescription() != null)
            xml.addAttribute( CXLNamespace.DESCRIPTION.getLocalPart(), link.getResourceDescription(), null);

        // Each reference part is written only if present, so a partial reference produces a subset
        // of the three id attributes.
        if ( link.getResourceReferenceRef() != null ) {
            if ( link.getResourceReferenceRef().getResourceId() != null ) {
                xml.addAttribute( CXLNamespace.RESOURCE_ID.getLocalPart(), link.getResourceReferenceRef().getResourceId().toString(), null );
            }
            if ( link.getResourceReferenceRef().getProjectId() != null ) {
                xml.addAttribute( CXLNamespace.RESOURCE_FOLDER_ID.getLocalPart(), link.getResourceReferenceRef().getProjectId().toString(), null );
            }
            if ( link.getResourceReferenceRef().getServerId() != null ) {
                xml.addAttribute(CXLNamespace.RESOURCE_SERVER_ID.getLocalPart(), link.getResourceReferenceRef().getServerId().toString(), null );
            }
        }

        // The URL is written independently of the reference ids, mirroring fromXML.
        if ( link.getURLString() != null )
            xml.addAttribute( CXLNamespace.RESOURCE_URL.getLocalPart(), link.getURLString(), null );

        // Add positional clue if existing
        if (link.get("_positionalClue") != null)
            xml.addAttribute(CXLNamespace.FOCUS_ENTITY_ID.getLocalPart(), link.get("_positionalClue").toString(), null);

        // Add mime type
        xml.addAttribute(CXLNamespace.RESOURCE_MIMETYPE.getLocalPart(), link.getCachedResourceMIMEType().toString(), null);

        // Label and MIME type are always written; the remaining attributes only when non-null.
        return xml;
    } //toXML
}
