/*
 * Holds one QName for each of the fifteen Dublin Core elements, each pairing NAMESPACE and PREFIX
 * with the element's local name, so code can name metadata elements without building them itself.
 */
package nlk.xml.util;

import javax.xml.namespace.QName;

/**
 * The Dublin Core element set (http://purl.org/dc/elements/1.1/), bound to the dc prefix as
 * CXLNamespace binds it.
 */
public class DublinCoreNamespace
{
	public static final String NAMESPACE = "http://purl.org/dc/elements/1.1/";
	/**
	 * QName equality compares only the namespace URI and local part, so the prefix only affects
	 * how the names are written out.
	 */
	public static final String PREFIX = "dc";

	/**
	 * Local names are the exact lowercase element names, so they must match the document's
	 * spelling.
	 */
	public static final QName TITLE = new QName(NAMESPACE, "title", PREFIX);
	public static final QName CREATOR = new QName(NAMESPACE, "creator", PREFIX);
	public static final QName SUBJECT = new QName(NAMESPACE, "subject", PREFIX);
	public static final QName DESCRIPTION = new QName(NAMESPACE, "description", PREFIX);
	public static final QName PUBLISHER = new QName(NAMESPACE, "publisher", PREFIX);
	public static final QName CONTRIBUTOR = new QName(NAMESPACE, "contributor", PREFIX);
	public static final QName DATE = new QName(NAMESPACE, "date", PREFIX);
	public static final QName TYPE = new QName(NAMESPACE, "type", PREFIX);
	public static final QName FORMAT = new QName(NAMESPACE, "format", PREFIX);
	public static final QName IDENTIFIER = new QName(NAMESPACE, "identifier", PREFIX);
	public static final QName SOURCE = new QName(NAMESPACE, "source", PREFIX);
	public static final QName LANGUAGE = new QName(NAMESPACE, "language", PREFIX);
	public static final QName RELATION = new QName(NAMESPACE, "relation", PREFIX);
	public static final QName COVERAGE = new QName(NAMESPACE, "coverage", PREFIX);
	public static final QName RIGHTS = new QName(NAMESPACE, "rights", PREFIX);

	/**
	 * Private so the class is never instantiated; it only holds constants.
	 */
	private DublinCoreNamespace()
	{
	}
}
