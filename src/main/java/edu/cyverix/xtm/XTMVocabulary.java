package edu.cyverix.xtm;

/**
 * Names of the XTM 1.0 vocabulary: the namespaces used by XTM documents and their element and
 * attribute names.
 */
public interface XTMVocabulary
{
    /** Namespace of XTM 1.0 elements (the default namespace of an XTM document). */
    public static final String XTM_NAMESPACE = "http://www.topicmaps.org/xtm/1.0/";
    /** Namespace of the XLink attributes used by reference elements. */
    public static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

    /**
     * Local names of the XTM elements; in a document they belong to XTM_NAMESPACE.
     */
    public static final String TOPIC_MAP = "topicMap";
    public static final String TOPIC = "topic";
    public static final String TOPIC_REF = "topicRef";
    public static final String SUBJECT_IDENTITY = "subjectIdentity";
    public static final String SUBJECT_INDICATOR_REF = "subjectIndicatorRef";
    public static final String INSTANCE_OF = "instanceOf";
    public static final String SCOPE = "scope";
    public static final String BASE_NAME = "baseName";
    public static final String BASE_NAME_STRING = "baseNameString";
    public static final String VARIANT = "variant";
    public static final String VARIANT_NAME = "variantName";
    public static final String PARAMETERS = "parameters";
    public static final String ASSOCIATION = "association";
    public static final String MEMBER = "member";
    public static final String ROLE_SPEC = "roleSpec";
    public static final String OCCURRENCE = "occurrence";
    public static final String RESOURCE_REF = "resourceRef";
    public static final String RESOURCE_DATA = "resourceData";
    public static final String MERGE_MAP = "mergeMap";

    /**
     * Attribute names. id has no namespace; href and type are the XLink attributes of reference
     * elements such as topicRef and resourceRef, so they are looked up in XLINK_NAMESPACE.
     */
    public static final String ID = "id";
    public static final String HREF = "href";
    public static final String TYPE = "type";
}
