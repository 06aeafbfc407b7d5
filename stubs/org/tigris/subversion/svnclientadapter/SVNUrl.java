// Stand-in for the Subversion client adapter's repository URL (org.tigris.subversion.svnclientadapter),
// written from its callers in this project (the audit service).
package org.tigris.subversion.svnclientadapter;

import java.net.MalformedURLException;
import java.net.URI;

public class SVNUrl {

    private final String _url;

    /** url in its %-encoded form, e.g. "svn://host/repos/my%20proj"; a trailing "/" is dropped. */
    public SVNUrl(String url) throws MalformedURLException {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null)
                throw new MalformedURLException("No scheme in " + url);
        } catch (java.net.URISyntaxException xcp) {
            throw new MalformedURLException(xcp.getMessage());
        }
        _url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * This URL with one more path segment, encoded: ".../proj" and "a b.cmap" give
     * ".../proj/a%20b.cmap".
     */
    public SVNUrl appendPath(String segment) {
        try {
            return new SVNUrl(_url + "/" + new URI(null, null, "/" + segment, null).getRawPath().substring(1));
        } catch (Exception xcp) {
            throw new IllegalArgumentException(xcp.getMessage());
        }
    }

    /** The last segment, decoded: "a b.cmap" for ".../proj/a%20b.cmap". */
    public String getLastPathSegment() {
        String raw = _url.substring(_url.lastIndexOf('/') + 1);
        try {
            return new URI("/" + raw).getPath().substring(1);
        } catch (java.net.URISyntaxException xcp) {
            return raw;
        }
    }

    public String toString() {
        return _url;
    }

    public boolean equals(Object o) {
        return o instanceof SVNUrl && ((SVNUrl) o)._url.equals(_url);
    }

    public int hashCode() {
        return _url.hashCode();
    }
}
