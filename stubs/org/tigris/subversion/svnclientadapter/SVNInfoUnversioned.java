// Stand-in for the Subversion client adapter's "not under version control" information
// (org.tigris.subversion.svnclientadapter), written from its callers in this project.
package org.tigris.subversion.svnclientadapter;

import java.io.File;

public class SVNInfoUnversioned implements ISVNInfo {

    private final File _file;

    public SVNInfoUnversioned(File file) {
        _file = file;
    }

    public File getFile() {
        return _file;
    }

    /** An unversioned item has no repository URL. */
    public SVNUrl getUrl() {
        return null;
    }

    /** An unversioned item has no revision: -1. */
    public SVNRevision.Number getRevision() {
        return new SVNRevision.Number(-1);
    }
}
