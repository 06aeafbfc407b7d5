/*
 * Maps a SoupDTInfo to a SOUP_DT_INFO element with server, project and resource id attributes plus
 * a label, and back again; the project id is stored under the RESOURCE_FOLDER_ID attribute name
 * and read back from it.
 */
package nlk.xml.soup;

import nlk.base.ObjectId;
import nlk.soup.common.SoupDTInfo;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * Name:SoupDTInfoXMLHelper<br>
 * Description: XML Helper to save/restore SoupDtInfo objects. 
 */
public class SoupDTInfoXMLHelper {
    
    /**
     * Creates a SoupDtInfo object from the XML.
     * @param xml
     * @return
     */
    public static SoupDTInfo fromXML( OMElement xml ) {
        if( CXLNamespace.SOUP_DT_INFO.equals( xml.getQName() )) {
            SoupDTInfo dtInfo = null;
            
            String serverId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_SERVER_ID);
            String projectId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_FOLDER_ID);
            String resId = XMLHelper.getAttributeValue(xml, CXLNamespace.RESOURCE_ID);
            String label = XMLHelper.getAttributeValue(xml, CXLNamespace.LABEL);
            // All four attributes must be present. If any is missing, for example the label, no
            // object is built and null is returned rather than an exception thrown.
            if( serverId != null && projectId != null && resId != null && label != null ) {
                dtInfo = new SoupDTInfo( new ObjectId( serverId ), new ObjectId( projectId ), new ObjectId( resId ), label );
            }
            return dtInfo;
        } else {
            // Only a wrong element name throws, as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException( xml.getQName() + ": Wrong element name. Expected " + CXLNamespace.SOUP_DT_INFO );
        }
    }
    
    /** Returns the XML representation for this DT info object. */
    public static OMElement toXML( SoupDTInfo soupDTInfo ) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.SOUP_DT_INFO );
        xml.addAttribute( CXLNamespace.RESOURCE_SERVER_ID.getLocalPart(), soupDTInfo.getServerId().toString(), null );
        xml.addAttribute( CXLNamespace.RESOURCE_FOLDER_ID.getLocalPart(), soupDTInfo.getProjectId().toString(), null );
        xml.addAttribute( CXLNamespace.RESOURCE_ID.getLocalPart(), soupDTInfo.getDTResId().toString(), null );
        // The resource name is written as LABEL, which fromXML passes back as the fourth
        // constructor argument.
        xml.addAttribute( CXLNamespace.LABEL.getLocalPart(), soupDTInfo.getDTResName(), null );
        return xml;
    }
    
}
