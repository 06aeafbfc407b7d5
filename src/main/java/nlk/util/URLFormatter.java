package nlk.util;

import java.net.URL;
import java.util.Map;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

/**
 * URLFormatter organizes common access to constructing URLs.
 */
public class URLFormatter {

    /**
     * Generate a URL from variables found in a reference object.
     * Useful when the resource's server is unknown.
     */
    public static String generateUnknownLongURL( ObjectId sid,
            ObjectId rid, String filename ) {

            // The host may be "unknown.<sid>" when the server is not in the ServerList. The port
            // 4747 and servlet path are fixed.
            StringBuffer sbuf = new StringBuffer();

            // First, build the servlet + args URL string...
            sbuf.append( "http://" + getHostname( sid )
                + ":4747/servlet/SBReadResourceServlet?rid=" );
            sbuf.append( rid.toString() );
            // A null filename adds no parameters. ".cmap" adds the htmltext part, ".url" adds
            // redirect, and any other extension adds nothing.
            if (filename != null) {
                if (filename.endsWith( ".cmap" )){
                    sbuf.append( "&partName=htmltext" );
                }else if (filename.endsWith( ".url" )){
                    sbuf.append( "&redirect" );
                }
            }
            return sbuf.toString();
    }


    /** Generate a URL from a file resource identifier. */
    public static String generateFileURLFromResourceId( ObjectId resourceId ) {
        if ( resourceId == null )
            throw( new NullPointerException( "resourceId" ) );
        // An unknown resource path makes generateFileURL return null rather than throw.
        return generateFileURL( ProjectManager.findResourcePathname( resourceId ) );
    }

    /** Generate a file URL from a filesystem path. */
    public static String generateFileURL( String pathname ) {
        if ( pathname == null )
            return null;
        StringBuffer sbuf = new StringBuffer( 128 );
        sbuf.append( "file:///" );
        String preEncodedPathname = pathname.replaceAll( "\\\\","/" );
        sbuf.append( preEncodedPathname );
        return sbuf.toString();
    }

    /**
     * When set, this map replaces the ServerList lookup in the four-argument generateURL entirely.
     * When null, the ServerList is used.
     */
    private static Map<String, String> _serverListExt = null;

    /** Set a map of Server ID -> Server URL. This is the external server's URL, if you will.*/
    public static void setServerListExt( Map<String, String> serverIdToUrl )
    {
    	_serverListExt = serverIdToUrl;
    }

    /**
     * Generate a URL from variables found in a reference object.
     * Servers of version 5 or lower get the servlet form, newer ones the "/rid=" form.
     */
    public static String generateURL( ObjectId urlSID, ObjectId rid,
        String filename, int version ) {
        if ( urlSID == null )
            throw( new NullPointerException( "urlSID" ) );

        // Resources on this machine's own non-remote server get a file: URL instead of an HTTP
        // one.
        if ( !_privServer.isRemote() && urlSID.equals( _privServer.getServerId() ) )
            return generateFileURLFromResourceId( rid );

		String cmapServerUrl = null;

		if (_serverListExt != null) {
			cmapServerUrl = _serverListExt.get(urlSID.toString());
		} else {
			ServerList slist = ServerList.getServerList();
			ServerInfo urlServerInfo = slist.getServerInfo(urlSID);
			if (urlServerInfo != null)
				cmapServerUrl = urlServerInfo.getServerURL();
		}

        // A server with no known URL falls back to the long servlet form on port 4747.
        if ( cmapServerUrl == null )
            return generateUnknownLongURL( urlSID, rid, filename );

        // First, build the servlet + args URL string...
        StringBuffer sbuf = new StringBuffer();

        sbuf.append( cmapServerUrl );

        if (version <= 5)
        {
            sbuf.append( "/servlet/SBReadResourceServlet?rid=" );
            sbuf.append( rid.toString() );
            if (filename != null) {
                if (filename.endsWith( ".cmap" )){
                    sbuf.append( "&partName=htmltext" );
                }
                else if (filename.endsWith( ".url" )){
                    sbuf.append( "&redirect" );
                }
            }
        }
        else
        {
            sbuf.append( "/rid=" );
            sbuf.append( rid.toString() );

            // An empty filename is treated like null, so the URL ends at the rid.
            if ( filename != null && !filename.equals( "" ) )
            {
            	String encodedFilename = URLUTF8Encoder.encode( filename, false, true );
                sbuf.append( "/" );
                sbuf.append( encodedFilename );

                // The raw filename is tested. In this form the redirect flag starts the query with
                // '?', not '&'.
                if ( filename.endsWith( ".url" ) )
	                sbuf.append( "?redirect" );
            }
        }

        return sbuf.toString();
    }

    /**
     * Gets a URL-prefix (from the protocol through the main request path).
     * @param url The full URL.
     * @return The URL portion before the request path.
     */
    public static String getURLPrefix( URL url ) {
        String portString = "";
        // Port -1 (none given) and ports up to 80 are omitted. For example, 8080 yields ":8080".
        if ( url.getPort() > 80 ) {
            portString = ":" + Integer.valueOf( url.getPort() ).toString();
        }
        return url.getProtocol() + "://" + url.getHost() + portString;
    }

    /**
     * Generate a URL from component parts.
     * The port is omitted when it is "80".
     */
    public static String generateHttpURL( String serverHostname,
            String webPort, String ridStr, String filename ) {
        StringBuffer sbuf = new StringBuffer( 128 );
        sbuf.append( "http://" + serverHostname );
        // webPort must not be null. It is compared as text, so only exactly "80" is dropped.
        if (!webPort.equals( "80" )) {
            sbuf.append( ":" + webPort );
        }
        sbuf.append ( "/");


        sbuf.append( "rid=" + ridStr );
        // The filename is encoded before the emptiness check, so the check applies to the encoded
        // result.
        String encodedFilename = URLUTF8Encoder.encode( filename, false, true );
        if ( encodedFilename != null && !encodedFilename.equals( "" ) ) {
            sbuf.append( "/" );
            sbuf.append( encodedFilename );
        }
        return sbuf.toString();
    }

    /**
     * Generate a URL if the server is known.
     */
    public static String generateURLIfKnown( ObjectId urlSID, ObjectId rid, String filename) {
        if ( urlSID == null )
            throw( new NullPointerException( "urlSID" ) );
        ServerList slist = ServerList.getServerList();
        ServerInfo urlServerInfo = slist.getServerInfo( urlSID );

        if (urlServerInfo==null)
            return null;

        int version = urlServerInfo.getDeveloperVersion();
        // The version is capped at 6 because generateURL only distinguishes 5 or lower from
        // anything newer.
        version = Math.min( version, 6 );
        return generateURL( urlSID, rid, filename, version );
    }

    /**
     * Generate a URL from referenced parts.
     */
    public static String generateURL( ObjectId urlSID, ObjectId rid, String filename ) {
        if ( urlSID == null )
            throw( new NullPointerException( "urlSID" ) );
        ServerList slist = ServerList.getServerList();
        ServerInfo urlServerInfo = slist.getServerInfo( urlSID );

        if (urlServerInfo==null)
            return generateUnknownLongURL( urlSID, rid, filename );

        int version = urlServerInfo.getDeveloperVersion();
        version = Math.min( version, 6 );
        return generateURL( urlSID, rid, filename, version );
    }

    /**
     * Generate URL given a destination server server service ID, and a ResourceLink.
     */
    public static String generateURL( ObjectId dstSID, ResourceLink rl ) {
        ResourceReference rRef = rl.getResourceReferenceRef();
        ObjectId sid = rRef.getServerId();
        ObjectId rid = rRef.getResourceId();
        String filename = URLFormatter.getResourceFilenameFromResourceLink( rl );

        // This yields null when either server is unknown. The link's stored URL string is then
        // tried before a built URL.
        String urlString = URLFormatter.generateURLIfKnown( dstSID, sid, rid, filename );
        if ( urlString == null ) {
            {
                // Fall back to the link's own URL string, then to a pieced-together URL
                urlString = rl.getURLString();
                if ( urlString == null ) {
                    urlString = URLFormatter.generateURL( dstSID, sid, rid, filename );
                }
            }
        }
        return urlString;
    }

    /**
     * Generate a URL for a non-local site, using remote referencing.  Some servers don't understand remote refs yet.
     * @param urlSID SID of the parent server.
     * @param rid The specific RID.
     * @param filename If applicable, the filename.
     */
    public static String generateURL( ObjectId dstSID, ObjectId urlSID, ObjectId rid, String filename ) {
        if ( dstSID == null )
            throw( new NullPointerException( "dstSID" ) );

        ServerList slist = ServerList.getServerList();
        ServerInfo dstServerInfo = slist.getServerInfo( dstSID );
        int version;
        // The servlet form is forced when the destination server is unknown or at version 5 or
        // lower, whatever the URL server's own version is.
        if ( dstServerInfo != null && (version = dstServerInfo.getDeveloperVersion()) > 5 ) {
            return URLFormatter.generateURL( urlSID, rid, filename );
        }
        else {
            version = 5;
            return URLFormatter.generateURL( urlSID, rid, filename, version );
        }
    }

    /**
     * Generate a URL for a non-local site, using remote referencing.  Some servers don't understand remote refs yet.
     * @param urlSID SID of the parent server.
     * @param rid The specific RID.
     * @param filename If applicable, the filename.
     */
    public static String generateURLIfKnown( ObjectId dstSID, ObjectId urlSID, ObjectId rid, String filename ) {
        if ( dstSID == null )
            throw( new NullPointerException( "dstSID" ) );

        ServerList slist = ServerList.getServerList();
        int version;
        // An unknown URL server yields null before the destination is looked at.
        ServerInfo urlServerInfo = slist.getServerInfo( urlSID );
        if (urlServerInfo==null)
                return null;

        ServerInfo dstServerInfo = slist.getServerInfo( dstSID );
        if ( dstServerInfo != null && (version = dstServerInfo.getDeveloperVersion()) > 5 ) {
            return URLFormatter.generateURL( urlSID, rid, filename );
        }
        else {
            version = 5;
            return URLFormatter.generateURL( urlSID, rid, filename, version );
        }
    }

    /** Get the hostname to be used in a URL. */
    public static String getHostname( ObjectId serverId ) {
        ServerList slist = ServerList.getServerList();
        ServerInfo sinfo = slist.getServerInfo( serverId );
        // Lookup order is organisation, then host name, then IP address, then the "unknown.<sid>"
        // placeholder.
        if ( sinfo == null )
            return "unknown." + serverId.toString() ;
        if ( sinfo.getServerOrg() != null )
            return sinfo.getServerOrg();
        if ( sinfo.getHostName() != null )
            return sinfo.getHostName();
        if ( sinfo.getIPAddress() != null )
            return sinfo.getIPAddress();
        return "unknown." + serverId.toString();
    }

    /** Gets the MIME type from infos in a resource link. */
    public static MIMEType getMIMETypeFromResourceLink( ResourceLink rl ) {
        MIMEType mimeType = rl.getCachedResourceMIMEType();
        if ( mimeType == null ) {
            try {
                // The fixed type text is parsed, so a missing cached type becomes
                // "x-unknown/x-unknown" rather than null.
                mimeType = new MIMEType( "x-unknown/x-unknown" );
            } catch ( Exception xcp ) { // Should not happen with the above text.
                xcp.printStackTrace();
            }
        }
        return mimeType;
    }

    /** Gets the file name from a resource link, without the extension, or "unknown" if not available. */
    public static String getResourceNameFromResourceLink( ResourceLink rl ) {
        String resourceName = rl.getCachedResourceName();
        if ( resourceName == null )
            resourceName = "unknown";
        return resourceName;
    }

    /** Gets the file name from a resource link, including extension. */
    public static String getResourceFilenameFromResourceLink( ResourceLink rl ) {
        MIMEType mimeType = getMIMETypeFromResourceLink( rl );
        String resourceName = getResourceNameFromResourceLink( rl );
        // The name becomes "unknown" when the cached name is missing, and the mapper's extension
        // is appended to it.
        return resourceName + MIMETypeFileInfoMapper.getFileExtension( mimeType );
    }

    /**
     * This is fetched once when the class loads and used by every generateURL call.
     */
    private static PrivServer _privServer = PrivServer.getPrivServer();
}
