// Stand-in for the Subversion client adapter's revision (org.tigris.subversion.svnclientadapter),
// written from its callers in this project (the audit service).
package org.tigris.subversion.svnclientadapter;

public class SVNRevision {

    /** The working copy's own, possibly modified, version. */
    public static final SVNRevision WORKING = new SVNRevision("WORKING");
    /** The newest revision in the repository. */
    public static final SVNRevision HEAD = new SVNRevision("HEAD");
    /** The first revision, 0. */
    public static final SVNRevision START = new Number(0);

    private final String _name;

    protected SVNRevision(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /** A revision given by its number. */
    public static class Number extends SVNRevision {

        private final long _number;

        public Number(long number) {
            super(String.valueOf(number));
            _number = number;
        }

        public long getNumber() {
            return _number;
        }
    }
}
