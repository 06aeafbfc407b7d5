/*
 * Reads and writes a resource-meta-list element that holds a sequence of resource metadata
 * entries, handing each entry to ResourceInfoXMLHelper. Reading goes from a string through
 * XMLHelper.loadXML to the element overload. Each writer opens the list element on a StAX writer,
 * sets count and, for compact output, a version attribute, writes the entries and closes the
 * element, so the writer must already be positioned where the list belongs. The Vector-based
 * writers also declare the default CXL namespaces unless they are already bound, and one of them
 * writes a path before the entries.
 */
package nlk.xml.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nlk.base.ResourceInfo;
import nlk.exception.InvalidParameterXcp;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

public class ResourceInfoListXMLHelper 
{
    public static List<ResourceInfo> fromXML(String xmlResMetaList) throws IllegalArgumentException, XMLStreamException, InvalidParameterXcp
    {
        if(xmlResMetaList == null) {
            throw new IllegalArgumentException("xmlResMetaList must not be null");            
        }
        
        OMElement element = XMLHelper.loadXML(xmlResMetaList);
        return fromXML(element);
    }

    public static List<ResourceInfo> fromXML(OMElement xml) throws InvalidParameterXcp 
    {
        if (xml == null) {
            throw new IllegalArgumentException("xml must not be null");
        }
        List<ResourceInfo> resMetaList = null;
        // A root with any other name is not an error: the method returns null, whereas a matching
        // root with no children gives an empty list.
        if (CXLNamespace.RESOURCE_META_LIST.equals(xml.getQName()))
        {   
            resMetaList = new LinkedList();
            for ( Iterator it = xml.getChildElements(); it.hasNext(); )
            {
                OMElement child = (OMElement) it.next();
                // Children that ResourceInfoXMLHelper maps to null are skipped, so the list can be
                // shorter than the number of child elements.
                ResourceInfo resInfo = ResourceInfoXMLHelper.fromXML(child);
                if ( resInfo != null )
                    resMetaList.add(resInfo);
            }
        }
        return resMetaList;
    }
    
    /**
     * Passes the QName's namespace URI and local part but not its prefix, so the prefix is taken
     * from the writer's namespace context.
     */
    private static void writeStartElement(XMLStreamWriter writer, QName name) throws XMLStreamException {
        writer.writeStartElement(name.getNamespaceURI(), name.getLocalPart());
    }
    
    /**
     * Writes an unqualified element; the path and path-element elements below use this form.
     */
    private static void writeStartElement(XMLStreamWriter writer, String localName) throws XMLStreamException {
        writer.writeStartElement(localName);
    }

    public static void toXML(XMLStreamWriter writer, ArrayList<ResourceInfo> infoList, boolean full) throws XMLStreamException
    {
        // A null list writes nothing at all, not even an empty list element.
        if ( infoList != null )
        {
            writeStartElement(writer, CXLNamespace.RESOURCE_META_LIST);
            if (!full) {
                writer.writeAttribute("version", "compact");
            }
            
            // StAX requires attributes directly after the start element and before any child
            // content, so count and version are written before the entries.
            writer.writeAttribute( CXLNamespace.COUNT.getLocalPart(), Integer.toString(infoList.size()));
            
            for (ResourceInfo info : infoList) {
                ResourceInfoXMLHelper.toXML(writer, info, full);
            }
            
            writer.writeEndElement();
        }           
    }
    
    public static void toXML(XMLStreamWriter writer, Vector resInfoList, boolean full) throws XMLStreamException
    {
        if ( resInfoList != null )
        {
            int numResInfos = resInfoList.size();
            
            // Checked before the list element is opened, so the namespace declarations go on the
            // list element only when an enclosing element has not already bound them.
            boolean prefixesWereAlreadySet = CXLNamespace.defaultNamespacePrefixesAlreadySet(writer);
            
            writeStartElement(writer, CXLNamespace.RESOURCE_META_LIST);

            if(!prefixesWereAlreadySet)
                CXLNamespace.writeDefaultCXLNamespaces(writer);

            writer.writeAttribute( CXLNamespace.COUNT.getLocalPart(), Integer.toString(numResInfos));
            
            if(!full)
                writer.writeAttribute( "version", "compact");

            for ( int i = 0; i < numResInfos; i++ ) 
            {
                ResourceInfo resInfo = (ResourceInfo) resInfoList.elementAt(i);
                ResourceInfoXMLHelper.toXML(writer, resInfo, full);
            }
            
            writer.writeEndElement();
        }           
    }
    
    public static void toXMLCompact(XMLStreamWriter writer, ArrayList<ResourceInfo> infoList) throws XMLStreamException
    {
        if ( infoList != null )
        {
            writeStartElement(writer, CXLNamespace.RESOURCE_META_LIST);

            writer.writeAttribute( "version", "compact");
            writer.writeAttribute( CXLNamespace.COUNT.getLocalPart(), Integer.toString(infoList.size()));
            
            for (ResourceInfo info : infoList) {
                ResourceInfoXMLHelper.toXMLCompact(writer, info);
            }
            
            writer.writeEndElement();
        }           
    }

    /**
     * Writes the list in compact form, preceded by the path elements
     * taken from resourceInfoPath in reverse order.
     * @throws XMLStreamException 
     */
    public static void toXMLCompact(XMLStreamWriter writer, Vector resInfoList, Vector resourceInfoPath) throws XMLStreamException
    {
        if ( resInfoList != null )
        {
            int numResInfos = resInfoList.size();
            
            boolean prefixesWereAlreadySet = CXLNamespace.defaultNamespacePrefixesAlreadySet(writer);

            writeStartElement(writer, CXLNamespace.RESOURCE_META_LIST);
            
            if(!prefixesWereAlreadySet) {
                CXLNamespace.writeDefaultCXLNamespaces(writer);
            }
            
            writer.writeAttribute( CXLNamespace.COUNT.getLocalPart(), Integer.toString(numResInfos));
            
            writer.writeAttribute( "version", "compact");

            // resourceInfoPath must be non-null here; an empty path writes no path element at all.
            int pathlen = resourceInfoPath.size();
            
            if(pathlen > 0 ) {
                writeStartElement(writer, "path");
                // Path elements are written from last to first, so [A, B, C] produces C, B, A, the
                // same order as getJsonPathToResource in the JSON helper.
                for ( int i = pathlen  - 1; i >= 0; i-- )
                {
                    ResourceInfo resInfo = (ResourceInfo) resourceInfoPath.elementAt(i);

                    writeStartElement(writer, "path-element");
                    writer.writeAttribute("title", resInfo.getResourceName());
                    writer.writeAttribute("identifier", resInfo.getURLToResource());
                    writer.writeEndElement(); //</path-element>
                }
                writer.writeEndElement(); //</path>
            }

            // The entries follow the path element inside the same list element, and the count
            // attribute covers only these entries, not the path.
            for ( int i = 0; i < numResInfos; i++ )
            {
                ResourceInfo resInfo = (ResourceInfo) resInfoList.elementAt(i);
                ResourceInfoXMLHelper.toXMLCompact(writer, resInfo);
            }
            writer.writeEndElement();
        }
    }

}
