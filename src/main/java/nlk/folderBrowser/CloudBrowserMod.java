/*
 * Drives the client side of signing in to the cloud server, creating a cloud account and creating
 * or reaching its home folder. The shared state is _cloudServerId together with the
 * "cloud.server.id", "cloud.email.address" and "cloud.user.dn" settings. The main path is
 * accessCloudFolder with credentials: it runs initCloudServerId, authenticates, and either passes
 * the principal to the principal-based overload or falls back to createCloudAccount. The
 * principal-based overload checks account activation and then makes sure the home folder exists,
 * creating it through createCloudFolderNew when the server reports it missing. Each server request
 * posts one event through an EventSynchronizer and reads its single reply before going on.
 */
package nlk.folderBrowser;

import core.base.Core;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;

import java.security.Principal;

import javax.swing.JOptionPane;

import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.AccountPassword;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.basic.BasicMod;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.ConfirmDirectoryUserEmailEvt;
import nlk.event.resourceManager.ConfirmDirectoryUserEmailRepEvt;
import nlk.event.resourceManager.CreateCloudFolderEvt;
import nlk.event.resourceManager.CreateCloudFolderRepEvt;
import nlk.event.resourceManager.CreateDirectoryUserEvt;
import nlk.event.resourceManager.CreateDirectoryUserRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.placeManager.PlaceManagerMod;
import nlk.resio.PrivServer;
import nlk.util.ACLXcpHelper;
import nlk.util.CMapSettings;

/**
 * Handles Cloud Server and Cloud Account logic.
 */
public class CloudBrowserMod {
	/**
	 * Default name of the extra directory attribute whose value, read by Boolean.valueOf, says
	 * whether an account is activated; "cloud.account.activation.attribute" overrides it.
	 */
	public static final String DEFAULT_CLOUD_ACCOUNT_ACTIVATION_ATTR = "activated";
	/**
	 * Third argument to showDialog for every progress dialog opened here.
	 */
	public static final int PROGRESS_DIALOG_DELAY = 500;
	private FolderBrowserMod _fbMod;
	private CMapSettings _cmapSettings;
	/**
	 * Cloud server in use; set by the constructor, getCloudServerId, setCloudServerId and
	 * initCloudServerId. Every request here is addressed to it.
	 */
	private ObjectId _cloudServerId;

	public CloudBrowserMod(FolderBrowserMod fbMod) {
		_fbMod = fbMod;
		_cmapSettings = CMapSettings.getCMapSettings();
		// A missing, blank or unparsable setting leaves _cloudServerId null; the empty catch means
		// a bad value is dropped silently.
		String cloudServerIdStr = (String) _cmapSettings.get("cloud.server.id");
		if (cloudServerIdStr != null && !cloudServerIdStr.trim().isEmpty()) {
			try {
				_cloudServerId = new ObjectId(cloudServerIdStr.trim());
			} catch (Exception ignored) {}
		}
	}

	public ObjectId getCloudServerId() {
		// Retries the parse while the field is still null, so a setting written after construction
		// is picked up on the next call.
		if (_cloudServerId == null) {
			String cloudServerIdStr = (String) _cmapSettings.get("cloud.server.id");
			if (cloudServerIdStr != null && !cloudServerIdStr.trim().isEmpty()) {
				try {
					_cloudServerId = new ObjectId(cloudServerIdStr.trim());
				} catch (Exception ignored) {}
			}
		}
		return _cloudServerId;
	}

	public void setCloudServerId(ObjectId cloudServerId) {
		_cloudServerId = cloudServerId;
	}

	/**
	 * Authenticates silently with the given credentials and, on success, saves them and the user's
	 * DN, without opening any dialog.
	 */
	public void checkIfCloudFolderExists(String email, String password) {
		String existing = (String) _cmapSettings.get("cloud.email.address");
		// Any stored cloud email, even one for a different address, counts as already set up and
		// skips the check.
		if (existing != null) {
			return;
		}
		// Reads the field directly rather than calling getCloudServerId, so a server id that is
		// configured but not yet parsed also skips the check.
		if (_cloudServerId == null) {
			System.err.println("checkIfCloudFolderExists: cloud server has not been found yet, not checking");
			return;
		}
		try {
			Principal p = _fbMod.getFolderFetcher().authenticateUser(_cloudServerId, email, password, null, false);
			XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
			xph.addPrincipal(email, password, _cloudServerId);
			_cmapSettings.put("cloud.email.address", email);
			_cmapSettings.put("cloud.user.dn", p.getName());
		} catch (Exception xcp) {
			// Parsed as not-ResioXcp OR (code is neither AUTHENTICATION_FAILED nor ACCESS_DENIED):
			// wrong credentials are expected here and stay quiet, and only other failures are
			// printed.
			if (!(xcp instanceof ResioXcp) || ((ResioXcp) xcp).getCode() != ResioXcp.AUTHENTICATION_FAILED && ((ResioXcp) xcp).getCode() != ResioXcp.ACCESS_DENIED) {
				xcp.printStackTrace();
			}
		}
	}

	public boolean accessCloudFolder(String firstName, String lastName, String organization, String email, String password, boolean createAccount) throws Exception {
		return accessCloudFolder(firstName, lastName, organization, email, password, createAccount, false);
	}

	/**
	 * Returns true only when the principal-based overload or createCloudAccount succeeds. The loop
	 * repeats only after a credential prompt; every other branch either returns or leaves with
	 * tryAgain false.
	 */
	public boolean accessCloudFolder(String firstName, String lastName, String organization, String email, String password, boolean createAccount, boolean promptForCredentials) throws Exception {
		Principal p = null;
		boolean tryAgain = true;
		while (tryAgain) {
			// Cleared at the top so that a bare continue leaves the loop; only the prompt branch
			// sets it back to true.
			tryAgain = false;
			System.out.println("[CmapCloud:Auth] accessCloudFolder initiated for email=" + email
					+ ", createAccount=" + createAccount + ", prompt=" + promptForCredentials);
			CoreProgressDialog dlg = new CoreProgressDialog(
				_fbMod.getI18N().getString("accessCloudFolderTitle"), 
				_fbMod.getI18N().getString("accessCloudFolderText", new String[] { email }), 
				"", CoreProgressDialog.TYPE_INDETERMINATE, _fbMod.getFolderBrowserWnd(), true);
			dlg.showDialog(1, true, PROGRESS_DIALOG_DELAY);
			try {
				// Called inside the try so that failures while looking up the place info reach the
				// same error handling as failures during authentication.
				initCloudServerId(email, password, dlg);
				if (_cloudServerId != null) {
					// A non-empty password is checked against the server and stored in the XML
					// profile; an empty or null one makes the six-argument authenticateUser call
					// with "" as the password.
					if (password != null && !password.isEmpty()) {
						System.out.println("[CmapCloud:Auth] Authenticating with provided password against serverId=" + _cloudServerId);
						p = _fbMod.getFolderFetcher().authenticateUser(_cloudServerId, email, password, null, false);
						XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
						xph.addPrincipal(email, password, _cloudServerId);
					} else {
						System.out.println("[CmapCloud:Auth] Authenticating with cached credentials against serverId=" + _cloudServerId);
						p = _fbMod.getFolderFetcher().authenticateUser(_cloudServerId, email, "", null, true, true);
					}
					dlg.dispose();
					System.out.println("[CmapCloud:Auth] Authenticate response: principal=" + (p != null ? p.getName() : "null"));
					// tryAgain is false here, so this leaves the loop with p set and goes on to
					// the principal-based overload.
					continue;
				}
				dlg.dispose();
				System.err.println("[CmapCloud:Auth] initCloudServerId failed to set _cloudServerId");
				showCloudServerNotFound("Could not initialize _cloudServerId", null);
				return false;
			} catch (Exception xcp) {
				dlg.dispose();
				System.err.println("[CmapCloud:Auth] Authentication exception for " + email + ": " + xcp.getClass().getSimpleName() + ": " + xcp.getMessage());
				// Only wrong-credential and access-denied errors are recoverable; any other
				// exception is shown to the user and returns false.
				if (xcp instanceof ResioXcp && (((ResioXcp) xcp).getCode() == ResioXcp.AUTHENTICATION_FAILED || ((ResioXcp) xcp).getCode() == ResioXcp.ACCESS_DENIED)) {
					if (!createAccount) {
						if (promptForCredentials) {
							ACLXcpHelper aclXcpHelper = new ACLXcpHelper(_fbMod.getI18N().getString("cloudFolderCredentials"));
							aclXcpHelper.setDefaultAccount(email);
							// The prompt's answer replaces email and password for the next pass;
							// the progress dialog and initCloudServerId then run again.
							AccountPassword ap = BasicMod.promptForAccountPassword(aclXcpHelper, _cloudServerId, null, null, false);
							email = ap._account;
							password = ap._password;
							tryAgain = true;
							continue;
						}
						CoreOptionPane.showMessage(
							_fbMod.getI18N().getString("accessCloudFolderErrorTitle"), 
							_fbMod.getI18N().getString("cloudUserAccessDenied"), JOptionPane.WARNING_MESSAGE);
						return false;
					}
					// With createAccount set, this leaves the loop with p still null, so the code
					// below creates a new account instead of reporting the failure.
					continue;
				}
				_fbMod.getFBHelper().showException(
					_fbMod.getI18N().getString("accessCloudFolderErrorTitle"), 
					_fbMod.getI18N().getString("accessCloudFolderErrorText", new String[] { email }), 
					xcp, false);
				return false;
			}
		}
		if (p == null) {
			if (createAccount) {
				// Only whether a principal came back matters here. The new account is not
				// activated yet, so no folder is created at this point.
				return createCloudAccount(firstName, lastName, organization, email, password) != null;
			}
			return false;
		}
		return accessCloudFolder(p, email);
	}

	/**
	 * p must be an LDAPPrincipal, or the cast throws ClassCastException. The server id setting is
	 * saved before the activation check, so it is stored whichever branch follows.
	 */
	public boolean accessCloudFolder(Principal p, String email) throws Exception {
		LDAPPrincipal prin = (LDAPPrincipal) p;
		String activationAttr = (String) _cmapSettings.get("cloud.account.activation.attribute");
		if (activationAttr == null) {
			activationAttr = DEFAULT_CLOUD_ACCOUNT_ACTIVATION_ATTR;
		}
		// A missing attribute gives null, and Boolean.valueOf(null) is false, so an account
		// without the attribute is treated as not activated.
		String activated = (String) prin.getExtraAttributes().get(activationAttr);
		if (_cloudServerId == null) {
			throw new IllegalStateException("_cloudServerId must be set prior to calling this function");
		}
		_cmapSettings.put("cloud.server.id", _cloudServerId.toString());
		System.out.println("[CmapCloud:Folder] accessCloudFolder: DN=" + p.getName() + ", activated=" + activated + ", serverId=" + _cloudServerId);
		if (Boolean.valueOf(activated)) {
			PlaceNode pn = _fbMod.getPlaceNode(_cloudServerId.toString());
			if (pn != null && pn.getServerInfo() != null) {
				ensureCloudServerPreferred(pn.getServerInfo());
				// The principal's name (its DN) is used as the id of the home folder node. A null
				// result means the node exists or was created.
				Exception xcp = _fbMod.ensureHomeFolderNodeExists(_cloudServerId, new ObjectId(p.getName()), false);
				if (xcp == null) {
					_cmapSettings.put("cloud.email.address", email);
					_cmapSettings.put("cloud.user.dn", p.getName());
					System.out.println("[CmapCloud:Folder] ensureHomeFolderNodeExists succeeded. Cloud email and DN persisted.");
					return true;
				}
				// Only RESOURCE_ID_NOT_FOUND leads to creating the folder; any other error is
				// shown and returns false.
				if (xcp instanceof ResioXcp && ((ResioXcp) xcp).getCode() == ResioXcp.RESOURCE_ID_NOT_FOUND) {
					return createCloudFolderNew(p.getName(), email);
				}
				_fbMod.getFBHelper().showException(
					_fbMod.getI18N().getString("accessCloudFolderErrorTitle"), 
					_fbMod.getI18N().getString("accessCloudFolderErrorText", new String[] { email }), 
					xcp, false);
				return false;
			}
			System.err.println("[CmapCloud:Folder] PlaceNode not found for serverId=" + _cloudServerId);
			showCloudServerNotFound();
			return false;
		}
		// Index 0 is the resend button and index 1 is Close (the default), so only option 0 starts
		// the confirmation request.
		String[] options = { _fbMod.getI18N().getString("resendActivationEmailBtn"), _fbMod.getI18N().getString("closeBtn") };
		int option = CoreOptionPane.showMessage(
			_fbMod.getFolderBrowserWnd(), 
			_fbMod.getI18N().getString("activateCloudFolderTitle"), 
			_fbMod.getI18N().getString("activateCloudFolderText", new String[] { email }), 
			options, options[1], JOptionPane.WARNING_MESSAGE);
		if (option == 0) {
			CoreProgressDialog cpd = new CoreProgressDialog(
				_fbMod.getI18N().getString("activateCloudFolderTitle"), 
				_fbMod.getI18N().getString("confirmEmailText", new String[] { email }), 
				null, CoreProgressDialog.TYPE_INDETERMINATE, _fbMod.getFolderBrowserWnd(), true);
			cpd.showDialog(0, true, PROGRESS_DIALOG_DELAY);
			ConfirmDirectoryUserEmailEvt confirmEvt = new ConfirmDirectoryUserEmailEvt(_fbMod, _cloudServerId, email, "guest", cpd);
			EventSynchronizer eventSync = new EventSynchronizer(_fbMod.getCore(), _fbMod);
			eventSync.addEventToPost(confirmEvt);
			eventSync.addExpectedReplyEvent(new ConfirmDirectoryUserEmailRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(-1);
			eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			// The reply is read as soon as go returns, so this relies on EXEC_SYNC to wait for the
			// single expected reply.
			ConfirmDirectoryUserEmailRepEvt repEvt = (ConfirmDirectoryUserEmailRepEvt) eventSync.getReplyEvent();
			cpd.dispose();
			if (repEvt._exception != null) {
				cpd.dispose();
				_fbMod.getFBHelper().showException(
					_fbMod.getI18N().getString("activateCloudFolderTitle"), 
					_fbMod.getI18N().getString("confirmEmailErrorText", new String[] { email }), 
					repEvt._exception, false);
			} else {
				CoreOptionPane.showMessage(
					_fbMod.getI18N().getString("activateCloudFolderTitle"), 
					_fbMod.getI18N().getString("activateCloudFolderText", new String[] { email }), 
					JOptionPane.WARNING_MESSAGE);
			}
		}
		// Reached by an account that is not activated whether or not the email was resent. It
		// still stores the email and DN and returns true, so the account counts as linked even
		// though no folder was reached.
		_cmapSettings.put("cloud.email.address", email);
		_cmapSettings.put("cloud.user.dn", p.getName());
		return true;
	}

	/**
	 * Returns the new principal, or null after a missing server or a failed request, in which case
	 * the user has already been shown a message. On success it stores the email and server id but
	 * not the DN.
	 */
	public Principal createCloudAccount(String firstName, String lastName, String organization, String email, String password) throws Exception {
		CoreProgressDialog cpd = new CoreProgressDialog(
			_fbMod.getI18N().getString("createCloudAccountTitle"), 
			_fbMod.getI18N().getString("createDirectoryUser", new String[] { email }), 
			"", CoreProgressDialog.TYPE_INDETERMINATE, _fbMod.getFolderBrowserWnd(), true);
		cpd.showDialog(0, true, PROGRESS_DIALOG_DELAY);
		// initCloudServerId does not read its first two arguments, so passing null credentials
		// here makes no difference.
		initCloudServerId(null, null, cpd);
		if (_cloudServerId == null) {
			cpd.dispose();
			showCloudServerNotFound();
			return null;
		}
		CreateDirectoryUserEvt createDirectoryUserEvt = new CreateDirectoryUserEvt(_fbMod, _cloudServerId, firstName, lastName, organization, email, password, "guest", "guest", cpd);
		EventSynchronizer eventSync = new EventSynchronizer(_fbMod.getCore(), _fbMod);
		eventSync.addEventToPost(createDirectoryUserEvt);
		eventSync.addExpectedReplyEvent(new CreateDirectoryUserRepEvt());
		eventSync.setNrExpectedReplies(1);
		eventSync.setTimeout(-1);
		eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		CreateDirectoryUserRepEvt createUserRepEvt = (CreateDirectoryUserRepEvt) eventSync.getReplyEvent();
		if (createUserRepEvt._exception != null) {
			cpd.dispose();
			_fbMod.getFBHelper().showException(
				_fbMod.getI18N().getString("createCloudAccountErrorTitle"), 
				_fbMod.getI18N().getString("createDirectoryUserErrorText", new String[] { email }), 
				createUserRepEvt._exception, false);
			return null;
		}
		cpd.dispose();
		_cmapSettings.put("cloud.email.address", email);
		_cmapSettings.put("cloud.server.id", _cloudServerId.toString());
		CoreOptionPane.showMessage(
			_fbMod.getI18N().getString("activateCloudFolderTitle"), 
			_fbMod.getI18N().getString("activateCloudFolderText", new String[] { email }), 
			JOptionPane.WARNING_MESSAGE);
		return createUserRepEvt._principal;
	}

	/**
	 * principalName is the DN that owns the new folder.
	 */
	public boolean createCloudFolderNew(String principalName, String email) throws Exception {
		if (_cloudServerId == null) {
			showCloudServerNotFound();
			return false;
		}
		CoreProgressDialog cpd = new CoreProgressDialog(
			_fbMod.getI18N().getString("createCloudFolderTitle"), 
			_fbMod.getI18N().getString("createCloudFolderText", new String[] { email }), 
			null, CoreProgressDialog.TYPE_INDETERMINATE, _fbMod.getFolderBrowserWnd(), true);
		cpd.showDialog(0, true, PROGRESS_DIALOG_DELAY);
		CreateCloudFolderEvt createCloudFolderEvt = new CreateCloudFolderEvt(_fbMod, _cloudServerId, principalName, "guest", "guest", cpd);
		EventSynchronizer eventSync = new EventSynchronizer(_fbMod.getCore(), _fbMod);
		eventSync.addEventToPost(createCloudFolderEvt);
		eventSync.addExpectedReplyEvent(new CreateCloudFolderRepEvt());
		eventSync.setNrExpectedReplies(1);
		eventSync.setTimeout(-1);
		eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		CreateCloudFolderRepEvt repEvt = (CreateCloudFolderRepEvt) eventSync.getReplyEvent();
		if (repEvt._exception != null) {
			cpd.dispose();
			_fbMod.getFBHelper().showException(
				_fbMod.getI18N().getString("createCloudFolderErrorTitle"), 
				_fbMod.getI18N().getString("createCloudFolderErrorText", new String[] { email }), 
				repEvt._exception, false);
			return false;
		}
		// Settings are saved before ensureHomeFolderNodeExists runs, so they persist even if that
		// step fails and false is returned.
		_cmapSettings.put("cloud.server.id", _cloudServerId.toString());
		_cmapSettings.put("cloud.email.address", email);
		_cmapSettings.put("cloud.user.dn", principalName);
		// Uses the server id and resource id from the reply's resource info rather than
		// _cloudServerId and the DN, so the node points at the folder the server actually created.
		Exception xcp = _fbMod.ensureHomeFolderNodeExists(
			repEvt._resourceInfo.getCachedServerId(), 
			repEvt._resourceInfo.getResourceId(), false);
		cpd.dispose();
		if (xcp != null) {
			_fbMod.getFBHelper().showException(
				_fbMod.getI18N().getString("createCloudFolderErrorTitle"), 
				_fbMod.getI18N().getString("createCloudFolderErrorText", new String[] { email }), 
				xcp, false);
			return false;
		}
		return true;
	}

	/**
	 * Resolves the cloud place node and sets _cloudServerId only if the node's server status is
	 * "up". In every other case the field keeps its earlier value, so an id set by the constructor
	 * or setCloudServerId still passes the callers' null checks.
	 */
	public void initCloudServerId(String userId, String password, CoreProgressDialog cpd) {
		String cloudServerId = (String) _cmapSettings.get("cloud.server.id");
		System.out.println("[CmapCloud Log] initCloudServerId: Looking for PlaceNode for serverId: " + cloudServerId);
		
		PlaceNode pn = null;
		if (cloudServerId != null && !cloudServerId.trim().isEmpty()) {
			pn = _fbMod.getPlaceNode(cloudServerId);
		}
		// Fall back to the cloud place name if no node was found by ID
		if (pn == null) {
			pn = _fbMod.getPlaceNode("IHMC CmapCloud");
		}
		
		if (pn != null && pn.getServerInfo() != null) {
			ServerInfo sinfo = pn.getServerInfo();
			String actualServerId = sinfo.getServerId();
			System.out.println("[CmapCloud Log] initCloudServerId: Found PlaceNode '" + pn.getLabel() + "', host: " + sinfo.getHostName() + ", sinfoId: " + actualServerId + ", configId: " + cloudServerId + ", status: " + sinfo.getStatus());
			
			// Called as soon as the node is found, before its status is known, so even a server
			// that is down is marked preferred.
			ensureCloudServerPreferred(sinfo);
			
			// Load PlaceInfo if missing
			if (pn.getPlaceInfo() == null) {
				System.out.println("[CmapCloud Log] initCloudServerId: PlaceInfo is null. Invoking getPlaceInfoNoXcp...");
				// Loads place info only when it is missing; on success the place is marked "up"
				// before the status test below reads it from sinfo.
				PlaceInfo pi = _fbMod.getPlaceInfoNoXcp(pn, cpd, cpd != null);
				if (pi != null) {
					System.out.println("[CmapCloud Log] initCloudServerId: getPlaceInfoNoXcp succeeded!");
					_fbMod.setPlaceStatus(pn, "up");
				} else {
					System.err.println("[CmapCloud Log] initCloudServerId: getPlaceInfoNoXcp returned null.");
				}
			}
			
			if ("up".equals(sinfo.getStatus())) {
				// The server's own id wins over the configured one. For example, configured "A"
				// with server info id "B" sets _cloudServerId to B and overwrites the setting with
				// "B"; if the server id is blank, "A" is kept.
				String targetId = (actualServerId != null && !actualServerId.trim().isEmpty()) ? actualServerId : cloudServerId;
				if (targetId != null) {
					_cloudServerId = new ObjectId(targetId);
					_cmapSettings.put("cloud.server.id", targetId);
					System.out.println("[CmapCloud Log] initCloudServerId: Successfully set _cloudServerId = " + _cloudServerId);
				}
			} else {
				System.err.println("[CmapCloud Log] initCloudServerId: PlaceNode status is NOT UP: " + sinfo.getStatus());
			}
		} else {
			System.err.println("[CmapCloud Log] initCloudServerId: PlaceNode NOT FOUND for serverId: " + cloudServerId);
		}
	}

	/**
	 * Does nothing for a server that is already preferred, so its hide-in-My-Places flag is left
	 * as it is.
	 */
	public void ensureCloudServerPreferred(ServerInfo sinfo) {
		if (!sinfo.isPreferred()) {
			PlaceManagerMod.getPlaceManager().setHideInMyPlaces(sinfo.getServerId(), true);
			PlaceManagerMod.getPlaceManager().setPreferred(sinfo.getServerId(), true);
		}
	}

	public void showCloudServerNotFound() {
		showCloudServerNotFound(null, null);
	}

	/**
	 * Writes a diagnostic block to standard error and then shows an error dialog. Host, IP and
	 * status fall back to "unknown" and port to -1 when the node or its server info is missing.
	 */
	public void showCloudServerNotFound(String reason, Throwable cause) {
		String cloudServerId = (String) _cmapSettings.get("cloud.server.id");
		// Looks up only by the configured id, with none of initCloudServerId's fallback by name,
		// so a node found only by name shows as not found here.
		PlaceNode pn = cloudServerId != null ? _fbMod.getPlaceNode(cloudServerId) : null;
		String host = pn != null && pn.getServerInfo() != null ? pn.getServerInfo().getHostName() : "unknown";
		String ip = pn != null && pn.getServerInfo() != null ? pn.getServerInfo().getRegIPAddress() : "unknown";
		int port = pn != null && pn.getServerInfo() != null ? pn.getServerInfo().getPortNumber() : -1;
		String status = pn != null && pn.getServerInfo() != null ? pn.getServerInfo().getStatus() : "unknown";

		System.err.println("=========================================================================");
		System.err.println("[CmapCloud Diagnostic Failure]");
		System.err.println("Reason: " + (reason != null ? reason : "Cloud Server not ready / UP"));
		System.err.println("Target Config Cloud ServerID: " + cloudServerId);
		System.err.println("Target Host: " + host + " (IP: " + ip + ", Port: " + port + ")");
		System.err.println("PlaceNode found: " + (pn != null) + ", PlaceNode Status: " + status);
		System.err.println("Runtime _cloudServerId state: " + _cloudServerId);
		if (cause != null) {
			System.err.println("Exception Trace:");
			cause.printStackTrace(System.err);
		}
		System.err.println("=========================================================================");

		CoreOptionPane.showMessage(
			_fbMod.getFolderBrowserWnd(), 
			_fbMod.getI18N().getString("cloudServerNotFoundTitle"), 
			_fbMod.getI18N().getString("cloudServerNotFoundText"), 
			JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Both tests must pass. serverId must equal configCloudId or the fixed cloud place name
	 * (case-insensitive), and the node's server info must carry that name or a host containing
	 * "cmapcloud". A null serverId always gives false.
	 */
	public boolean isCloudPlaceNode(PlaceNode node, String serverId, String configCloudId) {
		if (node == null) return false;
		
		// Try to match by serverId or configCloudId (if serverId is available)
		if (serverId != null) {
			if (serverId.equals(configCloudId) || "IHMC CmapCloud".equalsIgnoreCase(serverId)) {
				// Prefers the server info reference from the loaded place info and falls back to
				// the node's own server info when place info is not loaded.
				ServerInfo sinfo = node.getPlaceInfo() != null ? node.getPlaceInfo().getServerInfoRef() : node.getServerInfo();
				if (sinfo != null) {
					String name = sinfo.getServerName();
					String host = sinfo.getHostName();
					if ("IHMC CmapCloud".equalsIgnoreCase(name) || (host != null && host.toLowerCase().contains("cmapcloud"))) {
						System.out.println("[CmapCloud Log] isCloudPlaceNode: Matched CmapCloud PlaceNode '" + name + "' (host: " + host + ") for lookup ID: " + serverId);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Unlike isCloudPlaceNode, either test alone is enough: a matching configured id, or the cloud
	 * name or host marker.
	 */
	public boolean isCloudServer(ServerInfo si, String configCloudId) {
		if (si == null) return false;
		// Match by configured server id
		if (configCloudId != null && si.getServerId().equals(configCloudId)) return true;
		// Match by cloud server name or host
		if ("IHMC CmapCloud".equalsIgnoreCase(si.getServerName()) || (si.getHostName() != null && si.getHostName().toLowerCase().contains("cmapcloud"))) {
			return true;
		}
		return false;
	}
}
