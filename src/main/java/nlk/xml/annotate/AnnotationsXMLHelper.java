/*
 * Loads and saves the whole set of annotations, which the XML keeps as two parallel lists:
 * ANNOTATION_LIST holds the content of each annotation and ANNOTATION_APPEARANCE_LIST holds its
 * placement. fromXML parses both lists through the two per-element helpers, then joins them by
 * annotation id, so each loaded AnnotateEntity is paired with one AnnotateGraphicalEntity that
 * goes into the result. toXML walks the graphical entries of an Annotations object and emits both
 * lists in the same order, using each entry and its entity reference.
 */
package nlk.xml.annotate;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateGraphicalEntity;
import nlk.annotate.Annotations;
import nlk.base.GraphicalProject;
import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * A helper class for loading and storing an all annotations (xml format).
 *
 *
 */
public class AnnotationsXMLHelper {

    public static Annotations fromXML (OMElement xml) 
    throws DuplicateElementXcp, 
           InvalidParameterXcp {
    	
        // Passing null for cmapID means no GraphicalProject is built, so the loaded annotations
        // get no graphical representation reference.
        return fromXML(xml, null);
    }
    
    
    
    public static Annotations fromXML (OMElement xml, ObjectId cmapID) 
    throws DuplicateElementXcp,
           InvalidParameterXcp {

    	System.out.println("AnnotationsXMLHelper::fromXML: Looking for ANNOTATIONS: " + CXLNamespace.ANNOTATIONS.getNamespaceURI() + " : " + CXLNamespace.ANNOTATIONS.getLocalPart());
    	System.out.println("AnnotationsXMLHelper::fromXML:                   Found: " + xml.getQName().getNamespaceURI() + " : " + xml.getQName().getLocalPart());
        // Only the local name is compared, ignoring case, so the namespace printed above plays no
        // part in the check; a mismatch throws the unchecked IllegalArgumentException at the end.
        if (CXLNamespace.ANNOTATIONS.getLocalPart().equalsIgnoreCase(xml.getQName().getLocalPart())) {

            Iterator children = xml.getChildElements();
            HashMap annotateGraphicalEntities = null;
            ArrayList annotateEntities = null;
            
            while (children.hasNext()) {
                OMElement child = (OMElement)children.next();
                // Each list element found starts a fresh collection, so if a list element appears
                // twice only the entries of the later one survive; children with other names are
                // ignored.
                if (CXLNamespace.ANNOTATION_LIST.getLocalPart().equalsIgnoreCase(child.getQName().getLocalPart())) {

                    // Run through the annotations list to get the information
                    annotateEntities = new ArrayList();

                    Iterator annotationList = child.getChildElements();
                    while (annotationList.hasNext()) {
                        // for each annotation element
                        OMElement annotation = (OMElement)annotationList.next();
                        if (CXLNamespace.ANNOTATION.getLocalPart().equalsIgnoreCase(annotation.getQName()
                                        .getLocalPart())) {
                            // load into a new AnnotateEntity object
                            AnnotateEntity annotateEntity = AnnotateEntityXMLHelper
                                            .fromXML(annotation);
                            // add to the list
                            annotateEntities.add(annotateEntity);
                        }
                    }
                }
                else {
                    if (CXLNamespace.ANNOTATION_APPEARANCE_LIST.getLocalPart().equalsIgnoreCase(child.getQName()
                                    .getLocalPart())) {
                        // Run through the annotationAppearance list to get the
                        // graphical information
                        annotateGraphicalEntities = new HashMap();

                        Iterator annotationList = child.getChildElements();
                        while (annotationList.hasNext()) {
                            // for each annotation appearance element
                            OMElement annotationAppearance = (OMElement)annotationList.next();
                            if (CXLNamespace.ANNOTATION_APPEARANCE.getLocalPart().equalsIgnoreCase(
                                            annotationAppearance.getQName().getLocalPart())) {
                                // load into a new AnnotateGraphicalEntity
                                // object
                                AnnotateGraphicalEntity graphicalAnnotation = AnnotateGraphicalEntityXMLHelper
                                                .fromXML(annotationAppearance);
                                // add the graphical annotation to the list
                                annotateGraphicalEntities.put(graphicalAnnotation.getId(),
                                                graphicalAnnotation);
                            }
                        }
                    }
                }
            }

            // Now hook up the annotations and the graphical information
            Annotations annotations = new Annotations();
            // Appearances are only reached through an annotation, so an appearance whose id
            // matches no annotation is dropped, and without an annotation list the result is
            // empty.
            if (annotateEntities != null) {
            	
            	
            	GraphicalProject gp = null;            	
            	if (cmapID != null) {
            		// The same "ge:" prefix marks graphical ids; for a cmapID of "7" the project
            		// id is "ge:7", built once and shared by every annotation in this load.
            		gp = new GraphicalProject(new ObjectId("ge:" + cmapID.toString()));
            	}
            	
                for (int i = 0; i < annotateEntities.size(); i++) {
                    AnnotateEntity annotateEntity = (AnnotateEntity)annotateEntities.get(i);
                    AnnotateGraphicalEntity graphicalEntity = null;
                    if (annotateGraphicalEntities != null) {

                        // Find the graphical annotation that corresponds to the metaannotation
                        graphicalEntity = (AnnotateGraphicalEntity)annotateGraphicalEntities.get(annotateEntity
                                        .getId());
                    }
                    // An annotation with no matching appearance gets a default graphical entity
                    // instead of being skipped, so every annotation in the list ends up in the
                    // result.
                    if (graphicalEntity == null) 
                    	graphicalEntity = new AnnotateGraphicalEntity();
                    
                    
                    // The graphical entity is renamed to the annotation id with a "ge:" prefix, so
                    // annotation "42" gets graphical id "ge:42"; the lookup above must run first
                    // because it uses the unprefixed id.
                    graphicalEntity.setIdToNewId(new ObjectId("ge:" + annotateEntity.getId().toString()));
                    
                    // toXML later follows this link back through getEntityRef().
                    graphicalEntity.setEntityRef(annotateEntity);
                    
                    
                	if (gp != null) {
                		annotateEntity.addGraphicalRepRef(gp, graphicalEntity);
                	}

                    // Annotations are added in the order of the annotation list.
                    annotations.addAnnotationRef(graphicalEntity);
                }
            }

            return annotations;
        }
        else throw new IllegalArgumentException(xml.getQName() + ": Wrong element name. Expected "
                        + CXLNamespace.ANNOTATIONS);
    }

    
    
    
    
    
    public static OMElement toXML (Annotations annotations) {

        OMFactory factory = OMAbstractFactory.getOMFactory();

        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.ANNOTATIONS);
        OMElement annotationList = XMLHelper.createOMElement(factory, CXLNamespace.ANNOTATION_LIST);
        OMElement annotationAppearanceList = XMLHelper.createOMElement(factory,
                        CXLNamespace.ANNOTATION_APPEARANCE_LIST);

        // storing annotations to xml file
        java.util.Enumeration graphicalAnnotations = annotations.getAnnotationRefs();
        AnnotateGraphicalEntity graphicalAnnotation = null;
        AnnotateEntity annotation = null;
        while (graphicalAnnotations.hasMoreElements()) {
            // for each annotation
            graphicalAnnotation = (AnnotateGraphicalEntity)graphicalAnnotations.nextElement();
            // Each graphical entry must reference an AnnotateEntity, or this cast throws
            // ClassCastException.
            annotation = (AnnotateEntity)graphicalAnnotation.getEntityRef();

            // create the elements using the helper class
            annotationList.addChild(AnnotateEntityXMLHelper.toXML(annotation));
            // Both lists gain one child per entry in the same pass, so the nth annotation and the
            // nth appearance describe the same note.
            annotationAppearanceList.addChild(AnnotateGraphicalEntityXMLHelper
                            .toXML(graphicalAnnotation));
        }

        // Both list elements are attached even when they are empty, so a saved empty set still has
        // the structure that fromXML walks.
        xml.addChild(annotationList);
        xml.addChild(annotationAppearanceList);

        return xml;
    }
}
