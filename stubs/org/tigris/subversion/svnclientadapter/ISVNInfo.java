// Stand-in for the Subversion client adapter's item information (org.tigris.subversion.svnclientadapter),
// written from its callers in this project (the audit service).
package org.tigris.subversion.svnclientadapter;

public interface ISVNInfo {

    /** Where the item lives in the repository; null when it has no URL. */
    SVNUrl getUrl();

    /** The item's revision; -1 for an item added but never committed. */
    SVNRevision.Number getRevision();
}
