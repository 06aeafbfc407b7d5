package nlk.util.xml.xcm;

/**
 * Element and attribute names of the XCM format: a conceptMap element holding one
 * storableObject element (id, subclass) per object of the map, each holding one property
 * element (name, subclass, encoding) per stored value.
 */
public interface XCMVocabulary
{
	/**
	 * The root element; it holds one storableObject child per object of the map.
	 */
	String CONCEPT_MAP = "conceptMap";
	String STORABLE_OBJECT = "storableObject";
	String PROPERTY = "property";

	/**
	 * Attributes of storableObject (id, subclass) and of property (name, subclass, encoding).
	 */
	String ID = "id";
	String SUBCLASS = "subclass";
	String NAME = "name";
	String ENCODING = "encoding";

	/** Prefix that marks the concept map's own id in a document. */
	String MAP_ID_PREFIX = "map:";
}
