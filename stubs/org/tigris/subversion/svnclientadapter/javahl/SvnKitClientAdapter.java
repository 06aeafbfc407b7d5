// Part of the stand-in for the Subversion client adapter (org.tigris.subversion.svnclientadapter):
// the client JhlClientAdapterFactory makes, handing each call on to SVNKit.
package org.tigris.subversion.svnclientadapter.javahl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNInfo;
import org.tigris.subversion.svnclientadapter.ISVNLogMessage;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.SVNInfoUnversioned;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCopySource;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * One client serves the audit service's listener and its requests, on several threads; SVNKit's
 * client manager is not made for use by two threads at once, so its calls are taken one at a time.
 */
class SvnKitClientAdapter implements ISVNClientAdapter {

    private String _username = null;
    private String _password = null;
    private SVNClientManager _manager = null;

    /** The SVNKit client, made again after the credentials change. */
    private synchronized SVNClientManager manager() {
        if (_manager == null) {
            if (_username != null)
                _manager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
                        SVNWCUtil.createDefaultAuthenticationManager(_username,
                                _password == null ? new char[0] : _password.toCharArray()));
            else
                _manager = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
                        SVNWCUtil.createDefaultAuthenticationManager());
        }
        return _manager;
    }

    public synchronized void setUsername(String username) {
        _username = username;
        _manager = null;
    }

    public synchronized void setPassword(String password) {
        _password = password;
        _manager = null;
    }

    public synchronized ISVNInfo getInfoFromWorkingCopy(File path) throws SVNClientException {
        try {
            return new Info(manager().getWCClient().doInfo(path, org.tmatesoft.svn.core.wc.SVNRevision.UNDEFINED));
        } catch (SVNException xcp) {
            if (isUnversioned(xcp))
                return new SVNInfoUnversioned(path);
            throw new SVNClientException(xcp);
        }
    }

    /** The working copy knows what the audit service asks (URL and revision), so it is read there. */
    public ISVNInfo getInfo(File path) throws SVNClientException {
        return getInfoFromWorkingCopy(path);
    }

    public synchronized void addDirectory(File dir, boolean recurse) throws SVNClientException {
        try {
            manager().getWCClient().doAdd(dir, false, false, false,
                    recurse ? SVNDepth.INFINITY : SVNDepth.EMPTY, false, false);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    public synchronized void addFile(File file) throws SVNClientException {
        try {
            manager().getWCClient().doAdd(file, false, false, false, SVNDepth.EMPTY, false, false);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    public synchronized long commit(File[] paths, String message, boolean recurse) throws SVNClientException {
        try {
            return manager().getCommitClient().doCommit(paths, false, message, null, null, false, false,
                    recurse ? SVNDepth.INFINITY : SVNDepth.EMPTY).getNewRevision();
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    public synchronized ISVNLogMessage[] getLogMessages(File path, SVNRevision from, SVNRevision to) throws SVNClientException {
        LogCollector lc = new LogCollector();
        try {
            manager().getLogClient().doLog(new File[] { path }, toSvnKit(from), toSvnKit(to), false, false, 0, lc);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
        return lc.messages();
    }

    public synchronized ISVNLogMessage[] getLogMessages(SVNUrl url, SVNRevision from, SVNRevision to) throws SVNClientException {
        LogCollector lc = new LogCollector();
        try {
            manager().getLogClient().doLog(toSvnKit(url), new String[] { "" },
                    org.tmatesoft.svn.core.wc.SVNRevision.HEAD, toSvnKit(from), toSvnKit(to), false, false, 0, lc);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
        return lc.messages();
    }

    public synchronized InputStream getContent(File path, SVNRevision revision) throws SVNClientException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            manager().getWCClient().doGetFileContents(path, org.tmatesoft.svn.core.wc.SVNRevision.UNDEFINED,
                    toSvnKit(revision), false, bos);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
        return new ByteArrayInputStream(bos.toByteArray());
    }

    public synchronized void lock(File[] paths, String comment, boolean force) throws SVNClientException {
        try {
            manager().getWCClient().doLock(paths, force, comment);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    public synchronized void copy(File path, SVNUrl url, String message) throws SVNClientException {
        SVNCopySource[] sources = { new SVNCopySource(org.tmatesoft.svn.core.wc.SVNRevision.WORKING,
                org.tmatesoft.svn.core.wc.SVNRevision.WORKING, path) };
        try {
            manager().getCopyClient().doCopy(sources, toSvnKit(url), false, false, true, message, null);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    public synchronized void remove(SVNUrl[] urls, String message) throws SVNClientException {
        SVNURL[] svnUrls = new SVNURL[urls.length];
        for (int i = 0; i < urls.length; i++)
            svnUrls[i] = toSvnKit(urls[i]);
        try {
            manager().getCommitClient().doDelete(svnUrls, message);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    public synchronized void update(File path, SVNRevision revision, boolean recurse) throws SVNClientException {
        try {
            manager().getUpdateClient().doUpdate(path, toSvnKit(revision), recurse);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    public synchronized void propertySet(File path, String name, String value, boolean recurse) throws SVNClientException {
        try {
            manager().getWCClient().doSetProperty(path, name, SVNPropertyValue.create(value), false,
                    recurse ? SVNDepth.INFINITY : SVNDepth.EMPTY, null, null);
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    //--- conversions ---

    /** SVNKit's errors for a path that is not under version control. */
    private static boolean isUnversioned(SVNException xcp) {
        SVNErrorCode code = xcp.getErrorMessage().getErrorCode();
        return code == SVNErrorCode.WC_PATH_NOT_FOUND || code == SVNErrorCode.WC_NOT_WORKING_COPY
                || code == SVNErrorCode.ENTRY_NOT_FOUND || code == SVNErrorCode.UNVERSIONED_RESOURCE;
    }

    private static org.tmatesoft.svn.core.wc.SVNRevision toSvnKit(SVNRevision rev) {
        if (rev instanceof SVNRevision.Number)
            return org.tmatesoft.svn.core.wc.SVNRevision.create(((SVNRevision.Number) rev).getNumber());
        if (rev == SVNRevision.WORKING)
            return org.tmatesoft.svn.core.wc.SVNRevision.WORKING;
        // Any revision other than a number or WORKING falls through to HEAD here, so BASE,
        // COMMITTED, PREVIOUS or a date revision asks for the newest one in this stub, unlike the
        // adapter library, where each of those kinds of SVNRevision names its own revision.
        return org.tmatesoft.svn.core.wc.SVNRevision.HEAD;
    }

    private static SVNURL toSvnKit(SVNUrl url) throws SVNClientException {
        try {
            return SVNURL.parseURIEncoded(url.toString());
        } catch (SVNException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    /** SVNKit's item information seen through ISVNInfo. */
    private static class Info implements ISVNInfo {
        private final SVNUrl _url;
        private final SVNRevision.Number _revision;

        Info(SVNInfo info) throws SVNClientException {
            try {
                _url = info.getURL() == null ? null : new SVNUrl(info.getURL().toString());
            } catch (MalformedURLException xcp) {
                throw new SVNClientException(xcp);
            }
            _revision = new SVNRevision.Number(info.getRevision() == null ? -1 : info.getRevision().getNumber());
        }

        public SVNUrl getUrl() {
            return _url;
        }

        public SVNRevision.Number getRevision() {
            return _revision;
        }
    }

    /** Gathers the log entries SVNKit hands over, in the order it gives them. */
    private static class LogCollector implements ISVNLogEntryHandler {
        private final List _messages = new ArrayList();

        public void handleLogEntry(final SVNLogEntry entry) {
            _messages.add(new ISVNLogMessage() {
                public String getMessage() {
                    return entry.getMessage();
                }

                public SVNRevision.Number getRevision() {
                    return new SVNRevision.Number(entry.getRevision());
                }
            });
        }

        ISVNLogMessage[] messages() {
            return (ISVNLogMessage[]) _messages.toArray(new ISVNLogMessage[_messages.size()]);
        }
    }
}
