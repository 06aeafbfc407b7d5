package nlk.xml.util;

import javax.xml.namespace.QName;

/**
 * The vCard RDF vocabulary (http://www.w3.org/2001/vcard-rdf/3.0#), bound to the vCard prefix
 * as CXLNamespace binds it: formatted name, e-mail, and organisation with its name inside.
 */
public class vCardNamespace
{
	/**
	 * Ends with '#', so the full name is this URI plus the local part, for example ending in
	 * "#FN".
	 */
	public static final String NAMESPACE = "http://www.w3.org/2001/vcard-rdf/3.0#";
	public static final String PREFIX = "vCard";

	public static final QName FN = new QName(NAMESPACE, "FN", PREFIX);
	public static final QName EMAIL = new QName(NAMESPACE, "EMAIL", PREFIX);
	public static final QName ORG = new QName(NAMESPACE, "ORG", PREFIX);
	/**
	 * The local part is "Orgname" exactly as written; this element sits inside ORG.
	 */
	public static final QName ORG_NAME = new QName(NAMESPACE, "Orgname", PREFIX);

	private vCardNamespace()
	{
	}
}
