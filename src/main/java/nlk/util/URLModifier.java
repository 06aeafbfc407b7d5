package nlk.util;

import java.net.MalformedURLException;
import java.net.URL;

import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.RawClient;

/**
 * The purpose of this class is to provide a common location for all kinds of URL modification,
 * such as modification of file: protocol paths.
 */
public class URLModifier {

    /** The main() for testing URL modifications. */
    public static void main( String[] args ) {
        try {
            // The test input has five slashes, a query and a fragment, to exercise every rewrite
            // below.
            URL tst = new URL( "file://///c:/dev/cmap.gif?test=1#tag" );
            System.out.println( "  orig Tst url = " + tst.toString() );
            tst = fixResourceURL( tst );
            System.out.println( " fixed Tst url = " + tst.toString() );
        } catch ( Exception xcp ) {
            xcp.printStackTrace();
        }
    }

    public static URL fixResourceURL( URL origURL ) throws java.net.MalformedURLException {
            // Only file: URLs are modified
            if ( !origURL.getProtocol().equalsIgnoreCase( "file" ) )
                return origURL;

            URL resURL = null;

            // Accents are composed before any character rewriting, and the result is used for all
            // later steps.
            String sURL = AccentComposer.composeAccents(origURL.toString());


            int index=0;
            // Backslashes are turned into forward slashes one at a time until none remain.
            while ((index = sURL.indexOf( "\\" )) != -1)
                sURL = sURL.substring(0, index) + "/" + sURL.substring(index + 1);

            // Every '#' is encoded, including the fragment marker. For example, "?test=1#tag"
            // becomes "?test=1%23tag", keeping the tag inside the query.
            while ((index = sURL.indexOf( "#" )) != -1)
                sURL = sURL.substring(0, index) + "%23" + sURL.substring(index + 1);

            // Index 5 is the length of "file:", which holds for any letter case because the
            // protocol check ignores case.
            int i = 5; // start right after "file:"

            // Eats up all slashes, then reinserts 4
            while (sURL.charAt(i) == '/')
              i++;

            sURL = "file:////" + sURL.substring(i);

            resURL = new URL( sURL );
            System.out.println( "URLModifier fixed resource URL: " + resURL.toString() );
            return resURL;
    }

    /**
     * This checks the URL to see if it's an external request, and adds the ext=true parameter to the
     * query string as necessary.  Only URLs containing "tokenId=" are modified.
     * @param url The original URL.
     * @return The new URL, or the old URL.
     */
    public static URL addExternalQueryParam( URL url ) throws java.net.MalformedURLException {

        // Only URLs carrying a tokenId are modified.
        if ( url.toString().indexOf( "tokenId=" ) == -1 )
            return url;

        // getQuery excludes the fragment. A query already containing "ext=true" leaves the URL
        // unchanged.
        String urlQuery = url.getQuery();
        // The parameter goes before any fragment, which is kept at the end.
        String urlStr = url.toString();
        int hashIndex = urlStr.indexOf( '#' );
        String frag = ( hashIndex == -1 ) ? "" : urlStr.substring( hashIndex );
        if ( hashIndex != -1 )
            urlStr = urlStr.substring( 0, hashIndex );
        if ( urlQuery == null ) {
            // If there isn't a query already, then add "?ext=true".
            url = new URL( urlStr + "?ext=true" + frag );
        } else if ( urlQuery.indexOf( "ext=true" ) == -1 ) {
            // Otherwise if there is a query, but without "ext=true", then add "&ext=true".
            url = new URL( urlStr + "&ext=true" + frag );
        }

        return url;
    }

    /**
     * Replace IP address in HTTP(S) URLs with hostname when known.
     *
     * The logic prefers ResourceInfo.getCachedServerId() → ServerList info → hostname (non-IP).
     * If that yields no hostname and the original host is an IP address, we try
     * ServerList.getServerInfo(url) → hostname; otherwise the original host is kept.
     *
     * Port handling: if protocol is http and port 80, strip the port (become implicit).
     * If protocol is https and port 443, strip the port (become implicit). Otherwise retain the port.
     */
    public static URL replaceIPWithHostnameIfKnown( URL url, ResourceInfo resInfo )
            throws java.net.MalformedURLException {

        if (url == null)
            return null;

        // Only http and https URLs are rewritten. Everything else is returned as is.
        String protocol = url.getProtocol();
        if (!protocol.equalsIgnoreCase( "http" ) && !protocol.equalsIgnoreCase( "https" ))
            return url;

        // A URL without a host has nothing to replace.
        final String host = url.getHost();
        if (host == null || host.isEmpty())
            return url;

        // Default: keep original host
        String targetHost = null;

        // 1) Prefer server id from ResourceInfo cache if it maps to a hostname
        try {
            ServerList serverList = ServerList.getServerList();

            // A candidate host from the cached server id must be non-blank and must not itself be
            // an IP address.
            if (resInfo != null && resInfo.getCachedServerId() != null) {
                ServerInfo si = serverList.getServerInfo( resInfo.getCachedServerId() );
                if (si != null && si.getHostName() != null && !si.getHostName().trim().isEmpty() 
                    && !RawClient.isIPAddress(si.getHostName().trim()))
                {
                    targetHost = si.getHostName().trim();
                }
            }

            // 2) If host is IP and we haven't found a good hostname yet, try ServerList by URL
            if (targetHost == null && RawClient.isIPAddress( host )) {
                // This lookup by the whole URL is tried only when the original host is an IP and
                // the first step found nothing.
                ServerInfo si = serverList.getServerInfo( url );
                if (si != null && si.getHostName() != null && !si.getHostName().trim().isEmpty() 
                    && !RawClient.isIPAddress(si.getHostName().trim()))
                {
                    targetHost = si.getHostName().trim();
                }
            }
        } catch (Throwable ignored) {
            // Ignore resolution errors; fallback to original host
        }

        // 3) If we didn't find an alternative and original looks like a hostname, keep original
        if (targetHost == null && !RawClient.isIPAddress( host )) {
            targetHost = host; // keep original hostname
        }

        // 4) As ultimate fallback, keep original host (even if IP)
        if (targetHost == null)
            targetHost = host;

        // Determine port handling rules
        int port = url.getPort();
        boolean isHttps = protocol.equalsIgnoreCase( "https" );
        int defaultPort = isHttps ? 443 : 80;

        // Only rebuild when host changes, or port present default that should be omitted
        boolean hostChanged = !targetHost.equalsIgnoreCase( host );
        boolean portNeedsClean = (port == defaultPort);

        if (!hostChanged && !portNeedsClean)
            return url;

        // Reconstruct authority: remove explicit default port
        int newPort = (port == defaultPort || port <= 0) ? -1 : port;
        // getFile carries the path and query but not the fragment, so the rebuilt URL has no
        // fragment.
        String file = url.getFile();
        if (file == null)
            file = "";

        URL newURL;
        // -1 covers both an omitted port and a stripped default port, and leaves the port out of
        // the authority.
        if (newPort == -1) {
            newURL = new URL( protocol, targetHost, file );
        } else {
            newURL = new URL( protocol, targetHost, newPort, file );
        }

        System.out.println( "URLModifier replaced URL host/port from " + url + " to " + newURL );
        return newURL;
    }

}
