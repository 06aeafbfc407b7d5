// Stand-in for the Subversion client adapter's error (org.tigris.subversion.svnclientadapter),
// written from its callers in this project (the audit service).
package org.tigris.subversion.svnclientadapter;

public class SVNClientException extends Exception {

    public SVNClientException(String message) {
        super(message);
    }

    public SVNClientException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
