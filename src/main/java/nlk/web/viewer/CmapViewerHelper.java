/*
 * Probes and caches whether a server hosts the Cmap viewer, and builds viewer links. isAvailable
 * appends "/viewer/available" to a server base, issues a GET and remembers the outcome per
 * lowercased base, so only the first call per server touches the network. getServerUrl reduces a
 * URL to that base form (protocol, host, non-default port), and the two-argument getViewerUrl
 * expects it; the one-argument getViewerUrl extracts a "rid=" id and rebuilds the base itself.
 */
package nlk.web.viewer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import us.quadenia.net.ssl.CustomHostnameVerifier;
import us.quadenia.net.ssl.CustomSSLSocketFactory;

public class CmapViewerHelper {

	public static final String VIEWER_CONTEXT_PATH = "/viewer";
	public static final String AVAILABLE_PATH = "/available";
	public static final String CMAP_PATH = "/cmap";

	/**
	 * Probe results keyed by lowercased server base; entries are never removed, so a false from a
	 * timeout or error persists for the life of the process.
	 */
	private static Map<String, Boolean> s_available = new HashMap<String, Boolean>();



	public static boolean isAvailable(String serverUrl) {
		//build command URL
		serverUrl = serverUrl.toLowerCase();	//for use as a key
		// Holding the map lock for the whole probe means a server is never probed twice at once,
		// but one slow probe (up to 10 s connect plus 10 s read) also blocks lookups for every
		// other server.
		synchronized (s_available) {
			//check key
			Boolean available = s_available.get(serverUrl);
			if (available != null) {
				return available.booleanValue();
			} //key check

			//determine availability
			HttpURLConnection connection = null;
			try {
				StringBuilder sb = new StringBuilder(serverUrl);
				sb.append(VIEWER_CONTEXT_PATH).append(AVAILABLE_PATH);
				URL availableUrl = new URL(sb.toString());

				//initialize connection and make call
				connection = (HttpURLConnection) availableUrl.openConnection();
			    connection.setConnectTimeout(10000);
			    connection.setReadTimeout(10000);
			    connection.setRequestMethod("GET");
			    connection.setAllowUserInteraction(false);
			    if (connection instanceof HttpsURLConnection) {
			        HttpsURLConnection sc = (HttpsURLConnection) connection;
			        sc.setSSLSocketFactory(new CustomSSLSocketFactory());
			        sc.setHostnameVerifier(new CustomHostnameVerifier());
			    }//if https

			    // Only HTTP 200 counts as available; the result is stored before the body is read,
			    // and errors while reading the body are swallowed below, since getInputStream
			    // throws for error responses.
			    int responseCode = connection.getResponseCode();
			    System.out.println("CmapViewerHelper::isAvailable - Response Code: " + responseCode);
			    //if response code is HTTP OK, set to true
			    if (responseCode == HttpURLConnection.HTTP_OK)
			    	s_available.put(serverUrl, true);
				else
					s_available.put(serverUrl, false);

		        BufferedReader reader = null;
		        try {
		            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                //just dump the message for now
		            	System.out.println("CmapViewerHelper::isAvailable - Response: " + line);
		            }
		        } catch (Throwable eat) {
		        	//eat this exception
		        } finally {
		        	if (reader != null) reader.close();
		        }
			} catch (Throwable tx) {
				System.out.println("Failed to determine availability of the Cmap Viewer; " + tx.getMessage());
				tx.printStackTrace();
				s_available.put(serverUrl, false);
			} finally {
				if (connection != null) connection.disconnect();
			}
			// Both the normal path and the catch store an entry for this key, so this lookup is
			// not null.
			return s_available.get(serverUrl).booleanValue();
		}//sync
	}//isAvailable






	//given a url, strip out every thing down to the host
	public static String getServerUrl(String url) {
		try {
			URL serverUrl = new URL(url);
			StringBuilder sb = new StringBuilder();
			sb.append(serverUrl.getProtocol()).append("://").append(serverUrl.getHost());
			if ((serverUrl.getPort() > 0) &&
				((serverUrl.getProtocol().equalsIgnoreCase("http") && serverUrl.getPort() != 80) ||
				 (serverUrl.getProtocol().equalsIgnoreCase("https") && serverUrl.getPort() != 443))) 
				sb.append(":").append(serverUrl.getPort());
			return sb.toString();
		} catch (MalformedURLException mfx) {
			System.out.println("CmapViewerHelper::getServerUrl - Invalid input url: '" + url + "'; " + mfx.getMessage());
			mfx.printStackTrace();
		} //try local   
		// Reached only for a malformed URL, so callers get null instead of an exception.
		return null;
	}//getServerUrl







	//build the viewer url
	public static String getViewerUrl(String serverUrl, String cmapId) {
		StringBuffer sb = new StringBuffer(serverUrl);
		sb.append(VIEWER_CONTEXT_PATH).append(CMAP_PATH).append('/').append(cmapId);
		return sb.toString();
	}//getViewerUrl(url, rid)



	//build the viewer url, given the CMAP Url with the resource id
	public static String getViewerUrl(String cmapUrl) {
		String cmapId = null;
		//first extract the rid from the url
		int indexRid = cmapUrl.indexOf("rid=");
		if (indexRid > 0) {
			cmapId = cmapUrl.substring(indexRid + 4);
			int indexSeparator = cmapId.indexOf('/');
			if (indexSeparator > 0) cmapId = cmapId.substring(0, indexSeparator);
			else {
				indexSeparator = cmapId.indexOf('&');
				if (indexSeparator > 0) cmapId = cmapId.substring(0, indexSeparator);
			}
		} else {
			System.out.println("CmapViewerHelper::getViewerUrl - No resource id found in cmapUrl: '" + cmapUrl + "'");
			return null;
		}
		try {
			URL url = new URL(cmapUrl);
			StringBuilder sb = new StringBuilder();
			sb.append(url.getProtocol()).append("://").append(url.getHost());
			if ((url.getPort() > 0) && 
				((url.getProtocol().equalsIgnoreCase("http") && url.getPort() != 80) ||
				 (url.getProtocol().equalsIgnoreCase("https") && url.getPort() != 443))) 
				sb.append(":").append(url.getPort());
			sb.append(VIEWER_CONTEXT_PATH).append(CMAP_PATH).append('/').append(cmapId);
			return sb.toString();
		} catch (MalformedURLException mfx) {
			System.out.println("CmapViewerHelper::getViewerUrl - Invalid cmapUrl: '" + cmapUrl + "'; " + mfx.getMessage());
			mfx.printStackTrace();
		}
		return null;
	}//getViewerUrl(cmapUrl)




}//class
