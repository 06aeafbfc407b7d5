package edu.cyverix.xtm;

/**
 * Receives the content of an XTM 1.0 document as a stream of calls, one (or a start/end pair)
 * per XTM element, in document order. XTMReader produces them from a SAX parse, XTMSerializer
 * turns them back into XML. id is the element's id attribute, or null.
 */
public interface XTMHandler
{
    /** &lt;topicMap&gt; starts; baseURI is its xml:base, or null. */
    public void startTopicMap(String id, String baseURI) throws XTMException;
    /**
     * Every start call is matched by its end call, nested as the elements are in the document.
     */
    public void endTopicMap() throws XTMException;

    /**
     * The topic's instanceOf, subjectIdentity, baseName and occurrence calls arrive between
     * startTopic and endTopic.
     */
    public void startTopic(String id) throws XTMException;
    public void endTopic() throws XTMException;

    /** A &lt;topicRef&gt; to the topic at topicURI. */
    public void topicRef(String id, String topicURI) throws XTMException;

    /** A &lt;subjectIndicatorRef&gt; to subjectIndicatorURI. */
    public void subjectIndicatorRef(String id, String subjectIndicatorURI) throws XTMException;

    public void startScope(String id) throws XTMException;
    public void endScope() throws XTMException;

    public void startInstanceOf(String id) throws XTMException;
    public void endInstanceOf() throws XTMException;

    public void startSubjectIdentity(String id) throws XTMException;
    public void endSubjectIdentity() throws XTMException;

    public void startBaseName(String id) throws XTMException;
    public void endBaseName() throws XTMException;

    /** A &lt;baseNameString&gt; with its whole text. */
    public void baseNameString(String id, String name) throws XTMException;

    public void startVariant(String id) throws XTMException;
    public void endVariant() throws XTMException;

    public void startVariantName(String id) throws XTMException;
    public void endVariantName() throws XTMException;

    public void startParameters(String id) throws XTMException;
    public void endParameters() throws XTMException;

    /**
     * The member calls, with their roleSpec and topic or resource references, arrive between
     * startAssociation and endAssociation.
     */
    public void startAssociation(String id) throws XTMException;
    public void endAssociation() throws XTMException;

    public void startMember(String id) throws XTMException;
    public void endMember() throws XTMException;

    public void startRoleSpec(String id) throws XTMException;
    public void endRoleSpec() throws XTMException;

    public void startOccurrence(String id) throws XTMException;
    public void endOccurrence() throws XTMException;

    /** A &lt;resourceRef&gt; to resourceURI. */
    public void resourceRef(String id, String resourceURI) throws XTMException;

    /** A &lt;resourceData&gt; with its whole text. */
    public void resourceData(String id, String data) throws XTMException;

    /** &lt;mergeMap&gt; starts, for the topic map at topicMapURI. */
    public void startMergeMap(String id, String topicMapURI) throws XTMException;
    public void endMergeMap() throws XTMException;
}
