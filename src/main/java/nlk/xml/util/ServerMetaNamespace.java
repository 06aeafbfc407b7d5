package nlk.xml.util;

import javax.xml.namespace.QName;

/**
 * Elements of the server description documents: one server-meta element per server (its
 * properties as attributes), inside a server-meta-list for several.
 */
public class ServerMetaNamespace
{
	/**
	 * The QNames below compare by this URI and the local name; the sm prefix does not take part.
	 */
	public static final String NAMESPACE = "http://cmap.quadenia.us/xml/server-meta/";
	public static final String PREFIX = "sm";

	public static final QName SERVER_META = new QName(NAMESPACE, "server-meta", PREFIX);
	public static final QName SERVER_META_LIST = new QName(NAMESPACE, "server-meta-list", PREFIX);

	private ServerMetaNamespace()
	{
	}
}
