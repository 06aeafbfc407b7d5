/*
 * Connects the desktop client to a cloud repository whose addresses come from CMapSettings.
 * doSocialLogin opens the login page in the system browser and blocks until CloudJWTReceiver, a
 * small local HTTP server, gets the callback carrying the user's email and token. The wait dialog,
 * latch and receiver are static, so a call made while a login is running waits on the same latch
 * instead of starting another. lookupCloudServerId calls a web service with basic authentication
 * and cuts the server id out of the JSON reply.
 */
package nlk.util;

import core.base.CoreDialog;
import core.base.CoreFrame;
import core.util.CoreProgressDialog;
import core.util.I18N;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Desktop;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import nlk.basic.BasicMod;
import nlk.exception.cmapSettings.CMapSettingsXcp;
import nlk.exception.resio.ResioXcp;

import org.json.JSONObject;

import us.quadenia.net.ssl.CustomHostnameVerifier;
import us.quadenia.net.ssl.CustomSSLSocketFactory;

public class CmapCloudUtils {
	
	/**
	 * Used only for the lookupCloudServerId connection, together with the verifier below.
	 */
	private static SSLSocketFactory _sslSocketFactory = new CustomSSLSocketFactory();
	private static HostnameVerifier _hostnameVerifier = new CustomHostnameVerifier();
	private static Boolean _validateCertificates = false;
	/**
	 * Stays null if the resource bundle is missing, in which case building the wait dialog fails.
	 */
	private static I18N _i18N = null;
	/**
	 * Non-null while a login is running; doSocialLogin checks it to decide whether to start a new
	 * login or join the current one.
	 */
	private static CoreProgressDialog _waitDialog = null;
	/**
	 * Count of one, counted down by the receiver when the browser calls back.
	 */
	private static CountDownLatch	_latch = null;
	/**
	 * Receiver of the most recent login; it keeps running after that login returns and is stopped
	 * when the next login starts.
	 */
	private static CloudJWTReceiver _jwtReceiver = null;

	static {
		try {
			_i18N = new I18N("nlk.util.encodings.CmapCloudUtils");
		} catch (MissingResourceException xcp) {
			xcp.printStackTrace();
		}
	}

	/**
	 * Enabled when the relative login URL setting is non-blank; any failure reading the settings
	 * counts as disabled.
	 */
	public static boolean isSocialLoginEnabled () 
	{
		try {
			CMapSettings cmapSettings = CMapSettings.getCMapSettings();

			String relUrl = (String) cmapSettings.get("cloud.socialLogin.relUrl");
			return ((relUrl==null) || (relUrl.trim().isEmpty()) ? false: true);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isSocialLoginRenewEnabled () 
	{
		try {
			CMapSettings cmapSettings = CMapSettings.getCMapSettings();

			String renewUrl = (String) cmapSettings.get("cloud.socialLogin.renew.url");
			return ((renewUrl==null) || (renewUrl.trim().isEmpty()) ? false: true);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static String[] doSocialLogin (boolean renewToken) throws CMapSettingsXcp, IOException, URISyntaxException 
	{
		return doSocialLogin(renewToken, null);
	}
	
	/**
	 * Returns {email, token}, or null when the waiting thread is interrupted, for example by the
	 * dialog's cancel button. Only the call that created the dialog opens the browser and later
	 * tears the dialog down.
	 */
	public static String[] doSocialLogin (boolean renewToken, Window w) throws CMapSettingsXcp, IOException, URISyntaxException 
	{
		// Social login is also used to renew the JWT token
		boolean createdDialog = false;
		if (_waitDialog == null) {
			createdDialog = true;
			if (w==null){
				w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			}
			// The dialog's parent depends on the window type: the dialog itself, a frame's parent
			// window, or the module's active window.
			if (w instanceof CoreDialog) {
				_waitDialog = new CoreProgressDialog (_i18N.getString("socialLoginWaitTitle"),
						_i18N.getString("socialLoginWaitText"), "", 1, (CoreDialog) w);
			} else if (((Object) w) instanceof CoreFrame) {
				_waitDialog = new CoreProgressDialog (_i18N.getString("socialLoginWaitTitle"),
						_i18N.getString("socialLoginWaitText"), "", 1, ((CoreFrame) (Object) w).getParentCoreWnd(), false);
			} else {
				_waitDialog = new CoreProgressDialog (_i18N.getString("socialLoginWaitTitle"),
						_i18N.getString("socialLoginWaitText"), "", 1, BasicMod.getActiveCoreWnd(), false);
			}
		}
		final Thread loginThread = Thread.currentThread();
		// Each call, joining ones included, adds its own listener, so cancel interrupts every
		// thread waiting on this login.
		_waitDialog.addCancelActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				loginThread.interrupt();
			}
		});
		
		if (createdDialog) {
			// Delayed dialogs stay off while this dialog is shown and are switched back on in the
			// finally block.
			CoreProgressDialog.setEnableDelayedDialogs(false);
			_waitDialog.showDialog(1, true, 0);
		} else {
			// A joining call only brings the owner's window forward.
			if (_waitDialog.getParentWnd()!=null){
				_waitDialog.getParentWnd().getFrame().toFront();
			} else{
				_waitDialog.getParentDLG().getParentWnd().getFrame().toFront();
			}
		}
		try {
			if (createdDialog) {
				_latch = new CountDownLatch(1);
				// The receiver of the last login is stopped only now, so its answer to the
				// browser is not cut off.
				if (_jwtReceiver != null) {
					_jwtReceiver.stop();
				}
		        _jwtReceiver = new CloudJWTReceiver(_latch);
			
				CMapSettings cmapSettings = CMapSettings.getCMapSettings();
			
				String cloudURI = (String) cmapSettings.getRequired("cloud.base.url");
				if (renewToken)
					cloudURI = cloudURI + (String) cmapSettings.getRequired("cloud.socialLogin.renew.url");
				else
			        cloudURI = cloudURI + (String) cmapSettings.getRequired("cloud.socialLogin.relUrl");			
		        // The port is appended with no separator, so the configured relative URL must end
		        // exactly where the port value belongs; the renew form then adds the user DN as a
		        // further parameter.
		        cloudURI = cloudURI + _jwtReceiver.getListeningPort();
		        if (renewToken) {
		        	cloudURI = cloudURI + "&userDN=" + (String) cmapSettings.getRequired("cloud.user.dn");
		        }
				URI uri = new URI(String.valueOf(cloudURI));
	
				Desktop desktop = Desktop.getDesktop();
	
				desktop.browse(uri);
			}
			// Every caller waits on the same latch; when it opens, all of them read the same
			// receiver fields, and with no callback they wait until interrupted.
			_latch.await();
			if (createdDialog) {
				if (_waitDialog.getParentWnd()!=null){
					_waitDialog.getParentWnd().getFrame().toFront();
				} else{
					_waitDialog.getParentDLG().getParentWnd().getFrame().toFront();
				}
			}
			String[] result = new String[2];
			// The fields written before countDown are visible here once await returns.
			result[0] = _jwtReceiver.getEmail();
			result[1] = _jwtReceiver.getJWT();
			return result;
		} catch (InterruptedException ie) {
			return null;
		} finally {
			// Only the creating call disposes and clears the dialog, which lets the next call
			// start a fresh login.
			if (createdDialog) {
				_waitDialog.dispose();
				CoreProgressDialog.setEnableDelayedDialogs(true);
				_waitDialog = null;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// lookupCloudServerId
	// Given @param userId username.
	// @returns the unique serverId for that user as defined by the
	// cloud settings parameters
	// "cloud.base.url"  = base url of the general cloud repository.
	// "cloud.lookupUser.relUrl" = persistence web service relative url
	// @throws ResioXcp resio exceptions from the cloud
	// @throws CMapSettingsXcp error in the cloud settings file
	////////////////////////////////////////////////////////////////////////////////
	public static String lookupCloudServerId(String userId, String password) throws ResioXcp, CMapSettingsXcp {
		
		CMapSettings cmapSettings = CMapSettings.getCMapSettings();
		
		String urlStr = (String) cmapSettings.getRequired("cloud.base.url");
		urlStr = urlStr + (String) cmapSettings.getRequired("cloud.lookupUser.relUrl");
		// The user id is appended as is, followed by a trailing slash.
		urlStr = urlStr + userId + "/";
		
	    try {
			URL url = new URL(urlStr);
		    HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();
		    urlc.setAllowUserInteraction(false);

			// buid up the basic authentication string
			String userpass = userId + ":" + password;
			// Base64 of "user:password" in UTF-8; for example, user "a" with password "b" gives
			// "Basic YTpi".
			String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes( "UTF-8" )),"UTF-8");
			urlc.setRequestProperty("Authorization", basicAuth);

			// use the custom SSL socket factory and hostname verifier
			urlc.setSSLSocketFactory(_sslSocketFactory);
			urlc.setHostnameVerifier(_hostnameVerifier);
		    urlc.connect();
			
		    int responseCode = urlc.getResponseCode();
		    // A 401 becomes ACCESS_DENIED and any other non-200 code becomes GENERAL_ERROR.
		    if (responseCode!=HttpsURLConnection.HTTP_OK) {
		    	if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
					throw new ResioXcp(ResioXcp.ACCESS_DENIED, "access denied"); 
				} else {
		    		throw new ResioXcp(ResioXcp.GENERAL_ERROR, "Server returned HTTP error code "+responseCode);		    		
				}
		    } else {
		    	BufferedReader br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
		    	String line = null;
		    	StringBuffer sb = new StringBuffer();
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
				br.close();
				// parse the JSON response
				JSONObject json = new JSONObject(sb.toString());
				String status = json.getString("status");
				if (!"success".equalsIgnoreCase(status))
					throw new ResioXcp(ResioXcp.GENERAL_ERROR, "server returned JSON status " + status + "\n" + sb.toString());
				JSONObject model = json.getJSONObject("model");
				String homeFolderUrl = model.getString("homeFolderUrl");
				int idx = homeFolderUrl.indexOf("sid=");
				if (idx<0)
					throw new ResioXcp(ResioXcp.GENERAL_ERROR, "could not find serverId in homeFolderUrl: " + homeFolderUrl);
				// the serverId is the next string after the sid= parameter
				idx = idx + 4;
				// The id runs from just after "sid=" to the next '?' or to the end; for example,
				// "f?sid=ab12" gives idx 6 and endIdx 10, so the result is "ab12".
				int endIdx = homeFolderUrl.indexOf("?", idx);
				if (endIdx<0)
					endIdx = homeFolderUrl.length();
				return homeFolderUrl.substring(idx, endIdx);
		    } // if (responseCode!=HttpsURLConnection.HTTP_OK)
	    } catch (ResioXcp rxcp) {
			throw rxcp;
	    } catch (Throwable t) {
	    	// Any other failure, including JSON parsing errors, is wrapped as GENERAL_ERROR.
	    	throw new ResioXcp(ResioXcp.GENERAL_ERROR,t);
	    }
		
	}
	
	/**
	 * Local NanoHTTPD server that treats any request with a query string as the login callback and
	 * releases the waiting thread.
	 */
	public static class CloudJWTReceiver extends NanoHTTPD {
		private CountDownLatch myCountDownLatch = null;
		private String jwtData = null;
		private String email = null;
	
		public CloudJWTReceiver(CountDownLatch countDownLatch) throws IOException {
			// port 0 enables an ephemeral port number assigned by the OS; only this machine calls back
			super("127.0.0.1", 0);
			myCountDownLatch = countDownLatch;
			// Starts serving at once with a 5000 ms socket timeout on non-daemon threads, so the
			// listening port is known before doSocialLogin builds the URL.
			start(5000, false);
			System.out.println("\nRunning! Point your browsers to http://localhost: " + getListeningPort() + "\n");
		}
	
		@Override
		public Response serve(IHTTPSession session) {
			Map<String, String> requestBody = new HashMap<>();
			try {
				session.parseBody(requestBody);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Method method = session.getMethod();
			if (method == null)
				method = Method.GET;
			String queryParameter = session.getQueryParameterString();
			if (queryParameter != null) {
				jwtData = queryParameter;
				email = session.getUri();
				email = email.substring(email.indexOf('=')+1);
				myCountDownLatch.countDown();
			}
			String msg = "<html><body><h1>Cmap Cloud folder</h1>\n";
			session.getParameters();
			if (jwtData != null) {
				msg += "<p>Received method call " + method + " with  data" + escapeHtml(jwtData) + "</p>";
			} else {
				msg += "<p>Recived method call " + method + "</p>";
			}
			Response myResponse = newFixedLengthResponse(msg + "</body></html>\n");
			myResponse.addHeader("Access-Control-Allow-Origin", "*");
			return myResponse;
		}

		// escapes request data before it is echoed into the HTML page
		private static String escapeHtml (String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&#39;");
		}

		public String getJWT () {
			return jwtData;
		}
		
		public String getEmail () {
			return email;
		}
	}
	
	/**
	 * Reads the server id stored in the settings rather than asking the cloud service.
	 */
	public static String getCloudServerId() {
		CMapSettings cmapSettings = CMapSettings.getCMapSettings();
		return (String) cmapSettings.get("cloud.server.id");
	}
	
}
