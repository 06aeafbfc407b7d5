// Stand-in for the Subversion client adapter's factory
// (org.tigris.subversion.svnclientadapter.javahl.JhlClientAdapterFactory), written from its callers
// in this project (the audit service). The clients it makes do the work through SVNKit.
package org.tigris.subversion.svnclientadapter.javahl;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;

public class JhlClientAdapterFactory {

    private static boolean _setUp = false;

    /** Makes the http(s)://, svn:// and file:// repository access available. */
    public static synchronized void setup() throws SVNClientException {
        if (_setUp)
            return;
        // Unlike the library's factory, which loads the native JavaHL libraries, this stub sets up
        // SVNKit's Java repository access.
        try {
            DAVRepositoryFactory.setup();
            SVNRepositoryFactoryImpl.setup();
            FSRepositoryFactory.setup();
            _setUp = true;
        } catch (RuntimeException xcp) {
            throw new SVNClientException(xcp);
        }
    }

    /** A new client; the client type name is not needed, there being one kind. */
    public static ISVNClientAdapter createSVNClient(String clientType) {
        return new SvnKitClientAdapter();
    }
}
