/*
 * Converts a claim publisher record to and from an XML element. Reading takes the publisher
 * number, resource id, user identity fields and anonymity flag from attributes, builds the public
 * user info from them, and parses any proposition child through SoupPropositionXMLHelper. Writing
 * emits the same attributes, skipping any that are null, and adds the proposition as a child
 * element.
 */
package nlk.xml.soup;

import java.util.Iterator;

import nlk.base.ObjectId;
import nlk.exception.InvalidParameterXcp;
import nlk.soup.common.PublishedSoupClaimPublisherInfo;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class PublishedSoupClaimPublisherInfoXMLHelper {
	
	public static PublishedSoupClaimPublisherInfo fromXML(OMElement xml) throws InvalidParameterXcp
	{
		// Any other root element name raises IllegalArgumentException instead of returning null.
		if(CXLNamespace.SOUP_CLAIM_PUBLISHER_INFO.equals(xml.getQName()))
		{
			PublishedSoupClaimPublisherInfo publisherInfo = null;
			int publisherNumber = XMLHelper.getAttributeValue(xml, CXLNamespace.PUBLISHER_NUMBER, -1);
			String cmapResourceId = XMLHelper.getAttributeValue(xml, CXLNamespace.CMAP_RESOURCE_ID);
			String userId = XMLHelper.getAttributeValue(xml, CXLNamespace.USER_ID);
			String username = XMLHelper.getAttributeValue(xml, CXLNamespace.USER_NAME);
			String currentUserId = XMLHelper.getAttributeValue(xml, CXLNamespace.CURRENT_USER_ID);
			boolean anonymousParticipation = XMLHelper.getAttributeValue(xml, CXLNamespace.ANONYMOUS_PARTICIPATION, false);
			
			SoupUserPublicInfo publicInfo = new SoupUserPublicInfo(userId,username,currentUserId);
			publicInfo.setAnonymousParticipationMode(anonymousParticipation);
			SoupProposition proposition = null;
			
			Iterator<?> children = xml.getChildElements();
			OMElement child = null;
			// If several proposition children are present, each one replaces the last, so only the
			// final one is kept; with none, the proposition stays null.
			while(children.hasNext())
			{
				child = (OMElement)children.next();
				if(CXLNamespace.SOUP_PROPOSITION.equals(child.getQName()))
				{
					proposition = SoupPropositionXMLHelper.fromXML(child);
				}
			}
			
			publisherInfo = new PublishedSoupClaimPublisherInfo(proposition,publicInfo,new ObjectId(cmapResourceId),publisherNumber);
			return publisherInfo;
		}
		else
			throw new IllegalArgumentException(xml.getQName()+": Wrong element " +
					"name. Expected " + CXLNamespace.SOUP_CLAIM_PUBLISHER_INFO);
	}
	
	public static OMElement toXML(PublishedSoupClaimPublisherInfo publisherInfo)
	{
		OMFactory	factory = OMAbstractFactory.getOMFactory();
		OMElement xml = XMLHelper.createOMElement(factory,CXLNamespace.SOUP_CLAIM_PUBLISHER_INFO);
		// Attributes are added with a null namespace, so they are unqualified; the publisher
		// number is always written, even when it is -1.
		xml.addAttribute(CXLNamespace.PUBLISHER_NUMBER.getLocalPart(),Integer.toString(publisherInfo.getPublisherNumber()),null);
		
		if(publisherInfo.getCmapResId() != null)
			xml.addAttribute(CXLNamespace.CMAP_RESOURCE_ID.getLocalPart(),publisherInfo.getCmapResId().toString(),null);
		
		SoupUserPublicInfo publicInfo = publisherInfo.getSoupUserPublicInfo();
		if(publicInfo != null)
		{
			if(publicInfo.getUserid() != null)
				xml.addAttribute(CXLNamespace.USER_ID.getLocalPart(),publicInfo.getUserid(),null);
			if(publicInfo.getUsername() != null)
				xml.addAttribute(CXLNamespace.USER_NAME.getLocalPart(),publicInfo.getUsername(),null);
			if(publicInfo.getCurrentUserid() != null)
				xml.addAttribute(CXLNamespace.CURRENT_USER_ID.getLocalPart(),publicInfo.getCurrentUserid(),null);
			
			// Written as "true" or "false" only when public info exists, which fromXML reads back
			// as a boolean.
			xml.addAttribute(CXLNamespace.ANONYMOUS_PARTICIPATION.getLocalPart(),
					Boolean.toString(publicInfo.isAnonymousParticipationMode()),null);
		}
		
		OMElement proposition = null;
		// The proposition child is omitted when absent, matching fromXML's null default.
		if(publisherInfo.getProposition() != null)
		{
			proposition = SoupPropositionXMLHelper.toXML(publisherInfo.getProposition());
			xml.addChild(proposition);
		}
		return xml;
	}
}
