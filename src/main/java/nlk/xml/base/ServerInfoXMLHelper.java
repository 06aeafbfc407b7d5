package nlk.xml.base;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.xml.util.ServerMetaNamespace;

/**
 * XML serializer helper class for ServerInfo.
 */
public class ServerInfoXMLHelper
{

    /**
     * Write the start element tag to XML stream.
     *
     * @param writer XML stream target
     * @param name QName start element tag to write
     */
    private static void writeStartElement( XMLStreamWriter writer, QName name )
            throws XMLStreamException
    {
        // Uses the QName's namespace URI and local part only; the prefix is left to the writer.
        writer.writeStartElement( name.getNamespaceURI(), name.getLocalPart() );
    } //writeStartElement

    /**
     * Write a text XML element to an XML stream.
     *
     * @param writer XML stream target
     * @param name QName of the XML element to write to the stream
     * @param text element text value
     */
    private static void writeTextElement( XMLStreamWriter writer, QName name,
                                          String text )
            throws XMLStreamException
    {
        writeStartElement( writer, name );
            // A null text still yields an empty element, not a missing one.
            if(text != null)
                writer.writeCharacters(text);
        writer.writeEndElement();
    } //writeTextElement

    // Checks whether the character is allowed in XML content
    public static boolean isValidXMLCharacter(char c){
        // Tab, line feed and carriage return are the only control characters accepted.
        if(c == 0x9 || c == 0xA || c == 0xD)return true;
        if(c >= 0x20 && c <= 0xD7FF)return true;
        if(c >= 0xE000 && c <= 0xFFFD)return true;
        // A char never exceeds 0xFFFF, so this range never matches; supplementary characters
        // arrive as surrogate halves, which fall in 0xD800-0xDFFF and are rejected above.
        if(c >= 0x10000 && c <= 0x10FFFF)return true;
        return false;
    }

    /**
     * A null string throws NullPointerException; an empty string is valid.
     */
    public static boolean isValidXMLString(String str){
        int length = str.length();
        for(int i=0;i<length;i++)
            if(!isValidXMLCharacter(str.charAt(i)))
                return false;

        return true;
    }

    /**
     * Write a servent to an XML stream.
     * Nothing is written if its name, host name or id contains invalid XML characters.
     *
     * @param writer XML stream target for the servent
     * @param serverInfo servent to serialize
     * @param full not used
     */
    public static void toXML( XMLStreamWriter writer, ServerInfo serverInfo, boolean full ) throws XMLStreamException
    {
        // Only name, host name and id are checked; other string attributes are written unchecked.
        // A failing entry is skipped silently, leaving no element.
        if (!isValidXMLString(serverInfo.getServerName()) || !isValidXMLString(serverInfo.getHostName()) || !isValidXMLString(serverInfo.getServerId())) {
          return;
        }

        // Never used.
        String str = null;

            // Start and end element must stay balanced; nothing between them returns early.
            writeStartElement(writer, ServerMetaNamespace.SERVER_META);

            // Write the servent properties to the XML stream

                writer.writeAttribute("name", serverInfo.getServerName());

                writer.writeAttribute("host-name", serverInfo.getHostName());

                writer.writeAttribute("ip-address", serverInfo.getIPAddress());

                // Numeric fields are converted to text because writeAttribute takes strings only.
                writer.writeAttribute("webserver-port-number", Integer.toString(serverInfo.getWebserverPortNumber()));

                writer.writeAttribute("authentication-modes", serverInfo.getAuthenticationModes());

                writer.writeAttribute("service-type", serverInfo.getServiceType());

                writer.writeAttribute("developer-version", Integer.toString(serverInfo.getDeveloperVersion()));

                writer.writeAttribute("id", serverInfo.getServerId());

                writer.writeAttribute("port-number", Integer.toString(serverInfo.getPortNumber()));

                writer.writeAttribute("registered-ip-address", serverInfo.getRegIPAddress());

                writer.writeAttribute("version", serverInfo.getServerVersion());

                writer.writeAttribute("build-number", serverInfo.getBuildNumber());

            // Closes the element opened above.
            writer.writeEndElement();
    } //toXML

}
