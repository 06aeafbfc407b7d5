/*
 * Holds the names for reading and writing CMAP XML: two string constants for the namespace URI and
 * a suggested prefix, and a long run of QName constants built from them for elements and
 * attributes. Two static helpers prepare an XMLStreamWriter. defaultNamespacePrefixesAlreadySet
 * binds the dc, dcterms and vCard prefixes in the writer's context and makes the CMAP URI its
 * default namespace. writeDefaultCXLNamespaces emits the matching xmlns declarations. Binding
 * through setPrefix changes only the writer's context and writes no attribute, so declarations
 * reach the output only through the second helper, and StAX accepts that only right after a start
 * element.
 */
package nlk.xml.util;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A class that stores all the CMAP XML elements and attributes.
 */
public class CXLNamespace {

    /**
     * Both strings are compile-time constants, so Java copies their values into every class that
     * reads them; changing either requires recompiling those classes, not just this one. Every
     * QName constant below is built from NAMESPACE, and all but LINKING_PHRASE also take PREFIX.
     */
    public static final String NAMESPACE = "http://cmap.quadenia.us/xml/cmap/";
    /**
     * PREFIX is stored in the QName constants, but neither helper method uses it: the writer
     * receives the CMAP URI as its default namespace, never bound under this prefix.
     */
    public static final String PREFIX = "cmap";

    /**
     * Check to see if default namespace prefixes have been set. If not, set
     * them.
     *
     * @param writer
     * @return a boolean indicating if all default namespace prefixes were already set.
     */
    public static boolean defaultNamespacePrefixesAlreadySet(XMLStreamWriter writer) throws XMLStreamException {
        // Starts true and is cleared by whichever of the four checks finds no binding, so the
        // result is true only when all four URIs were bound before the call. For example, with dc
        // and dcterms bound but vCard and the CMAP URI not, the method binds the last two and
        // returns false.
        boolean prefixesAlreadySet = true;
        // getPrefix returns null when the writer's namespace context has no prefix for the URI. A
        // missing binding is added on the spot rather than only reported, so the writer's state
        // has changed whenever the method returns false.
        if (writer.getPrefix("http://purl.org/dc/elements/1.1/") == null) {
            prefixesAlreadySet = false;

            // Bind the dc prefix
            writer.setPrefix("dc", "http://purl.org/dc/elements/1.1/");
        }
        // Each check is independent: a URI that is already bound is left alone, even when its
        // existing prefix differs from the one this method would have chosen.
        if (writer.getPrefix("http://purl.org/dc/terms/") == null) {
            prefixesAlreadySet = false;

            // Bind the dcterms prefix
            writer.setPrefix("dcterms", "http://purl.org/dc/terms/");
        }
        // Same pattern as the two checks above: a missing binding both clears the flag and is
        // bound here, so later checks still run after the first miss.
        if (writer.getPrefix("http://www.w3.org/2001/vcard-rdf/3.0#") == null) {
            prefixesAlreadySet = false;

            // Bind the vCard prefix
            writer.setPrefix("vCard", "http://www.w3.org/2001/vcard-rdf/3.0#");
        }
        // Unlike the other three URIs, the CMAP URI is not bound to a prefix. When the writer
        // finds none for it, the URI becomes the writer's default namespace instead, replacing any
        // default namespace already held in the current scope.
        if (writer.getPrefix(NAMESPACE) == null) {
            prefixesAlreadySet = false;

            // Make the cmap namespace the default namespace
            writer.setDefaultNamespace(NAMESPACE);
        }
        // No xmlns attribute has been written at this point; the new bindings exist only in the
        // writer's namespace context until writeDefaultCXLNamespaces or similar declarations are
        // emitted.
        return prefixesAlreadySet;
    }

    /**
     * Write out the declarations for all of the default namespaces.
     *
     * @param writer
     */
    public static void writeDefaultCXLNamespaces(XMLStreamWriter writer) throws XMLStreamException {
        String funcname = "CXLNamespace::writeDefaultCXLNamespaces: ";

        // writeNamespace adds an xmlns attribute to the element just started, so this method must
        // run after writeStartElement and before any content or attribute-closing output of that
        // element; StAX writers throw IllegalStateException otherwise. All four declarations are
        // written on every call, whatever defaultNamespacePrefixesAlreadySet found.
        writer.writeNamespace("dc", "http://purl.org/dc/elements/1.1/");
        writer.writeNamespace("dcterms", "http://purl.org/dc/terms/");
        writer.writeNamespace("vCard", "http://www.w3.org/2001/vcard-rdf/3.0#");
        // The prefixes and URIs written here mirror the bindings in
        // defaultNamespacePrefixesAlreadySet, with the CMAP URI again declared as the default
        // namespace rather than under PREFIX. Editing one method without the other leaves the
        // writer's bindings and the written declarations out of step.
        writer.writeDefaultNamespace(NAMESPACE);
    }

    /*
     * ROOT ELEMENT
     */ public static final QName CMAP = new QName(NAMESPACE, "cmap", PREFIX);

    /*
     * RESOURCE_META ELEMENT
     */ public static final QName RESOURCE_META = new QName(NAMESPACE, "res-meta", PREFIX);
    /**
     * A name read from a parser matches one of these constants when its namespace URI and local
     * part agree, even if the input document used some prefix other than PREFIX for the CMAP
     * namespace.
     */
    public static final QName CONTENT_TYPE = new QName(NAMESPACE, "content-type", PREFIX);
    public static final QName CONTENT = new QName(NAMESPACE, "content", PREFIX);

    /*
     * Used in many lists.
     */ public static final QName COUNT = new QName(NAMESPACE, "count", PREFIX);
    /**
     * The list counters and indexes are single constants shared by every list element that uses
     * them; nothing in the QName ties them to one particular list.
     */
    public static final QName TOTAL_COUNT = new QName(NAMESPACE, "total-count", PREFIX);
    public static final QName START_INDEX = new QName(NAMESPACE, "start-index", PREFIX);
    public static final QName END_INDEX = new QName(NAMESPACE, "end-index", PREFIX);

    /*
     * Used in many lists to describe a sort
     */ public static final QName SORT_AS = new QName(NAMESPACE, "sort-as", PREFIX);
    public static final QName SORT_DIR = new QName(NAMESPACE, "sort-dir", PREFIX);
    public static final QName SORT_BY = new QName(NAMESPACE, "sort-by", PREFIX);

    /*
     * For search results
     */ public static final QName TARGET_TITLE = new QName(NAMESPACE, "target-title", PREFIX);
    public static final QName TARGET_FORMAT = new QName(NAMESPACE, "target-format", PREFIX);
    public static final QName TARGET_IDENTIFIER = new QName(NAMESPACE, "target-identifier", PREFIX);
    public static final QName TARGET_TYPE = new QName(NAMESPACE, "target-type", PREFIX);
    public static final QName TARGET_LOCATION = new QName(NAMESPACE, "target-location", PREFIX);

    /*
     * CMAP TOP LEVEL ELEMENTS
     */
    public static final QName RESOURCE_META_LIST = new QName(NAMESPACE, "res-meta-list", PREFIX);
    public static final QName PART = new QName(NAMESPACE, "part", PREFIX);
    public static final QName PART_LIST = new QName(NAMESPACE, "part-list", PREFIX);
    public static final QName MAP = new QName(NAMESPACE, "map", PREFIX);

    /*
     * RESOURCE_META ATTRIBUTES
     */
    public static final QName ROOT_ID = new QName(NAMESPACE, "root-id", PREFIX);

    public static final QName HEADER = new QName(NAMESPACE, "header", PREFIX);
    public static final QName FOOTER = new QName(NAMESPACE, "footer", PREFIX);

    public static final QName WIDTH = new QName(NAMESPACE, "width", PREFIX);
    public static final QName HEIGHT = new QName(NAMESPACE, "height", PREFIX);
    /**
     * Local parts must match character for character, since QName comparison uses String equality
     * with no case folding or normalisation. An input name such as Default-Stylesheet-Id would not
     * match this constant.
     */
    public static final QName DEFAULT_STYLESHEET_ID = new QName(NAMESPACE, "default-stylesheet-id", PREFIX);

    /*
     * MAP SPECIFIC ELEMENTS
     */
    public static final QName CONCEPT_LIST = new QName(NAMESPACE, "concept-list", PREFIX);
    public static final QName LINKING_PHRASE_LIST = new QName(NAMESPACE, "linking-phrase-list", PREFIX);
    public static final QName CONNECTION_LIST = new QName(NAMESPACE, "connection-list", PREFIX);

    /*
     * MAP CONCEPT ELEMENTS
     */
    public static final QName CONCEPT = new QName(NAMESPACE, "concept", PREFIX);

    public static final QName LINKING_PHRASE = new QName(NAMESPACE, "linking-phrase");

    /**
     * ID, PARENT_ID and LABEL are plain names in the CMAP namespace with no link to concept in
     * their QName; the grouping under the heading above is only textual.
     */
    public static final QName ID = new QName(NAMESPACE, "id", PREFIX);
    public static final QName PARENT_ID = new QName(NAMESPACE, "parent-id", PREFIX);
    public static final QName LABEL = new QName(NAMESPACE, "label", PREFIX);
    public static final QName SHORT_COMMENT = new QName(NAMESPACE, "short-comment", PREFIX);
    public static final QName LONG_COMMENT = new QName(NAMESPACE, "long-comment", PREFIX);
    public static final QName URI = new QName(NAMESPACE, "uri", PREFIX);

    /*
     * MAP CONNECTION ELEMENTS
     */
    public static final QName CONNECTION = new QName(NAMESPACE, "connection", PREFIX);

    public static final QName FROM_ID = new QName(NAMESPACE, "from-id", PREFIX);
    public static final QName TO_ID = new QName(NAMESPACE, "to-id", PREFIX);
    /**
     * IS_BIDIRECTIONAL is the only local part in this class written in camel case rather than
     * lower case with hyphens, so input must spell it isBidirectional exactly for a match.
     */
    public static final QName IS_BIDIRECTIONAL = new QName(NAMESPACE, "isBidirectional", PREFIX);


    /*
     * RESOURCE ELEMENT(LIST)S
     */
    public static final QName RESOURCE_GROUP_LIST = new QName(NAMESPACE, "resource-group-list", PREFIX);
    public static final QName RESOURCE_GROUP = new QName(NAMESPACE, "resource-group", PREFIX);
    public static final QName GROUP_TYPE = new QName(NAMESPACE, "group-type", PREFIX);
    public static final QName RESOURCE = new QName(NAMESPACE, "resource", PREFIX);
    public static final QName DESCRIPTION = new QName(NAMESPACE, "description", PREFIX);
    public static final QName RESOURCE_NAME = new QName(NAMESPACE, "resource-name", PREFIX);
    public static final QName RESOURCE_MIMETYPE = new QName(NAMESPACE, "resource-mimetype", PREFIX);
    public static final QName RESOURCE_SERVER_ID = new QName(NAMESPACE, "resource-server-id", PREFIX);
    public static final QName RESOURCE_FOLDER_ID = new QName(NAMESPACE, "resource-folder-id", PREFIX);
    /**
     * RESOURCE_ID and CMAP_RESOURCE_ID are distinct names, resource-id and cmap-resource-id, and
     * never compare equal to each other.
     */
    public static final QName RESOURCE_ID = new QName(NAMESPACE, "resource-id", PREFIX);
    public static final QName RESOURCE_URL = new QName(NAMESPACE, "resource-url", PREFIX);

    /*
     * PROPOSITION ELEMENT(LIST)S
     */
    public static final QName FOCUS_ENTITY_ID = new QName(NAMESPACE, "focus-entity-id", PREFIX);
    public static final QName PROPOSITION_LIST = new QName(NAMESPACE, "proposition-list", PREFIX);
    public static final QName NOT_A_PROPOSITION_LIST = new QName(NAMESPACE, "not-a-proposition-list", PREFIX);
    public static final QName PROPOSITION = new QName(NAMESPACE, "proposition", PREFIX);
    public static final QName PROP_CONN = new QName(NAMESPACE, "prop-conn", PREFIX);
    public static final QName CONN_ID = new QName(NAMESPACE, "conn-id", PREFIX);

    /*
     * APPEARANCE ELEMENT(LIST)S
     */
    public static final QName CONCEPT_APPEARANCE_LIST = new QName(NAMESPACE, "concept-appearance-list", PREFIX);
    public static final QName LINKING_PHRASE_APPEARANCE_LIST = new QName(NAMESPACE, "linking-phrase-appearance-list", PREFIX);
    public static final QName CONCEPT_APPEARANCE = new QName(NAMESPACE, "concept-appearance", PREFIX);
    public static final QName LINKING_PHRASE_APPEARANCE = new QName(NAMESPACE, "linking-phrase-appearance", PREFIX);
    public static final QName X = new QName(NAMESPACE, "x", PREFIX);
    public static final QName Y = new QName(NAMESPACE, "y", PREFIX);
    public static final QName EXPANDED = new QName(NAMESPACE, "expanded", PREFIX);
    public static final QName DRAW_ORDER = new QName(NAMESPACE, "draw-order", PREFIX);

    // font
    public static final QName FONT_NAME = new QName(NAMESPACE, "font-name", PREFIX);
    public static final QName FONT_SIZE = new QName(NAMESPACE, "font-size", PREFIX);
    public static final QName FONT_STYLE = new QName(NAMESPACE, "font-style", PREFIX);

    // appearance
    public static final QName FONT_COLOR = new QName(NAMESPACE, "font-color", PREFIX);
    public static final QName TEXT_MARGIN = new QName(NAMESPACE, "text-margin", PREFIX);
    public static final QName TEXT_ALIGNMENT = new QName(NAMESPACE, "text-alignment", PREFIX);
    public static final QName BACKGROUND_COLOR = new QName(NAMESPACE, "background-color", PREFIX);
    public static final QName BACKGROUND_IMAGE = new QName(NAMESPACE, "background-image", PREFIX);
    public static final QName BACKGROUND_IMAGE_STYLE = new QName(NAMESPACE, "background-image-style", PREFIX);
    public static final QName BORDER_COLOR = new QName(NAMESPACE, "border-color", PREFIX);
    public static final QName BORDER_STYLE = new QName(NAMESPACE, "border-style", PREFIX);
    public static final QName BORDER_THICKNESS = new QName(NAMESPACE, "border-thickness", PREFIX);
    public static final QName BORDER_SHAPE = new QName(NAMESPACE, "border-shape", PREFIX);
    public static final QName SHADOW_COLOR = new QName(NAMESPACE, "shadow-color", PREFIX);

    /*
     * CONNECTION APPEARANCE ELEMENTS
     */
    public static final QName STYLESHEET_ID = new QName(NAMESPACE, "stylesheet-id", PREFIX);
    public static final QName LOCALIZED_STYLE = new QName(NAMESPACE, "localized-style", PREFIX);
    public static final QName BEGIN = new QName(NAMESPACE, "begin", PREFIX);
    public static final QName END = new QName(NAMESPACE, "end", PREFIX);

    public static final QName CONNECTION_APPEARANCE_LIST = new QName(NAMESPACE, "connection-appearance-list", PREFIX);
    public static final QName CONNECTION_APPEARANCE = new QName(NAMESPACE, "connection-appearance", PREFIX);
    public static final QName FROM_POS = new QName(NAMESPACE, "from-pos", PREFIX);
    public static final QName TO_POS = new QName(NAMESPACE, "to-pos", PREFIX);
    public static final QName COLOR = new QName(NAMESPACE, "color", PREFIX);
    public static final QName STYLE = new QName(NAMESPACE, "style", PREFIX);
    public static final QName THICKNESS = new QName(NAMESPACE, "thickness", PREFIX);
    /**
     * TYPE has the bare local part type, distinct from GROUP_TYPE, CONTENT_TYPE and TARGET_TYPE,
     * which each carry their own hyphenated local part.
     */
    public static final QName TYPE = new QName(NAMESPACE, "type", PREFIX);
    public static final QName ARROWHEAD = new QName(NAMESPACE, "arrowhead", PREFIX);

    /*
     * RESOURCE APPEARANCE ELEMENTS
     */
    public static final QName RESOURCE_APPEARANCE_LIST = new QName(NAMESPACE, "resource-appearance-list", PREFIX);
    /**
     * QName equality uses only the URI and the local part. This constant therefore differs from
     * RESOURCE_APPEARANCE_LIST by its local part alone.
     */
    public static final QName RESOURCE_APPEARANCE = new QName(NAMESPACE, "resource-appearance", PREFIX);

    /*
     * APPEARANCE CONTROL POINT ELEMENTS
     */
    public static final QName CONTROL_POINT = new QName(NAMESPACE, "control-point", PREFIX);

    /*
     * STYLESHEET ELEMENTS
     */
    public static final QName STYLE_SHEET_LIST = new QName(NAMESPACE, "style-sheet-list", PREFIX);
    public static final QName STYLE_SHEET = new QName(NAMESPACE, "style-sheet", PREFIX);

    // stylesheet parts
    public static final QName NAME = new QName(NAMESPACE, "name", PREFIX);
    /**
     * NAME is equal to PRES_NAME and PRES_SLIDE_NAME, because all three use the local part name in
     * NAMESPACE. A lookup keyed by QName cannot tell them apart, and a hash map given more than
     * one of them as keys keeps a single entry.
     */
    public static final QName MAP_STYLE = new QName(NAMESPACE, "map-style", PREFIX);
    public static final QName IMAGE_STYLE = new QName(NAMESPACE, "image-style", PREFIX);
    public static final QName IMAGE_TOP_LEFT = new QName(NAMESPACE, "image-top-left", PREFIX);
    public static final QName IMAGE_BOTTOM_RIGHT = new QName(NAMESPACE, "image-bottom-right", PREFIX);
    public static final QName CONCEPT_STYLE = new QName(NAMESPACE, "concept-style", PREFIX);
    public static final QName LINKING_PHRASE_STYLE = new QName(NAMESPACE, "linking-phrase-style", PREFIX);
    public static final QName CONNECTION_STYLE = new QName(NAMESPACE, "connection-style", PREFIX);
    public static final QName RESOURCE_STYLE = new QName(NAMESPACE, "resource-style", PREFIX);

    /*
     * EXTRA PROPERTIES ELEMENTS
     */
    public static final QName EXTRA_PROPERTIES_LIST = new QName(NAMESPACE, "extra-properties-list", PREFIX);
    public static final QName PROPERTY_LIST = new QName(NAMESPACE, "property-list", PREFIX);
    public static final QName PROPERTY = new QName(NAMESPACE, "property", PREFIX);
    public static final QName KEY = new QName(NAMESPACE, "key", PREFIX);
    public static final QName VALUE = new QName(NAMESPACE, "value", PREFIX);

    /*
     * EXTRA GRAPHICAL PROPERTIES ELEMENTS
     */
    public static final QName EXTRA_GRAPHICAL_PROPERTIES_LIST = new QName(NAMESPACE, "extra-graphical-properties-list", PREFIX);
    public static final QName IMAGE_LIST = new QName(NAMESPACE, "image-list", PREFIX);
    public static final QName IMAGE = new QName(NAMESPACE, "image", PREFIX);
    public static final QName BYTES = new QName(NAMESPACE, "bytes", PREFIX);

    /*
     * Drop Target Info for Maps
     */
    public static final QName DT_PART = new QName(NAMESPACE, "dt-part", PREFIX);
    public static final QName DT_LINK = new QName(NAMESPACE, "dt-link", PREFIX);
    public static final QName NODE_ID = new QName(NAMESPACE, "node-id", PREFIX);

    /*
     * Presentation Mode Attributes
     */
    public static final QName PRES_LIST = new QName(NAMESPACE, "presentation-list", PREFIX);
    /**
     * PRES_LIST_DEFAULT uses the bare local part default, which is distinct from
     * DEFAULT_STYLESHEET_ID and from every other constant here.
     */
    public static final QName PRES_LIST_DEFAULT = new QName(NAMESPACE, "default", PREFIX);

    public static final QName PRES = new QName(NAMESPACE, "presentation", PREFIX);
    /**
     * This constant is declared separately but is equal to NAME and PRES_SLIDE_NAME. An if-else
     * chain that compares a parsed name with equals against these three will always take whichever
     * branch tests first.
     */
    public static final QName PRES_NAME = new QName(NAMESPACE, "name", PREFIX);
    public static final QName PRES_SCALE = new QName(NAMESPACE, "scale", PREFIX);
    public static final QName PRES_TRANSPARENCY = new QName(NAMESPACE, "hidden-item-transparency", PREFIX);

    public static final QName PRES_SLIDE = new QName(NAMESPACE, "slide", PREFIX);
    public static final QName PRES_SLIDE_NAME = new QName(NAMESPACE, "name", PREFIX);
    public static final QName PRES_SLIDE_ORDER = new QName(NAMESPACE, "order", PREFIX);

    public static final QName PRES_SLIDE_ITEM = new QName(NAMESPACE, "slide-item", PREFIX);

    /*
     * SOUP ATTRIBUTES
     */
    public static final QName SOUP_PART = new QName(NAMESPACE, "soup-part", PREFIX);
    public static final QName USER_ID = new QName(NAMESPACE, "user-id", PREFIX);
    public static final QName USER_NAME = new QName(NAMESPACE, "user-name", PREFIX);
    public static final QName CURRENT_USER_ID = new QName(NAMESPACE, "current-user-id", PREFIX);
    public static final QName ANONYMOUS_PARTICIPATION = new QName(NAMESPACE, "anonymous-participation", PREFIX);
    public static final QName PASSWORD = new QName(NAMESPACE, "password", PREFIX);
    /**
     * PROPOSITION_COUNTER, CLAIM_COUNTER and PUBLISHER_COUNTER are names only; this class holds no
     * counter state and performs no counting.
     */
    public static final QName PROPOSITION_COUNTER = new QName(NAMESPACE, "proposition-counter", PREFIX);
    public static final QName MODIFICATION_HISTORY_INDEX = new QName(NAMESPACE, "modification-history-index", PREFIX);

    public static final QName CONNECTED = new QName(NAMESPACE, "connected", PREFIX);
    public static final QName USER_DISCONNECTED = new QName(NAMESPACE, "user-disconnected", PREFIX);

    public static final QName SHOW_PUBLISH_CONFIRMATION = new QName(NAMESPACE, "show-publish-confirmation", PREFIX);
    public static final QName SHOW_UNPUBLISH_CONFIRMATION = new QName(NAMESPACE, "show-unpublish-confirmation", PREFIX);

    public static final QName USER_SOUP_CLAIM_LIST = new QName(NAMESPACE, "user-soup-claim-list", PREFIX);
    public static final QName USER_SOUP_CLAIM = new QName(NAMESPACE, "user-soup-claim", PREFIX);
    public static final QName SEQUENCE_NUMBER = new QName(NAMESPACE, "sequence-number", PREFIX);
    public static final QName PUBLISHED = new QName(NAMESPACE, "published", PREFIX);
    public static final QName PUBLISHED_CLAIM_ID = new QName(NAMESPACE, "published-claim-id", PREFIX);

    public static final QName SOUP_PROPOSITION = new QName(NAMESPACE, "soup-proposition", PREFIX);

    public static final QName NODE_LIST = new QName(NAMESPACE, "node-list", PREFIX);
    public static final QName NODE = new QName(NAMESPACE, "node", PREFIX);

    // Soup state
    public static final QName SOUP_INFO = new QName(NAMESPACE, "soup-info", PREFIX);
    public static final QName ALLOW_ANONYMOUS_PARTICIPATION = new QName(NAMESPACE, "allow-anonymous-participation", PREFIX);
    public static final QName ALLOW_UNPUBLISHING = new QName(NAMESPACE, "allow-unpublishing", PREFIX);
    public static final QName CLAIM_COUNTER = new QName(NAMESPACE, "claim-counter", PREFIX);
    public static final QName SOUP_FILTER = new QName(NAMESPACE, "soup-filter", PREFIX);
    /**
     * Together with NAMESPACE and PREFIX, these two are the only String constants in the class.
     * They are text values to compare with String.equals rather than QNames, so no namespace
     * applies to them.
     */
    public static final String SOUP_FILTER_NONE = "none";
    public static final String SOUP_FILTER_TWO_OUT_OF_THREE = "two-out-of-three";

    public static final QName PUBLISHED_SOUP_CLAIM = new QName(NAMESPACE, "published-soup-claim", PREFIX);
    public static final QName PUBLISHER_COUNTER = new QName(NAMESPACE, "publisher-counter", PREFIX);
    public static final QName SOUP_CLAIM_PUBLISHER_INFO_LIST = new QName(NAMESPACE, "soup-claim-publisher-info-list", PREFIX);
    public static final QName SOUP_CLAIM_PUBLISHER_INFO = new QName(NAMESPACE, "soup-claim-publisher-info", PREFIX);
    public static final QName CMAP_RESOURCE_ID = new QName(NAMESPACE, "cmap-resource-id", PREFIX);
    public static final QName PUBLISHER_NUMBER = new QName(NAMESPACE, "publisher-number", PREFIX);

    // Soup drop targets
    public static final QName SOUP_DT_INFO = new QName(NAMESPACE, "soup-dt-info", PREFIX);

    /*
     * ANNOTATION ELEMENTS
     */
    public static final QName ANNOTATIONS = new QName(NAMESPACE, "annotations", PREFIX);
    /**
     * ANNOTATIONS and ANNOTATION_LIST are separate names, annotations and annotation-list, and a
     * name read as one never matches the other.
     */
    public static final QName ANNOTATION_LIST = new QName(NAMESPACE, "annotation-list", PREFIX);
    public static final QName ANNOTATION_APPEARANCE_LIST = new QName(NAMESPACE, "annotation-appearance-list", PREFIX);
    public static final QName ANNOTATION = new QName(NAMESPACE, "annotation", PREFIX);
    public static final QName TEXT = new QName(NAMESPACE, "text", PREFIX);
    public static final QName AUTHOR = new QName(NAMESPACE, "author", PREFIX);
    public static final QName EMAIL = new QName(NAMESPACE, "email", PREFIX);
    public static final QName ASSOCIATED_ENTITY = new QName(NAMESPACE, "associated-entity", PREFIX);
    /**
     * ENTITY_ID is distinct from ID and from FOCUS_ENTITY_ID; each of these compares equal only to
     * a name that carries its own local part in the CMAP namespace.
     */
    public static final QName ENTITY_ID = new QName(NAMESPACE, "entity-id", PREFIX);
    public static final QName ANNOTATION_APPEARANCE = new QName(NAMESPACE, "annotation-appearance", PREFIX);
}
