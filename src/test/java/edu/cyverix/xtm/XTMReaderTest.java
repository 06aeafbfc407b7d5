/*
 * Feeds a small XTM topic map through a namespace-aware SAX parser into XTMReader and records
 * every call XTMReader makes on its XTMHandler. The handler is a dynamic proxy that appends each
 * method name with its argument list to a list. The expected strings therefore show both the order
 * of the calls and their arguments. A null entry is an argument XTMReader passed as null, such as
 * the id of an element that has none.
 */
package edu.cyverix.xtm;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XTMReaderTest {

    /**
     * One topic holding an instanceOf, a baseName with an escaped ampersand, and two occurrences
     * (one by reference, one with inline data). One association whose member has a roleSpec that
     * refers back to topic t1.
     */
    private static final String XTM =
        "<?xml version=\"1.0\"?>\n"
        + "<topicMap xmlns=\"http://www.topicmaps.org/xtm/1.0/\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" id=\"map\">\n"
        + " <topic id=\"t1\">\n"
        + "  <instanceOf><subjectIndicatorRef xlink:href=\"http://example.org/concept\"/></instanceOf>\n"
        + "  <baseName><baseNameString>Plants &amp; trees</baseNameString></baseName>\n"
        + "  <occurrence><resourceRef xlink:href=\"file:/tmp/a.png\"/></occurrence>\n"
        + "  <occurrence><resourceData>some data</resourceData></occurrence>\n"
        + " </topic>\n"
        + " <association id=\"a1\">\n"
        + "  <member><roleSpec><topicRef xlink:href=\"#t1\"/></roleSpec></member>\n"
        + " </association>\n"
        + "</topicMap>\n";

    /** Every XTM element of the document reaches the handler, in document order, with its data. */
    @Test
    public void handlerCallbacksFollowTheDocument() throws Exception {
        final List<String> calls = new ArrayList<String>();
        XTMHandler recorder = (XTMHandler) Proxy.newProxyInstance(
            XTMHandler.class.getClassLoader(), new Class<?>[] { XTMHandler.class },
            (InvocationHandler) (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : Arrays.asList(args).toString()));
                return null;
            });

        XTMReader reader = new XTMReader();
        reader.setXTMHandler(recorder);
        SAXParserFactory f = SAXParserFactory.newInstance();
        // Without namespace awareness the parser would not report the XTM namespace URI and local
        // names separately, and XTMReader receives both.
        f.setNamespaceAware(true);
        XMLReader xml = f.newSAXParser().getXMLReader();
        // Installed as the ContentHandler, XTMReader is driven by the parse call and forwards to
        // the recorder.
        xml.setContentHandler(reader);
        xml.parse(new InputSource(new StringReader(XTM)));

        // "Plants &amp; trees" arrives decoded as "Plants & trees". xlink:href values are passed
        // on unchanged, including the "#t1" fragment.
        assertEquals(Arrays.asList(
            "startTopicMap[map, null]",
            "startTopic[t1]",
            "startInstanceOf[null]",
            "subjectIndicatorRef[null, http://example.org/concept]",
            "endInstanceOf",
            "startBaseName[null]",
            "baseNameString[null, Plants & trees]",
            "endBaseName",
            "startOccurrence[null]",
            "resourceRef[null, file:/tmp/a.png]",
            "endOccurrence",
            "startOccurrence[null]",
            "resourceData[null, some data]",
            "endOccurrence",
            "endTopic",
            "startAssociation[a1]",
            "startMember[null]",
            "startRoleSpec[null]",
            "topicRef[null, #t1]",
            "endRoleSpec",
            "endMember",
            "endAssociation",
            "endTopicMap"), calls);
    }
}
