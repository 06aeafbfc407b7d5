package nlk.xml.soup;

import java.util.Iterator;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.InvalidParameterXcp;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.PublishedSoupClaimPublisherInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

/**
 * <code>PublishedSoupClaimXMLHelper</code> is responsible for 
 * providing methods that produce XML representations of Soup 
 * PublishedSoupClaim objects and also instantiate new PublishedSoupClaim 
 * objects from an XML DOM tree.
 */
public class PublishedSoupClaimXMLHelper {

	/**
	 * Helper method to cast any xml element with the
	 * PUBLISHED_SOUP_CLAIM namespace to the PublishedSoupClaim java object.
	 * 
	 * @param xml with PublishedSoupClaim namespace.
	 * @return the PublishedSoupClaim object from the given xml.
	 * @throws
	 * 		<code>IllegalArgumentException</code> or 
	 * 		<code>InvalidParameterXcp</code>
	 */
	public static PublishedSoupClaim fromXML(OMElement xml) throws InvalidParameterXcp
	{
		// Builds a claim from its element; any other element name raises IllegalArgumentException
		// rather than InvalidParameterXcp.
		if(CXLNamespace.PUBLISHED_SOUP_CLAIM.equals(xml.getQName())){
			PublishedSoupClaim claim = null;
			
			String id = 
				XMLHelper.getAttributeValue(xml, CXLNamespace.ID);
			// Missing sequence number or publisher counter becomes -1.
			int seqNum = 
				XMLHelper.getAttributeValue(xml, CXLNamespace.SEQUENCE_NUMBER, -1);
			int publisherCounter = 
				XMLHelper.getAttributeValue(xml, CXLNamespace.PUBLISHER_COUNTER, -1);
			
			SoupDTInfo dtInfo = null;
			// Stays null when no publisher list child exists, which differs from an empty list
			// element giving an empty Vector.
			Vector publishers = null;
			
			// Get the dt info and the claim info
			Iterator<?> children = xml.getChildElements();
			OMElement child = null;
			while(children.hasNext()){
				child = (OMElement)children.next();
				if(CXLNamespace.SOUP_DT_INFO.equals(child.getQName())){
					dtInfo = SoupDTInfoXMLHelper.fromXML(child);
				} else if(CXLNamespace.SOUP_CLAIM_PUBLISHER_INFO_LIST.equals(child.getQName())){
					Iterator p = child.getChildElements();
					// A second publisher list element replaces the publishers read from an earlier
					// one.
					publishers = new Vector();
					// Add all publishers in the list
					while(p.hasNext()){
						OMElement publisher = (OMElement)p.next();
						// Children of the list with other names are skipped.
						if(CXLNamespace.SOUP_CLAIM_PUBLISHER_INFO.equals(publisher.getQName())){
							publishers.add(PublishedSoupClaimPublisherInfoXMLHelper.fromXML(publisher));
						}
					}
				}
			}
			
			// The claim is created only after all children are read, then the dt info, publishers
			// and counter are set together.
			claim = new PublishedSoupClaim(new ObjectId(id), seqNum);
			claim.setInfoFromXML(dtInfo,publishers,publisherCounter);
			return claim;
		} else {
			throw new IllegalArgumentException(xml.getQName()+": Wrong element " +
							"name. Expected " + CXLNamespace.PUBLISHED_SOUP_CLAIM);
		}
	}
	
	/**
	 * Helper method to cast any PublishedSoupClaim java object to the
	 * PublishedSoupClaim xml object with the PUBLISHED_SOUP_CLAIM namespace.
	 * 
	 * @param claim - the claim to convert to xml.
	 * @return the xml representation of the PublishedSoupClaim object.
	 */
	public static OMElement toXML(PublishedSoupClaim claim)
	{
		OMFactory	factory = OMAbstractFactory.getOMFactory();				
		OMElement xml = XMLHelper.createOMElement(factory,CXLNamespace.PUBLISHED_SOUP_CLAIM);
		
		xml.addAttribute(CXLNamespace.ID.getLocalPart(),
				claim.getId().toString(),null);
		xml.addAttribute(CXLNamespace.SEQUENCE_NUMBER.getLocalPart(),
				Integer.toString(claim.getSequenceNumber()),null);
		xml.addAttribute(CXLNamespace.PUBLISHER_COUNTER.getLocalPart(),
				Integer.toString(claim.getPublisherCounter()),null);
		
		// Add the DT xml element to the claim xml
		if(claim.getDTInfo() != null) {
			OMElement dtInfo = SoupDTInfoXMLHelper.toXML(claim.getDTInfo());
			xml.addChild(dtInfo);
		}
		
		// Assumes the claim always has a publisher vector; the list wrapper is written even when
		// it is empty, so fromXML yields an empty Vector, not null.
		Vector publishers = claim.getClaimPublishers();
		
		// Create a wrapper OMElement to hold list of publishers
		OMElement publisherList = XMLHelper.createOMElement(factory,CXLNamespace.SOUP_CLAIM_PUBLISHER_INFO_LIST);
		
		// Add the claim publishers as xml to the claim xml
		for(int i=0; i<publishers.size(); i++){
			// Every element must be a PublishedSoupClaimPublisherInfo or the cast fails.
			OMElement publisher = PublishedSoupClaimPublisherInfoXMLHelper.toXML(
					(PublishedSoupClaimPublisherInfo)publishers.get(i));
			publisherList.addChild(publisher);
		}
		xml.addChild(publisherList);
		return xml;
	}
	
}
