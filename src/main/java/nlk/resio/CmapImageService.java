package nlk.resio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.Principal;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import nlk.acl.PrincipalImpl;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.CmapMailer;
import nlk.util.URLFormatter;

import us.quadenia.net.ssl.CustomHostnameVerifier;
import us.quadenia.net.ssl.CustomSSLSocketFactory;

/**
 *
 * Base class for calling the cmap image generation service.
 * Requests are queued and handled by background threads, one for normal
 * cmaps and one for large cmaps.
 *
 */

public abstract class CmapImageService {
	
	/** 
	 * Maximum cmap size (width * height) that is still treated as a normal cmap.
	 * Cmaps larger than this go to the large cmap service, if one is set.
	 */
	protected static final int MAX_NORMAL_MAP_SIZE = 3072 * 2880;

	private static String _serviceUrl = null;
	private static String _largeCmapServiceUrl = null;

	private static HostnameVerifier _hostnameVerifier = new CustomHostnameVerifier();
	private static SSLSocketFactory _socketFactory = new CustomSSLSocketFactory();;
	
	private static final HashMap<ObjectId,ResourceInfo> _queuedCmaps = new HashMap<ObjectId,ResourceInfo>();
	private static BlockingQueue<ObjectId> _queue = new LinkedBlockingQueue<ObjectId>(500);
	
	private static final HashMap<ObjectId,ResourceInfo> _largeQueuedCmaps = new HashMap<ObjectId,ResourceInfo>();
	private static BlockingQueue<ObjectId> _largeCmapQueue = new LinkedBlockingQueue<ObjectId>(500);

	/**
	 *  Principal used to get the authentication token from the cmap server for image
	 *  generation; created on first use and then cached.
	 */
	private static Principal _imageGenPrincipal = null;

	/**
	 * Set the URL to use to call the cmapImage service
	 */
	public static void setServiceURL(String url) {
		_serviceUrl = url;
		
		// start the queue thread on this queue
		startQueueThread(_queue, _queuedCmaps);
	}
	
	/**
	 * Set the large cmap URL to use to call the cmapImage service
	 */
	public static void setLargeCmapServiceURL(String url) {
		_largeCmapServiceUrl = url;
		
		// start the queue thread on this queue
		startQueueThread(_largeCmapQueue, _largeQueuedCmaps);
	}
	
	/**
	 * Get the URL to use to call the cmapImage service for large cmap service
	 */
	public static String getLargeCmapServiceURL() {
		// When no large service URL has been set, large cmaps go to the normal service.
		if (_largeCmapServiceUrl != null)
			return _largeCmapServiceUrl;
		
		return _serviceUrl;
	}
	
	/**
	 * Queues a request to generate the image of the given cmap and returns
	 * immediately, without waiting for the image to be generated.
	 */
	public static void doImageGeneration(ResourceInfo ri, ObjectId folderId) {
		// The folder id travels on the ResourceInfo because the worker thread receives only the
		// ResourceInfo taken from the map.
		ri.cacheProjectId(folderId);
		addToQueue(ri);		
	}
	
	/**
	 * Starts a daemon thread that takes cmaps from the given queue and
	 * calls the image generation service for each of them
	 */
	private static void startQueueThread(final BlockingQueue<ObjectId> queue,
			final HashMap<ObjectId,ResourceInfo> queuedCmaps) {
		Thread t = new Thread(new Runnable () {
			public void run() {
				try {
					while (true) {
						ObjectId rid = queue.take();
						ResourceInfo ri = null;
						// Removing the entry under the lock lets a later request for the same id
						// be queued again. A null here means no entry was waiting for this id.
						synchronized(queuedCmaps) {
							ri = queuedCmaps.remove(rid);
						}
						if (ri != null) {

							try {
								doImageGenerationInternal(ri, ri.getCachedProjectId());
							}  catch (Exception xcp) {
								System.err.println("Problem generating image for " + ri.getResourceName() + " (" + rid + ")");
								xcp.printStackTrace();
							}
						}
						else 
							System.err.println("ResourceInfo is null for " + rid + ", unable to generate image");

					}
				} catch (InterruptedException ie) {
					// An interrupt ends the loop, and this queue is no longer served.
					ie.printStackTrace();
				}
			}
		});
		// As a daemon, this thread does not keep the JVM running at shutdown.
		t.setDaemon(true);
		t.start();
	}
	
	private static void addToQueue(ResourceInfo ri) {
		BlockingQueue<ObjectId> queue = _queue;
		HashMap<ObjectId,ResourceInfo> map = _queuedCmaps;

		boolean isLargeCmap = isLargeCmap(ri);
		// Large cmaps get their own queue only when a separate large service URL is set. Otherwise
		// they share the normal queue, and the large service URL falls back to the normal one.
		if (isLargeCmap && _largeCmapServiceUrl != null) {
			queue = _largeCmapQueue;
			map = _largeQueuedCmaps;
		}

		// If the id is already waiting, the map entry is replaced with this newer ResourceInfo but
		// the id is not queued again. Repeated requests for one cmap therefore produce a single
		// generation that uses the latest info.
		boolean unique = false;
		synchronized (map) {
			unique = !map.containsKey(ri.getResourceId());
			map.put(ri.getResourceId(), ri);
		}
		if (unique) {
			try {
				// The queue holds at most 500 ids, and add throws rather than blocks when it is
				// full. In that case the request is dropped, its map entry removed, and a message logged.
				queue.add(ri.getResourceId());
			} catch (IllegalStateException ise) {
				synchronized (map) {
					map.remove(ri.getResourceId());
				}
				System.err.println("Problem adding " + ri.getResourceName() + " (" + ri.getResourceId() + ") to image generation queue (large = " + isLargeCmap + ")");
				ise.printStackTrace();
			}
		}
	}

	private static boolean isLargeCmap(ResourceInfo ri) {
		Integer cmapWidth = (Integer) ri.getTrans("CMAP_WIDTH");
		Integer cmapHeight = (Integer) ri.getTrans("CMAP_HEIGHT");
		// A cmap without both CMAP_WIDTH and CMAP_HEIGHT is treated as large.
		boolean isLargeMap = true;
		if (cmapWidth != null && cmapHeight != null) {
			System.out.println("isLargeCmap: got cmapHeight and width " + cmapWidth.intValue() + "," + cmapHeight.intValue());
			// Both sides are widened to long so the product cannot overflow int. The limit is 3072
			// * 2880 = 8,847,360 pixels, so a 3000 x 3000 map (9,000,000) counts as large.
			isLargeMap = cmapWidth.longValue() * cmapHeight.longValue() > MAX_NORMAL_MAP_SIZE;
			System.out.println("is large cmap? " + isLargeMap);
		}
		return isLargeMap;
	}
	
	private static void doImageGenerationInternal(ResourceInfo ri, ObjectId folderId) throws ResioXcp {
		System.out.println("CmapImageService: doImageGeneration()");
		
		// Size is checked again here, so the choice of service URL follows the same width and
		// height rule that was used when queuing.
		boolean isLargeMap = isLargeCmap(ri); 

		// cache the image generation principal: the ldap root folder account if LDAP is enabled,
		// otherwise the root folder account
		if (_imageGenPrincipal == null) { 
			if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP)) { 
				_imageGenPrincipal = 
					Authentication.authenticateUser(PrivServer.getPrivServer().getLdapRootFolderAccount(), 
										  PrivServer.getPrivServer().getLdapRootFolderPassword());
			} else {
				_imageGenPrincipal = new PrincipalImpl(PrivServer.getPrivServer().getRootFolderAccount());
			}
		}
		
		// get a token for the folder using _imageGenPrincipal
		Authentication.AuthenticationToken token = Authentication.createAuthenticationToken(_imageGenPrincipal, folderId);

		// The URL stored on the ResourceInfo wins; one is built only when it is null.
		String url = ri.getURLToResource();
		if (url == null) {
			// resource info doesn't have a url, so build one from its server id, resource id and filename
			url = URLFormatter.generateURL(ri.getCachedServerId(), ri.getResourceId(), ri.getFilename());
		}
		System.out.println("Calling generatecmapImage with url " + url);
			generateCmapImage(url, token, isLargeMap);
	}
	
	/*
	 * Remove the name of the cmap from the url to the cmap.
	 */
	private static String removeNameFromCmapUrl(String cmapUrl) {
		int idx1 = cmapUrl.lastIndexOf("/");
		int idx2 = cmapUrl.indexOf("id=");
		if (idx1 >= 0 && idx2 >= 0) {
			// When the last '/' comes after "id=", the trailing segment is the cmap name, so
			// "...?id=42/My Map" becomes "...?id=42". Otherwise the URL is returned unchanged.
			if (idx1 > idx2) {
				// the last path segment after the id is the name of the cmap; strip it
				return cmapUrl.substring(0,idx1);
			}
			System.out.println("CmapImageService: case 2, problem removing name from cmapurl " + cmapUrl);
			return cmapUrl;
		} else {
			System.out.println("CmapImageService: case 1, problem removing name from cmapurl " + cmapUrl);
			return cmapUrl;
		}
	}

	/**
	 * 
	 * Call the image generation service to create the image
	 * for the given cmap
	 * 
	 * @param cmapUrl - url to cmap
	 * @param token - token for cmap server
	 */
	public static void generateCmapImage(String cmapUrl, Authentication.AuthenticationToken token, boolean isLargeCmap) {
		try {
			
			URI baseuri;
			if (isLargeCmap) 
				baseuri = new URI(getLargeCmapServiceURL());
			else
				baseuri = new URI(_serviceUrl);
			
			String query = "cmapUrl=" + cmapUrl;

			query += "&cmapServerAuthToken=" + token.getId().toString();			
			
			// The multi-argument URI constructor quotes characters that are illegal in a query, so
			// a cmapUrl with spaces is percent-encoded. Any '&' or '=' inside cmapUrl is legal in
			// a query and is left as it is.
			URI fullUri = new URI(baseuri.getScheme(), baseuri.getAuthority(), baseuri.getPath(), query, baseuri.getFragment());
			
	        HttpURLConnection urlc = null;  
	        URL url = new URL(fullUri.toASCIIString());
	        
	        urlc = (HttpURLConnection) url.openConnection();
	        urlc.setRequestMethod("GET");
	        urlc.setAllowUserInteraction(false);
	        // The custom socket factory and hostname verifier are applied only to HTTPS
	        // connections. Plain HTTP service URLs use the default connection.
	        if (urlc instanceof HttpsURLConnection) {
	        	((HttpsURLConnection) urlc).setSSLSocketFactory(_socketFactory);
	        	((HttpsURLConnection) urlc).setHostnameVerifier(_hostnameVerifier);
	        }
	        urlc.connect();
	        
	        int response = urlc.getResponseCode();
	        
	        if (response != HttpURLConnection.HTTP_OK) {
	        	System.err.println("\n*************************\n" +
    					"Problem generating image for cmap " + cmapUrl + ", server returned code " + response);
	        	BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
	        	String l = null;
	        	StringBuffer sb = new StringBuffer();
	        	while ((l = br.readLine()) != null) {
	        		sb.append(l);
	        		sb.append("\n");
	        	}
	        	br.close();
	        	System.err.println("\n" + sb.toString());
	        	System.err.println("\n*************************\n");
	        }
	        
		} 
		catch (Throwable xcp) {
			System.err.println("\n*************************\n" +
					"Problem generating image for cmap " + cmapUrl);
			xcp.printStackTrace();
			System.err.println("\n*************************\n");
			
			StringWriter message = new StringWriter();
			message.append("Problem calling image generation service with cmapUrl " + cmapUrl + "\n");
			PrintWriter pw = new PrintWriter(message);
			xcp.printStackTrace(pw);
			
			CmapMailer.sendCmapServerStatusEmail("Problem generating cmap image", message.toString());
		}

	}
	

}
