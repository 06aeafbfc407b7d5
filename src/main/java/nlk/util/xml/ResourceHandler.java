package nlk.util.xml;

import java.io.IOException;
import java.net.URL;

import nlk.base.ResourceLink;

/**
 * Translates between the resources a map links to and URLs written in an XML export: while
 * writing, a resource link becomes the URL to put in the document (copying the resource beside
 * it if needed); while reading, a URL of the document becomes a resource link again
 * (importing the resource if needed).
 */
public interface ResourceHandler
{
	/**
	 * Writing direction: the URL to put in the document for this link.
	 */
	URL resource(ResourceLink resourceLink) throws IOException;

	/**
	 * Reading direction: the reverse of the overload above, turning a document URL back into a
	 * link.
	 */
	ResourceLink resource(URL url) throws IOException;
}
