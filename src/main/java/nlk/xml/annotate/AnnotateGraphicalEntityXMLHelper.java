/*
 * Maps an AnnotateGraphicalEntity, meaning the position and size of an annotation note, to and
 * from an ANNOTATION_APPEARANCE element with ID, X, Y, WIDTH and HEIGHT attributes. The ID written
 * is the id of the referenced annotation entity, not that of the graphical entity itself, and this
 * is what lets AnnotationsXMLHelper pair each appearance with its annotation on load.
 */
package nlk.xml.annotate;

import nlk.annotate.AnnotateGraphicalEntity;
import nlk.base.ObjectId;
import nlk.exception.InvalidParameterXcp;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * A helper class for loading and storing AnnotateGraphicalEntitys (xml format).
 *
 *
 */
public class AnnotateGraphicalEntityXMLHelper {

    public static AnnotateGraphicalEntity fromXML (OMElement xml) throws InvalidParameterXcp {
        // Matching uses the local name only and ignores case; a mismatch raises the unchecked
        // IllegalArgumentException below.
        if (CXLNamespace.ANNOTATION_APPEARANCE.getLocalPart().equalsIgnoreCase(xml.getQName().getLocalPart())) {

            AnnotateGraphicalEntity graphicalAnnotation = null;

            // get the mandatory fields
            String id = XMLHelper.getAttributeValue(xml, CXLNamespace.ID);

            // get the position and size, with defaults
            int x = XMLHelper.getAttributeValue(xml, CXLNamespace.X, 10);
            int y = XMLHelper.getAttributeValue(xml, CXLNamespace.Y, 10);
            int width = XMLHelper.getAttributeValue(xml, CXLNamespace.WIDTH, 100);
            int height = XMLHelper.getAttributeValue(xml, CXLNamespace.HEIGHT, 100);

            // An element carrying only an ID therefore loads as a 100 by 100 note at (10, 10);
            // AnnotationsXMLHelper later replaces this id with a "ge:" prefixed one.
            graphicalAnnotation = new AnnotateGraphicalEntity(new ObjectId(id));

            graphicalAnnotation.setX(x);
            graphicalAnnotation.setY(y);

            graphicalAnnotation.setNoteWidth(width);
            graphicalAnnotation.setNoteHeight(height);

            return graphicalAnnotation;
        }
        else throw new IllegalArgumentException(xml.getQName()
                        + ": Wrong element name. Expected "
                        + CXLNamespace.ANNOTATION_APPEARANCE);
    }

    public static OMElement toXML (AnnotateGraphicalEntity graphicalAnnotation) {

        OMFactory factory = OMAbstractFactory.getOMFactory();

        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.ANNOTATION_APPEARANCE);
        // getEntityRef() must be set before this call because its id is the one written; every
        // other attribute is always written, so a reload never falls back to the defaults.
        xml.addAttribute(CXLNamespace.ID.getLocalPart(), graphicalAnnotation
                        .getEntityRef().getId().toString(), null);
        xml.addAttribute(CXLNamespace.X.getLocalPart(), Integer.toString(graphicalAnnotation.getX()), null);
        xml.addAttribute(CXLNamespace.Y.getLocalPart(), Integer.toString(graphicalAnnotation.getY()), null);
        xml.addAttribute(CXLNamespace.WIDTH.getLocalPart(), Integer.toString(graphicalAnnotation
                        .getNoteWidth()), null);
        xml.addAttribute(CXLNamespace.HEIGHT.getLocalPart(), Integer.toString(graphicalAnnotation
                        .getNoteHeight()), null);

        return xml;
    }
}
