// Stand-in for the Subversion client adapter's log entry (org.tigris.subversion.svnclientadapter),
// written from its callers in this project (the audit service).
package org.tigris.subversion.svnclientadapter;

public interface ISVNLogMessage {

    /** The commit message. */
    String getMessage();

    /** The committed revision. */
    SVNRevision.Number getRevision();
}
