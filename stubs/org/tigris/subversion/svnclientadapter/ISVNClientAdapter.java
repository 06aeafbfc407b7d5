// Stand-in for the Subversion client adapter's client (org.tigris.subversion.svnclientadapter),
// written from its callers in this project (the audit service); javahl.JhlClientAdapterFactory
// makes one that does the work through SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.io.File;
import java.io.InputStream;

public interface ISVNClientAdapter {

    void setUsername(String username);

    void setPassword(String password);

    /** Information from the working copy alone; SVNInfoUnversioned for an unversioned path. */
    ISVNInfo getInfoFromWorkingCopy(File path) throws SVNClientException;

    /** Information about a path; SVNInfoUnversioned for an unversioned path. */
    ISVNInfo getInfo(File path) throws SVNClientException;

    /** Schedules a directory for addition, with its contents when recurse is true. */
    void addDirectory(File dir, boolean recurse) throws SVNClientException;

    /** Schedules a file for addition. */
    void addFile(File file) throws SVNClientException;

    /** Commits the paths; returns the new revision, or -1 when there was nothing to commit. */
    long commit(File[] paths, String message, boolean recurse) throws SVNClientException;

    /** The log entries of path between two revisions, in that order. */
    ISVNLogMessage[] getLogMessages(File path, SVNRevision from, SVNRevision to) throws SVNClientException;

    /** The log entries of url between two revisions, in that order. */
    ISVNLogMessage[] getLogMessages(SVNUrl url, SVNRevision from, SVNRevision to) throws SVNClientException;

    /** The content of path as it was at revision. */
    InputStream getContent(File path, SVNRevision revision) throws SVNClientException;

    void lock(File[] paths, String comment, boolean force) throws SVNClientException;

    /** Copies the working copy path to url in the repository, as one commit. */
    void copy(File path, SVNUrl url, String message) throws SVNClientException;

    /** Deletes the urls from the repository, as one commit. */
    void remove(SVNUrl[] urls, String message) throws SVNClientException;

    void update(File path, SVNRevision revision, boolean recurse) throws SVNClientException;

    void propertySet(File path, String name, String value, boolean recurse) throws SVNClientException;
}
