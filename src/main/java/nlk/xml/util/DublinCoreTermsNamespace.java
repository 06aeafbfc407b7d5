package nlk.xml.util;

import javax.xml.namespace.QName;

/**
 * The Dublin Core terms used beside the element set (http://purl.org/dc/terms/), bound to the
 * dcterms prefix as CXLNamespace binds it.
 */
public class DublinCoreTermsNamespace
{
	/**
	 * A different URI from the element set, so dcterms names never equal dc names with the same
	 * local part.
	 */
	public static final String NAMESPACE = "http://purl.org/dc/terms/";
	public static final String PREFIX = "dcterms";

	public static final QName CREATED = new QName(NAMESPACE, "created", PREFIX);
	public static final QName MODIFIED = new QName(NAMESPACE, "modified", PREFIX);
	public static final QName EXTENT = new QName(NAMESPACE, "extent", PREFIX);
	public static final QName RIGHTS_HOLDER = new QName(NAMESPACE, "rightsHolder", PREFIX);

	/**
	 * Holds constants only.
	 */
	private DublinCoreTermsNamespace()
	{
	}
}
