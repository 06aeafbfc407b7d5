/*
 * Turns XTMHandler events back into SAX ContentHandler events that write XTM 1.0 XML, making it
 * the inverse of XTMReader. Container events open or close one element each. Reference events open
 * and immediately close an empty element that carries the id and XLink attributes, and text events
 * wrap their string in a single element. startTopicMap and endTopicMap also start and end the SAX
 * document, so one topic map fills exactly one document and all other calls must come between
 * them. SAXException failures are rethrown as XTMException.
 */
package edu.cyverix.xtm;

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An {@link XTMHandler} implementation that produces SAX
 * {@link org.xml.sax.ContentHandler} method invocations based on
 * {@link XTMHandler} method invocations using the XTM XML format.
 * 
 * @see ContentHandler
 * 
 */
public class XTMSerializer implements XTMHandler, XTMVocabulary
{
    /**
     * Downstream SAX sink; it must be set before the first event, since every method writes to it.
     */
    protected ContentHandler handler;

    /**
     * Set the {@link ContentHandler} that will be invoked.
     * 
     * @param handler
     *            The {@link ContentHandler} that will be invoked.
     */
    public void setContentHandler(final ContentHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Get the {@link ContentHandler} that will be invoked.
     * 
     * @return The {@link ContentHandler} that will be invoked.
     */
    public ContentHandler getContentHandler()
    {
        return handler;
    }

	// xtm uses default namespace, no namespace prefix
    private void startXTMElement(final String localName, final Attributes atts)
            throws XTMException
    {
        try
        {
            handler.startElement("http://www.topicmaps.org/xtm/1.0/", localName, localName, atts);
        }
		catch (SAXException e)
		{
			throw new XTMException(e);
        }
    }

	// xtm uses default namespace, no namespace prefix
    private void startXTMElement(final String localName, final String id)
            throws XTMException
    {
        startXTMElement(localName, id, null);
    }

	// xtm uses default namespace, no namespace prefix
    private void startXTMElement(final String localName, final String id,
            final String href) throws XTMException
    {
        final AttributesImpl atts = new AttributesImpl();
        if (id != null)
        {
            atts.addAttribute("http://www.topicmaps.org/xtm/1.0/", "id", "id", "ID", id);
        }
        if (href != null)
        {
            // The explicit type="simple" matches the only link type XTMReader.readXLinkReference
            // accepts, so the href can be read back.
            atts.addAttribute("http://www.w3.org/1999/xlink", "type", "xlink:type", "NMTOKEN",
                    "simple");
            atts.addAttribute("http://www.w3.org/1999/xlink", "href", "xlink:href", "CDATA", href);
        }
        startXTMElement(localName, atts);
    }

	// xtm uses default namespace, no namespace prefix
    private void endXTMElement(final String localName) throws XTMException
    {
        try
        {
            handler.endElement("http://www.topicmaps.org/xtm/1.0/", localName, localName);
        } catch (SAXException e)
        {
            throw new XTMException(e);
        }
    }

    /**
     * Emitted as an empty element, since the reference is fully carried by its attributes.
     */
    public void topicRef(final String id, final String topicURI)
            throws XTMException
    {
        startXTMElement("topicRef", id, topicURI);
        endXTMElement("topicRef");
    }

    public void subjectIndicatorRef(final String id, final String subjectIndicatorURI)
            throws XTMException
    {
        startXTMElement("subjectIndicatorRef", id, subjectIndicatorURI);
        endXTMElement("subjectIndicatorRef");
    }

    public void startScope(final String id) throws XTMException
    {
        startXTMElement("scope", id);
    }

    public void endScope() throws XTMException
    {
        endXTMElement("scope");
    }

    public void startInstanceOf(final String id) throws XTMException
    {
        startXTMElement("instanceOf", id);
    }

    public void endInstanceOf() throws XTMException
    {
        endXTMElement("instanceOf");
    }

    /**
     * startDocument must come before the root element; a second startTopicMap without endTopicMap
     * would begin a new document inside the open root.
     */
    public void startTopicMap(final String id, final String baseURI) throws XTMException
    {
        try
        {
            handler.startDocument();
        } catch (SAXException e)
        {
            throw new XTMException(e);
        }
        final AttributesImpl atts = new AttributesImpl();
        if (id != null)
        {
            atts.addAttribute("http://www.topicmaps.org/xtm/1.0/", "id", "id", "ID", id);
        }
        // The following sets the xtm namespace as the default namespace
        atts.addAttribute("", "", "xmlns", "CDATA", "http://www.topicmaps.org/xtm/1.0/");
        // Declares the xlink prefix used by the qNames xlink:type and xlink:href on nested
        // elements; namespaces are declared as plain attributes rather than through
        // startPrefixMapping.
        atts.addAttribute("", "", "xmlns:xlink", "CDATA", "http://www.w3.org/1999/xlink");
        if (baseURI != null)
        {
            atts.addAttribute("", "", "xml:base", "CDATA", baseURI);
        }
        startXTMElement("topicMap", atts);
    }

    /**
     * The root must be closed before endDocument, which finishes the SAX document.
     */
    public void endTopicMap() throws XTMException
    {
        endXTMElement("topicMap");
        try
        {
            handler.endDocument();
        } catch (SAXException e)
        {
            throw new XTMException(e);
        }
    }

    public void startTopic(final String id) throws XTMException
    {
        startXTMElement("topic", id);
    }

    public void endTopic() throws XTMException
    {
        endXTMElement("topic");
    }

    public void startSubjectIdentity(final String id) throws XTMException
    {
        startXTMElement("subjectIdentity", id);
    }

    public void endSubjectIdentity() throws XTMException
    {
        endXTMElement("subjectIdentity");
    }

    public void startBaseName(final String id) throws XTMException
    {
        startXTMElement("baseName", id);
    }

    public void endBaseName() throws XTMException
    {
        endXTMElement("baseName");
    }

    public void baseNameString(final String id, final String name)
            throws XTMException
    {
        // A CDATA section is only marked when handler is an XMLSerializer; any other
        // ContentHandler receives plain characters. A null name throws NullPointerException.
        startXTMElement("baseNameString", id);
        try
        {
            if (handler instanceof XMLSerializer)
            {
                ((XMLSerializer) handler).startCDATA();
            }
            // Wrapping the name in a CDATA section, when marked, lets markup characters in it
            // pass through without escaping.
            handler.characters(name.toCharArray(), 0, name.length());
            if (handler instanceof XMLSerializer)
            {
                ((XMLSerializer) handler).endCDATA();
            }
        } catch (SAXException e)
        {
            throw new XTMException(e);
        }
        endXTMElement("baseNameString");
    }

    public void startVariant(final String id) throws XTMException
    {
        startXTMElement("variant", id);
    }

    public void endVariant() throws XTMException
    {
        endXTMElement("variant");
    }

    public void startVariantName(final String id) throws XTMException
    {
        startXTMElement("variantName", id);
    }

    public void endVariantName() throws XTMException
    {
        endXTMElement("variantName");
    }

    public void startParameters(final String id) throws XTMException
    {
        startXTMElement("parameters", id);
    }

    public void endParameters() throws XTMException
    {
        endXTMElement("parameters");
    }

    public void startAssociation(final String id) throws XTMException
    {
        startXTMElement("association", id);
    }

    public void endAssociation() throws XTMException
    {
        endXTMElement("association");
    }

    public void startMember(final String id) throws XTMException
    {
        startXTMElement("member", id);
    }

    public void endMember() throws XTMException
    {
        endXTMElement("member");
    }

    public void startRoleSpec(final String id) throws XTMException
    {
        startXTMElement("roleSpec", id);
    }

    public void endRoleSpec() throws XTMException
    {
        endXTMElement("roleSpec");
    }

    public void startOccurrence(final String id) throws XTMException
    {
        startXTMElement("occurrence", id);
    }

    public void endOccurrence() throws XTMException
    {
        endXTMElement("occurrence");
    }

    public void resourceRef(final String id, final String resourceURI)
            throws XTMException
    {
        startXTMElement("resourceRef", id, resourceURI);
        endXTMElement("resourceRef");
    }

    /**
     * Unlike baseNameString, the text is sent as plain characters with no CDATA section, and a
     * null data string throws NullPointerException.
     */
    public void resourceData(final String id, final String data)
            throws XTMException
    {
        startXTMElement("resourceData", id);
        try
        {
            handler.characters(data.toCharArray(), 0, data.length());
        } catch (SAXException e)
        {
            throw new XTMException(e);
        }
        endXTMElement("resourceData");
    }

    /**
     * Unlike the other reference elements, mergeMap is left open until endMergeMap, so events sent
     * in between nest inside it.
     */
    public void startMergeMap(final String id, final String topicMapURI) throws XTMException
    {
        startXTMElement("mergeMap", id, topicMapURI);
    }

    public void endMergeMap() throws XTMException
    {
        endXTMElement("mergeMap");
    }
}
