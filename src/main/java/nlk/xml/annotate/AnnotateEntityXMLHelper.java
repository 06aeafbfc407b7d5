/*
 * Converts an annotation between its object form and an ANNOTATION element: fromXML reads the ID,
 * TEXT, AUTHOR and EMAIL attributes and the ASSOCIATED_ENTITY children into an AnnotateEntity, and
 * toXML writes the same shape back. On read, the text attributes pass through b64decodeIfNeeded,
 * and on write through b64encodeIfNeeded, so the two directions have to stay paired. Associated
 * entity ids lose a leading "ge:" when written, so a saved and reloaded annotation holds the
 * unprefixed ids.
 */
package nlk.xml.annotate;

import java.util.Enumeration;
import java.util.Iterator;

import nlk.annotate.AnnotateEntity;
import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * A helper class for loading and storing annotations (xml format).
 *
 *
 */
public class AnnotateEntityXMLHelper {

    public static AnnotateEntity fromXML (OMElement xml) throws DuplicateElementXcp {
        // Only the local name is compared, ignoring case, so the namespace plays no part and
        // "Annotation" matches too; any other element name ends in the unchecked
        // IllegalArgumentException below.
        if (CXLNamespace.ANNOTATION.getLocalPart().equalsIgnoreCase(xml.getQName().getLocalPart())) {

            AnnotateEntity annotation = null;

            // get the attributes, any of which may be missing
            String id = XMLHelper.getAttributeValue(xml, CXLNamespace.ID);
            String text = XMLHelper.getAttributeValue(xml, CXLNamespace.TEXT);
            String author = XMLHelper.getAttributeValue(xml, CXLNamespace.AUTHOR);
            String email = XMLHelper.getAttributeValue(xml, CXLNamespace.EMAIL);

            // Without an ID attribute the no-argument constructor is used, leaving the id to
            // whatever AnnotateEntity assigns there.
            if (id != null) annotation = new AnnotateEntity(new ObjectId(id));
            else annotation = new AnnotateEntity();

            if (text != null) annotation.setAnnotationText(XMLHelper.b64decodeIfNeeded(text));
            if (author != null) annotation.setAuthorText(XMLHelper.b64decodeIfNeeded(author));
            if (email != null) annotation.setEmailText(XMLHelper.b64decodeIfNeeded(email));

            Iterator children = xml.getChildElements();
            while (children.hasNext()) {
                OMElement child = (OMElement)children.next();
                // Children with any other name are skipped, and an ASSOCIATED_ENTITY child without
                // ENTITY_ID is dropped silently rather than failing the load.
                if (CXLNamespace.ASSOCIATED_ENTITY.getLocalPart().equalsIgnoreCase(child.getQName().getLocalPart())) {
                    String entityId = XMLHelper.getAttributeValue(child, CXLNamespace.ENTITY_ID);
                    if (entityId != null) {
                        // have an entityId, so add it as an associated entity
                        annotation.addAssociatedEntity(new ObjectId(entityId));
                    }
                }
            }

            return annotation;
        }
        else throw new IllegalArgumentException(xml.getQName() + ": Wrong element name. Expected "+CXLNamespace.ANNOTATION);
    }





    public static OMElement toXML (AnnotateEntity annotation) {

        OMFactory factory = OMAbstractFactory.getOMFactory();

        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.ANNOTATION);
        // The ID attribute is written unconditionally, so getId() must be non-null here or
        // toString() throws; fromXML only falls back to a fresh id when this attribute is absent.
        xml.addAttribute(CXLNamespace.ID.getLocalPart(), annotation.getId().toString(), null);

        // Only add the attributes that are set.
        if (annotation.getAnnotationText() != null) xml.addAttribute(CXLNamespace.TEXT.getLocalPart(), XMLHelper.b64encodeIfNeeded(annotation
                        .getAnnotationText()), null);
        if (annotation.getAuthorText() != null) xml.addAttribute(CXLNamespace.AUTHOR.getLocalPart(), XMLHelper.b64encodeIfNeeded(annotation
                        .getAuthorText()), null);
        if (annotation.getEmailText() != null) xml.addAttribute(CXLNamespace.EMAIL.getLocalPart(), XMLHelper.b64encodeIfNeeded(annotation
                        .getEmailText()), null);

        // store the associated Entitys
        java.util.Enumeration associatedEntities;
        associatedEntities = annotation.getAssociatedEntitys();
        String id = null;
        OMElement associatedEntity = null;
        while (associatedEntities.hasMoreElements()) {
            associatedEntity = XMLHelper.createOMElement(factory, CXLNamespace.ASSOCIATED_ENTITY);
            id = ((ObjectId)associatedEntities.nextElement()).toString();
            
            // strip the graphical entity prefix
            if (id.startsWith("ge:")) {
                id = id.substring(3);
            }
            
            associatedEntity.addAttribute(CXLNamespace.ENTITY_ID.getLocalPart(), id, null);
            xml.addChild(associatedEntity);
        }

        return xml;
    }
}
