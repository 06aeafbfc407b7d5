/*
 * Translates namespace-aware SAX parsing events for XTM 1.0 topic map documents into calls on an
 * XTMHandler, passing ids and XLink targets along and collecting element text. Start tags are
 * matched by local name within the XTM namespace. The shared id field carries the current
 * element's id from its start tag to its end tag. Text is buffered in data only between the start
 * and end of baseNameString or resourceData, and is delivered as a single handler call at the end
 * tag. Checked XTMException failures from the handler are rethrown as SAXException so they can
 * leave the ContentHandler methods.
 */
package edu.cyverix.xtm;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A SAX {@link ContentHandler} implementation that produces a stream of
 * {@link XTMHandler} method invocations based on
 * {@link org.xml.sax.ContentHandler} method invocations.
 * 
 * @see SAXException
 * 
 */
public class XTMReader implements ContentHandler, XTMVocabulary
{
    /**
     * Id of the most recently started XTM element; it is cleared at every XTM end tag, so
     * baseNameString and resourceData report their own id only if no other XTM element opens or
     * closes inside them.
     */
    private String id;
    /**
     * Text buffer for the current baseNameString or resourceData element; it is null outside those
     * elements and is recreated at each of their start tags.
     */
    private StringBuffer data;
    /**
     * True only between a baseNameString or resourceData start tag and its end tag, and it gates
     * whether characters() appends to data.
     */
    private boolean inData;
    /**
     * Receives all translated events; it must be set with setXTMHandler before parsing begins,
     * because every recognised element dereferences it.
     */
    protected XTMHandler handler;

    /**
     * Set the {@link XTMHandler} that will be invoked.
     * 
     * @param handler
     *            The {@link XTMHandler} that will be invoked.
     */
    public void setXTMHandler(XTMHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Get the {@link XTMHandler} that will be invoked.
     * 
     * @return The {@link XTMHandler} that will be invoked.
     */
    public XTMHandler getXTMHandler()
    {
        return handler;
    }

    /**
     * Prefers an id attribute qualified with the XTM namespace and otherwise takes the unqualified
     * id; it returns null when neither is present.
     */
    private String readID(Attributes atts)
    {
        String id = atts.getValue("http://www.topicmaps.org/xtm/1.0/", "id");
        // fall back to the unqualified attribute
        if (id == null)
            id = atts.getValue("id");
        return id;
    }

    /**
     * Returns the href only for simple links: with no type attribute or type="simple" it reads the
     * namespaced href and then the plain one, so type="extended" yields null even if an href is
     * present.
     */
    private String readXLinkReference(Attributes atts)
    {
        String type = atts.getValue("http://www.w3.org/1999/xlink", "type");
        // fall back to the unqualified attribute
        if (type == null)
            type = atts.getValue("type");
        String href = null;
        if ((type == null) || type.equals("simple"))
        {
            href = atts.getValue("http://www.w3.org/1999/xlink", "href");
            if (href == null)
                href = atts.getValue("href");
        }
        return href;
    }

    /**
     * The locator is discarded, so SAXExceptions thrown below carry no position information.
     */
    public void setDocumentLocator(final Locator locator)
    {
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    public void startPrefixMapping(final String prefix, final String uri)
            throws SAXException
    {
        // N.B. XTM uses the default namespace
    }

    public void endPrefixMapping(final String prefix) throws SAXException
    {
        // N.B. XTM uses the default namespace
    }

    /**
     * Each recognised element maps to one handler call, except the two text elements, which only
     * open the buffer. Reference elements (topicRef, subjectIndicatorRef, resourceRef) are
     * reported completely here, while container elements get a start call here and a matching end
     * call in endElement.
     */
    public void startElement(final String namespaceURI,
            final String localName, final String qName, Attributes atts)
            throws SAXException
    {
        try
        {
            // Elements in any other namespace, including unqualified ones, skip the whole dispatch
            // and leave id and the buffer untouched.
            if (namespaceURI.equals("http://www.topicmaps.org/xtm/1.0/"))
            {
                // id is read for every XTM element, including unknown ones, so endElement can
                // still pass it on for the text elements.
                id = readID(atts);
                if (localName.equals("topicRef"))
                {
                    final String uri = readXLinkReference(atts);
                    handler.topicRef(id, uri);
                }
                else if (localName.equals("subjectIndicatorRef"))
                {
                    final String uri = readXLinkReference(atts);
                    handler.subjectIndicatorRef(id, uri);
                }
                else if (localName.equals("scope"))
                {
                    handler.startScope(id);
                }
                else if (localName.equals("instanceOf"))
                {
                    handler.startInstanceOf(id);
                }
                else if (localName.equals("topicMap"))
                {
		            // getValue(String) looks the attribute up by qualified name, so xml:base is
		            // found only under that exact prefix.
		            final String uri = atts.getValue("xml:base");
                    handler.startTopicMap(id, uri);
                }
                else if (localName.equals("topic"))
                {
                    handler.startTopic(id);
                }
                else if (localName.equals("subjectIdentity"))
                {
                    handler.startSubjectIdentity(id);
                }
                else if (localName.equals("baseName"))
                {
                    handler.startBaseName(id);
                }
                else if (localName.equals("baseNameString"))
                {
                    // A fresh buffer discards any leftover text, so each name string starts out
                    // empty.
                    inData = true;
                    data = new StringBuffer();
                }
                else if (localName.equals("variant"))
                {
                    handler.startVariant(id);
                }
                else if (localName.equals("variantName"))
                {
                    handler.startVariantName(id);
                }
                else if (localName.equals("parameters"))
                {
                    handler.startParameters(id);
                }
                else if (localName.equals("association"))
                {
                    handler.startAssociation(id);
                }
                else if (localName.equals("member"))
                {
                    handler.startMember(id);
                }
                else if (localName.equals("roleSpec"))
                {
                    handler.startRoleSpec(id);
                }
                else if (localName.equals("occurrence"))
                {
                    handler.startOccurrence(id);
                }
                else if (localName.equals("resourceRef"))
                {
                    final String uri = readXLinkReference(atts);
                    handler.resourceRef(id, uri);
                }
                else if (localName.equals("resourceData"))
                {
                    inData = true;
                    data = new StringBuffer();
                }
                else if (localName.equals("mergeMap"))
                {
                    final String uri = readXLinkReference(atts);
                    handler.startMergeMap(id, uri);
                }
                else
                {
                    // N.B. Just ignore unknown elements
                }
            }
        } catch (XTMException e)
        {
            // Wrapping keeps the original XTMException as the cause, and the parser stops with it.
            throw new SAXException(e);
        }
    }

    /**
     * Mirrors startElement: it emits end calls for containers, delivers buffered text for the two
     * text elements and ignores the reference elements.
     */
    public void endElement(final String namespaceURI, final String localName,
            final String qName) throws SAXException
    {
        try
        {
            if (namespaceURI.equals("http://www.topicmaps.org/xtm/1.0/"))
            {
                if ((localName.equals("topicRef"))
                        || (localName.equals("subjectIndicatorRef")))
                {
                    // N.B. Already reported at the start tag
                }
                else if (localName.equals("scope"))
                {
                    handler.endScope();
                }
                else if (localName.equals("instanceOf"))
                {
                    handler.endInstanceOf();
                }
                else if (localName.equals("topicMap"))
                {
                    handler.endTopicMap();
                }
                else if (localName.equals("topic"))
                {
                    handler.endTopic();
                }
                else if (localName.equals("subjectIdentity"))
                {
                    handler.endSubjectIdentity();
                }
                else if (localName.equals("baseName"))
                {
                    handler.endBaseName();
                }
                else if (localName.equals("baseNameString"))
                {
                    // Buffered text is delivered once here, even when the parser split it across
                    // several characters() calls; an empty element yields an empty string.
                    handler.baseNameString(id, data.toString());
                    data = null;
                    inData = false;
                }
                else if (localName.equals("variant"))
                {
                    handler.endVariant();
                }
                else if (localName.equals("variantName"))
                {
                    handler.endVariantName();
                }
                else if (localName.equals("parameters"))
                {
                    handler.endParameters();
                }
                else if (localName.equals("association"))
                {
                    handler.endAssociation();
                }
                else if (localName.equals("member"))
                {
                    handler.endMember();
                }
                else if (localName.equals("roleSpec"))
                {
                    handler.endRoleSpec();
                }
                else if (localName.equals("occurrence"))
                {
                    handler.endOccurrence();
                }
                else if (localName.equals("resourceRef"))
                {
                    // N.B. Just ignore if at resourceRef
                }
                else if (localName.equals("resourceData"))
                {
                    handler.resourceData(id, data.toString());
                    data = null;
                    inData = false;
                }
                else if (localName.equals("mergeMap"))
                {
                    handler.endMergeMap();
                }
                else
                {
                    // N.B. Just ignore unknown elements
                }
                // Clearing after every XTM end tag stops an id from leaking into a later element
                // that has none.
                id = null;
            }
        } catch (XTMException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * Text outside the two text elements is dropped, and so is text that arrives while data is
     * null.
     */
    public void characters(final char[] ch, final int start, final int length)
            throws SAXException
    {
        if (inData)
        {
            data.append(ch, start, length);
        }
    }

    /**
     * Whitespace reported as ignorable is never buffered, even inside a text element.
     */
    public void ignorableWhitespace(final char[] ch, final int start,
            final int length) throws SAXException
    {
        // N.B. No means to handle ignorableWhitespace method calls
    }

    public void processingInstruction(final String target, final String data)
            throws SAXException
    {
        // N.B. Processing instructions are ignored
    }

    public void skippedEntity(final String name) throws SAXException
    {
        // N.B. No means to handle skippedEntity method calls
    }
}
