package nlk.xml.base;

import java.util.ArrayList;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.ServerMetaNamespace;

/**
 * Writes server lists as a streamed list element wrapping one element per ServerInfo.
 */
public class ServerInfoListXMLHelper
{
    private static void writeStartElement( XMLStreamWriter writer, QName name ) throws XMLStreamException
    {
        // The list element declares its namespace (with the QName's prefix) unless the writer
        // already has it bound, so it and the server elements inside it are written bound.
        boolean bound = writer.getPrefix( name.getNamespaceURI() ) != null;
        if (!bound)
            writer.setPrefix( name.getPrefix(), name.getNamespaceURI() );
        writer.writeStartElement( name.getNamespaceURI(), name.getLocalPart() );
        if (!bound)
            writer.writeNamespace( name.getPrefix(), name.getNamespaceURI() );
    } //writeStartElement

    /**
     * A null list writes nothing at all, not even an empty list element.
     */
    public static void toXML( XMLStreamWriter writer, ArrayList<ServerInfo> serverList, boolean full) throws XMLStreamException
    {
            if (serverList != null) {
                    writeStartElement( writer, ServerMetaNamespace.SERVER_META_LIST );

                    // The count is the input size; entries skipped by ServerInfoXMLHelper for
                    // invalid characters are still counted, so count can exceed the number of
                    // child elements.
                    writer.writeAttribute( CXLNamespace.COUNT.getLocalPart(), Integer.toString( serverList.size() ) );

                    for (ServerInfo info : serverList) {
                        ServerInfoXMLHelper.toXML(writer, info, full);
                    }
                    // Closes the list element opened above; must stay paired with
                    // writeStartElement.
                    writer.writeEndElement(); //server-list
            } //if
    }

    /**
     * Write a servent list to an XML stream.
     *
     * @param writer XML stream target for the serverInfoList
     * @param serverInfoList servent list to serialize
     */
    public static void toXML( XMLStreamWriter writer, Vector serverInfoList, boolean full ) throws XMLStreamException
    {
        // Same behavior as the ArrayList overload; elements must be ServerInfo or the cast below
        // throws ClassCastException.
        if(serverInfoList != null)
        {
            // Write the servent list to the XML stream
            int numServerInfos = serverInfoList.size(); // for readability
            writeStartElement( writer, ServerMetaNamespace.SERVER_META_LIST );
            // Count reflects the vector size, including entries that end up not being written.
            writer.writeAttribute( CXLNamespace.COUNT.getLocalPart(), Integer.toString(numServerInfos) );

            // Iterate through the servent list, appending one by one
            for (int i=0; i < numServerInfos; i++)
            {
                // Raw Vector, so the element type is only enforced by this cast.
                ServerInfo serverInfo = (ServerInfo)serverInfoList.elementAt(i);

                // Add the servent to the XML stream
                ServerInfoXMLHelper.toXML( writer, serverInfo, full);
            }
            // Closes the list element opened above.
            writer.writeEndElement(); //server-list
        } //if
    } //toXML
}
