package nlk.resourceManager;

import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.utils.Exiting;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.AccountManagerInfo;
import nlk.base.AccountPassword;
import nlk.base.Authentication;
import nlk.base.ConceptMap;
import nlk.base.ExtDate;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.LogicalOperationInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PartReaderInfo;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.PartWriterInfo;
import nlk.base.PlaceInfo;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.base.ServerId;
import nlk.basic.BasicMod;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.placeManager.ChangeRootDirectoryRepEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.event.resourceManager.AuthenticateUserEvt;
import nlk.event.resourceManager.AuthenticateUserRepEvt;
import nlk.event.resourceManager.ChangeDirectoryUserPasswordEvt;
import nlk.event.resourceManager.ChangeDirectoryUserPasswordRepEvt;
import nlk.event.resourceManager.ConfirmDirectoryUserEmailEvt;
import nlk.event.resourceManager.ConfirmDirectoryUserEmailRepEvt;
import nlk.event.resourceManager.CopyResourceEvt;
import nlk.event.resourceManager.CopyResourceRepEvt;
import nlk.event.resourceManager.CreateCloudFolderEvt;
import nlk.event.resourceManager.CreateCloudFolderRepEvt;
import nlk.event.resourceManager.CreateDefaultUserHomeFolderEvt;
import nlk.event.resourceManager.CreateDefaultUserHomeFolderRepEvt;
import nlk.event.resourceManager.CreateDirectoryUserEvt;
import nlk.event.resourceManager.CreateDirectoryUserRepEvt;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.event.resourceManager.CreateResourceAndGetLockEvt;
import nlk.event.resourceManager.CreateResourceAndGetLockRepEvt;
import nlk.event.resourceManager.GetDefaultProjectAclInfoEvt;
import nlk.event.resourceManager.GetDefaultProjectAclInfoRepEvt;
import nlk.event.resourceManager.GetEffectivePermissionsEvt;
import nlk.event.resourceManager.GetEffectivePermissionsForNewFolderEvt;
import nlk.event.resourceManager.GetEffectivePermissionsForNewFolderRepEvt;
import nlk.event.resourceManager.GetEffectivePermissionsRepEvt;
import nlk.event.resourceManager.GetFolderPathToResourceEvt;
import nlk.event.resourceManager.GetFolderPathToResourceRepEvt;
import nlk.event.resourceManager.GetFolderTOCEvt;
import nlk.event.resourceManager.GetFolderTOCRepEvt;
import nlk.event.resourceManager.GetForgotPasswordUrlEvt;
import nlk.event.resourceManager.GetForgotPasswordUrlRepEvt;
import nlk.event.resourceManager.GetKnowledgeModelPathToResourceEvt;
import nlk.event.resourceManager.GetKnowledgeModelPathToResourceRepEvt;
import nlk.event.resourceManager.GetLocalInfoEvt;
import nlk.event.resourceManager.GetLocalInfoRepEvt;
import nlk.event.resourceManager.GetLocalServerIdEvt;
import nlk.event.resourceManager.GetLocalServerIdRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetPlacesEvt;
import nlk.event.resourceManager.GetPlacesRepEvt;
import nlk.event.resourceManager.GetPrincipalEvt;
import nlk.event.resourceManager.GetPrincipalRepEvt;
import nlk.event.resourceManager.GetPrincipalsEvt;
import nlk.event.resourceManager.GetPrincipalsRepEvt;
import nlk.event.resourceManager.GetProjectACLEvt;
import nlk.event.resourceManager.GetProjectACLRepEvt;
import nlk.event.resourceManager.GetProjectAclInfoEvt;
import nlk.event.resourceManager.GetProjectAclInfoRepEvt;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceLockEvt;
import nlk.event.resourceManager.GetResourceLockRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicRepEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.GetSearchFilterInfoEvt;
import nlk.event.resourceManager.GetSearchFilterInfoRepEvt;
import nlk.event.resourceManager.GetServerDefaultHomeFoldersDirectoryIdEvt;
import nlk.event.resourceManager.GetServerDefaultHomeFoldersDirectoryIdRepEvt;
import nlk.event.resourceManager.GetThumbnailsEvt;
import nlk.event.resourceManager.GetThumbnailsRepEvt;
import nlk.event.resourceManager.GetUserHomeFolderPathEvt;
import nlk.event.resourceManager.GetUserHomeFolderPathRepEvt;
import nlk.event.resourceManager.ModifyDirectoryUserEvt;
import nlk.event.resourceManager.ModifyDirectoryUserRepEvt;
import nlk.event.resourceManager.MoveResourceEvt;
import nlk.event.resourceManager.MoveResourceRepEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartReaderRegistrationRepEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationRepEvt;
import nlk.event.resourceManager.ReleaseResourceLockEvt;
import nlk.event.resourceManager.ReleaseResourceLockRepEvt;
import nlk.event.resourceManager.RemoveResourceEvt;
import nlk.event.resourceManager.RemoveResourceRepEvt;
import nlk.event.resourceManager.RequestPasswordsViaEmailEvt;
import nlk.event.resourceManager.RequestPasswordsViaEmailRepEvt;
import nlk.event.resourceManager.ResMngrReadyEvt;
import nlk.event.resourceManager.RootDirectoryChangedEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceManager.SetProjectACLEvt;
import nlk.event.resourceManager.SetProjectACLRepEvt;
import nlk.event.resourceManager.SetProjectAclInfoEvt;
import nlk.event.resourceManager.SetProjectAclInfoRepEvt;
import nlk.event.resourceManager.SetResourceInfoEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.event.resourceManager.SetUserHomeFolderEvt;
import nlk.event.resourceManager.SetUserHomeFolderRepEvt;
import nlk.event.resourceManager.TransferResourceLockEvt;
import nlk.event.resourceManager.TransferResourceLockRepEvt;
import nlk.event.resourceManager.UnsetUserHomeFolderEvt;
import nlk.event.resourceManager.UnsetUserHomeFolderRepEvt;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;
import nlk.profile.ProfileMod;
import nlk.resio.ClientWriter;
import nlk.resio.EffectivePermissions;
import nlk.resio.LockToken;
import nlk.resio.PrivServer;
import nlk.resio.RawClient;
import nlk.resio.RequestHandler;
import nlk.resio.ResourceHelper;
import nlk.resio.ServiceResponse;
import nlk.resio.WriteToken;
import nlk.util.ACLXcpHelper;
import nlk.util.CMapSettings;
import nlk.util.DeleteResourcePart;
import nlk.util.FolderFetcher;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.PathToResourceUtils;
import nlk.util.SerializationErrorFixer;
import nlk.util.ServerList;
import nlk.util.SimpleCMapComp;
import nlk.util.TextUtils;
import nlk.util.Thumbnail;
import nlk.util.UserInfo;
import nlk.xml.CXLImporter;

import org.xml.sax.SAXException;

/**
 * <p>This is the Resource Manager module.  It is responsible for
 * accessing, creating, modifying, and deleting resources shown in views.</p>
 */
public class ResourceManagerMod implements Module {

	/**
	 * Returns the instance recorded by the most recent constructor call, or null if no
	 * ResourceManagerMod has been constructed yet; the static handlers and registrations elsewhere
	 * depend on this single shared reference.
	 */
	public static ResourceManagerMod getResourceManagerMod() {
		return _thisModule;
	}

	/**
	 * Besides filling in the descriptive strings returned by getName, getVersion, getDescription
	 * and getAuthorAddress, the constructor stores this instance in the static _thisModule, which
	 * every handler passes as the source module of its reply events.
	 */
	public ResourceManagerMod() {
		_moduleInfo			= "Resource Manager";
		_version			= "$Revision$";
		_description		= "The Resource Manager is responsible for accessing, creating, modifying, and deleting resources shown in views.";
		_authorEmailAddress	= "module-dev@lists.example";
		_thisModule			= this;
	}

	/**
	 * Keeps the Core for later registration and posting, creates the ResourceManager helper, and
	 * creates the empty edit-lock table. The lock handlers and the polling thread both read that
	 * table, so it must exist before either runs. The I18N bundle supplies localized names such as
	 * the local place name and the fallback "unknown" server name.
	 */
	public void initialize(Core core) throws Exception {
		_core						= core;
		_resourceManager			= new ResourceManager(core, _thisModule);
		_editLocks					= new Hashtable();
		_i18N						= new I18N("nlk.resourceManager.encodings.ResourceManagerMod");
	}

	public String getName() {
		return _moduleInfo;
	}

	public String getVersion() {
		return _version;
	}

	public String getDescription() {
		return _description;
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}

	public void addMenus() throws Exception {
	}

	/**
	 * Each registration ties an event type to a public handler by its method name as a string, so
	 * the strings must stay identical to the method names below. Three events (GetFolderTOCEvt,
	 * GetPlaceInfoEvt and ChangeRootDirectoryRepEvt) are registered with EXEC_ASYNC and all others
	 * with EXEC_SYNC, and all of them run off the Swing thread. CreateFolderEvt and
	 * CreateDefaultUserHomeFolderEvt are registered separately, which is why handleCreateFolderEvt
	 * guards against processing the same request twice.
	 */
	public void addEvtHandlers() throws Exception {
		_core.registerForModuleEvt(_thisModule, new UnsetUserHomeFolderEvt(), _thisModule, "handleUnsetUserHomeFolderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new SetUserHomeFolderEvt(), _thisModule, "handleSetUserHomeFolderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new CreateCloudFolderEvt(), _thisModule, "handleCreateCloudFolderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new CreateDirectoryUserEvt(), _thisModule, "handleCreateDirectoryUserEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new ModifyDirectoryUserEvt(), _thisModule, "handleModifyDirectoryUserEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new ChangeDirectoryUserPasswordEvt(), _thisModule, "handleChangeDirectoryUserPasswordEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetForgotPasswordUrlEvt(), _thisModule, "handleGetForgotPasswordUrlEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new ConfirmDirectoryUserEmailEvt(), _thisModule, "handleConfirmDirectoryUserEmailEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new CreateDefaultUserHomeFolderEvt(), _thisModule, "handleCreateDefaultUserHomeFolderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetUserHomeFolderPathEvt(), _thisModule, "handleGetUserHomeFolderPathEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetServerDefaultHomeFoldersDirectoryIdEvt(), _thisModule, "handleGetServerDefaultHomeFoldersDirectoryIdEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetThumbnailsEvt(), _thisModule, "handleGetThumbnailsEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new AuthenticateUserEvt(), _thisModule, "handleAuthenticateUserEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetPrincipalEvt(), _thisModule, "handleGetPrincipalEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetPrincipalsEvt(), _thisModule, "handleGetPrincipalsEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new CreateFolderEvt(), _thisModule, "handleCreateFolderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetFolderTOCEvt(), _thisModule, "handleGetFolderTOCEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new RequestPasswordsViaEmailEvt(), _thisModule, "handleRequestPasswordsViaEmailEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetLocalInfoEvt(), _thisModule, "handleGetLocalInfoEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetPlacesEvt(), _thisModule, "handleGetPlacesEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetPlaceInfoEvt(), _thisModule, "handleGetPlaceInfoEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetResourceEvt(), _thisModule, "handleGetResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetResourceReaderEvt(), _thisModule, "handleGetResourceReaderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetResourceReaderViaHeuristicEvt(), _thisModule, "handleGetResourceReaderViaHeuristicEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new SaveResourceEvt(), _thisModule, "handleSaveResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new RemoveResourceEvt(), _thisModule, "handleRemoveResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new SetResourceInfoEvt(), _thisModule, "handleSetResourceInfoEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetResourceInfoEvt(), _thisModule, "handleGetResourceInfoEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetProjectACLEvt(), _thisModule, "handleGetProjectACLEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetProjectAclInfoEvt(), _thisModule, "handleGetProjectAclInfoEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetSearchFilterInfoEvt(), _thisModule, "handleGetSearchFilterInfoEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new SetProjectACLEvt(), _thisModule, "handleSetProjectACLEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new SetProjectAclInfoEvt(), _thisModule, "handleSetProjectAclInfoEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new ChangeRootDirectoryRepEvt(), _thisModule, "handleChangeRootDirectoryRepEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetFolderPathToResourceEvt(), _thisModule, "handleGetFolderPathToResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetResourceInfoPathToResourceEvt(), _thisModule, "handleGetResourceInfoPathToResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetKnowledgeModelPathToResourceEvt(), _thisModule, "handleGetKnowledgeModelPathToResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new MoveResourceEvt(), _thisModule, "handleMoveResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new CopyResourceEvt(), _thisModule, "handleCopyResourceEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new ServiceRequestEvt(), _thisModule, "handleServiceRequest", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetLocalServerIdEvt(), _thisModule, "handleGetLocalServerIdEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetResourceLockEvt(), _thisModule, "handleGetResourceLockEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new CreateResourceAndGetLockEvt(), _thisModule, "handleCreateResourceAndGetLockEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new ReleaseResourceLockEvt(), _thisModule, "handleReleaseResourceLockEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new TransferResourceLockEvt(), _thisModule, "handleTransferResourceLockEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new PartWriterRegistrationEvt(), _thisModule, "handlePartWriterRegistrationEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new PartReaderRegistrationEvt(), _thisModule, "handlePartReaderRegistrationEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetDefaultProjectAclInfoEvt(), _thisModule, "handleGetDefaultProjectAclInfoEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetEffectivePermissionsEvt(), _thisModule, "handleGetEffectivePermissionsEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
		_core.registerForModuleEvt(_thisModule, new GetEffectivePermissionsForNewFolderEvt(), _thisModule, "handleGetEffectivePermissionsForNewFolderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
	}

	public void addDSInstances() throws Exception {
	}

	/**
	 * This method should help prevent initialization order problems.  Modules can access
	 * data from the Core in this method.  That way, each Module can properly have its data
	 * initialized upon startup.<p>
	 */
	public void getFromCore() throws Exception {
		// The application settings must be a CMapSettings object; the cast fails on any other
		// type, and a missing settings object stops startup with a NullPointerException. The
		// client id stored under "client.id" is read here, once, after the Core has its data
		// ready.
		_cmapSettings	= (CMapSettings)_core.getAppSettings();
		if (_cmapSettings == null)
			throw new NullPointerException("CMapSettings");
		_clientId = (ObjectId)(_cmapSettings.get("client.id"));
	}

	/**
	 * The startup order matters. The RawClient must exist before the polling thread or any handler
	 * uses it, and a failure to create it ends the process through Exiting. The profile panel
	 * registration is best effort and its errors are only printed. The local server is resolved
	 * last. If initLocalServer throws, ResMngrReadyEvt is not posted here and is left for
	 * handleChangeRootDirectoryRepEvt to post once a usable root directory has been chosen.
	 */
	public void initCompleted() {
		try {
			initRawClient();
		}
		catch (ResioXcp xcp) {
			xcp.printStackTrace();
			Exiting.exitWithMessage("ResourceManagerMod::initCompleted: Failed to initialize the RawClient so we are exiting.");
		}

		System.out.println("Res*Mod: successfully called initRawClient");

		startPollingThread();

		// Layout for the root directory panel on the general profile tab: anchored top-left,
		// stretched horizontally with all extra width (weightx 1.0), placed in row 0, with a
		// 13-pixel inset on the top, left and right and none at the bottom.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor		= GridBagConstraints.NORTHWEST;
		gbc.fill		= GridBagConstraints.HORIZONTAL;
		gbc.weightx		= 1.0d;
		gbc.gridy		= 0;
		gbc.insets		= new Insets(13,13,0,13);

		AddProfilePanelEvt evt = new AddProfilePanelEvt(_thisModule, new RootDirProfilePanel(_thisModule, _cmapSettings), ProfileMod.GENERAL_PROFILE_TAB, gbc);

		try {
			// The synchronizer posts the AddProfilePanelEvt and waits for exactly one
			// AddProfilePanelRepEvt, with a timeout of 10. A missing reply raises a
			// NullPointerException that the surrounding catch prints. An exception carried inside
			// the reply is only printed, so startup continues either way.
			EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
			eventSync.addEventToPost(evt);
			eventSync.addExpectedReplyEvent(new AddProfilePanelRepEvt());
			eventSync.setNrExpectedReplies(1);
			eventSync.setTimeout(10);
			eventSync.go(0l, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			AddProfilePanelRepEvt repEvent = (AddProfilePanelRepEvt)(eventSync.getReplyEvent());
			if (repEvent == null)
				throw new NullPointerException("FBHelper::createFolder:AddProfilePanelRepEvt");
			if (repEvent._xcp != null)
				repEvent._xcp.printStackTrace();
		}
		catch (Exception xcp) {
			xcp.printStackTrace();
		}

		System.out.println("****************ResourceManagerMod.initRawClient: posting ResMngReadyEvt and returning");
		try {
			initLocalServer();
			_core.postModuleEvt(new ResMngrReadyEvt(_thisModule));
			_postedResMngrReadyEvt = true;
		}
		catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	/**
	 * Synchronized and lazy: the first call builds the RawClient from the current settings and
	 * fetches the ServerList singleton, and later calls find _rawClient already set and do
	 * nothing. The static field means all instances share one client.
	 */
	private synchronized void initRawClient() throws ResioXcp {
		System.out.println("ResourceManagerMod: initRawClient");
		if (_rawClient == null) {
			_rawClient = new RawClient((CMapSettings)_core.getAppSettings());
			_serverList = ServerList.getServerList();
		}
	}

	/**
	 * If the ServerList cannot report a local server id, a RootDirDialog asks for a root directory
	 * and the event it produces is posted. The original failure is then rethrown as a ResioXcp so
	 * that initCompleted skips the ready event. On success, the local server's display name and
	 * root ResourceInfo are cached under the localized "myCMaps" label;
	 * getResourceInfoPathToResource later appends this root to local paths.
	 */
	private void initLocalServer() throws ResioXcp {
		try {
			_localServerId = _serverList.getLocalServerId();
		}
		catch (Exception xcp) {
			RootDirDialog dlg = new RootDirDialog(_thisModule, _cmapSettings, BasicMod.getActiveCoreWnd());
			dlg.centerOnScreen();
			dlg.showDlg();

			ModuleEvt changeRootDirEvt = dlg.getEvent();
			try {
				_core.postModuleEvt(changeRootDirEvt);
			}
			catch (Exception xcp2) {
				xcp2.printStackTrace();
			}
			throw ResioXcp.convertToResio(xcp);
		}
		_serverNameCache.put(_localServerId, _i18N.getString("myCMaps"));
		// The local root is always read with the guest account and password and with no ACL helper
		// or progress reporter.
		_localRootResourceInfo = _rawClient.getRootResourceInfo(_localServerId, "guest", "guest", null, null);
		_localRootResourceInfo.setResourceName(_i18N.getString("myCMaps"));
		_localRootResourceInfo.cacheServerId(_localServerId);
	}

	/**
	 * Static access to the shared RawClient; it returns null until initCompleted has run
	 * initRawClient.
	 */
	public static RawClient getRawClient() {
		return _rawClient;
	}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {
	}

	public void finalCleanup() {
	}

	public String getAuthorAddress() {
		return _authorEmailAddress;
	}

	/**
	 * All the simple handlers below follow one pattern. They call the RawClient with the event's
	 * fields and with the ACL helper stored in the event under the transient key "acl.xcp.helper".
	 * A ResioXcp becomes a reply event that carries the exception, and evt.reply runs in both
	 * cases. Only ResioXcp is caught, so any other exception leaves the method before a reply is
	 * sent.
	 */
	public void handleConfirmDirectoryUserEmailEvt(ConfirmDirectoryUserEmailEvt evt) {
		ConfirmDirectoryUserEmailRepEvt		repEvt;

		try {
			_rawClient.confirmDirectoryUserEmail(evt._serverId, evt._account, evt._password, false, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new ConfirmDirectoryUserEmailRepEvt(_thisModule);
		}
		catch (ResioXcp xcp) {
			repEvt = new ConfirmDirectoryUserEmailRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetForgotPasswordUrlEvt(GetForgotPasswordUrlEvt evt) throws Exception {
		GetForgotPasswordUrlRepEvt		repEvt;

		try {
			String forgotPasswordUrl = _rawClient.getForgotPasswordUrl(evt._serverId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetForgotPasswordUrlRepEvt(_thisModule, (forgotPasswordUrl));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetForgotPasswordUrlRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleUnsetUserHomeFolderEvt(UnsetUserHomeFolderEvt evt) throws Exception {
		UnsetUserHomeFolderRepEvt		repEvt;

		try {
			// The RawClient returns a Vector whose first two elements are forwarded, in order, as
			// the reply's two ResourceInfo values. A shorter Vector would throw outside the
			// ResioXcp catch, and no reply would be sent.
			Vector resourceInfos = _rawClient.unsetUserHomeFolder(evt._serverId, evt._credential, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new UnsetUserHomeFolderRepEvt(_thisModule, (ResourceInfo)(resourceInfos.elementAt(0)), (ResourceInfo)(resourceInfos.elementAt(1)));
		}
		catch (ResioXcp xcp) {
			repEvt = new UnsetUserHomeFolderRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleSetUserHomeFolderEvt(SetUserHomeFolderEvt evt) throws Exception {
		SetUserHomeFolderRepEvt		repEvt;

		try {
			// The same as the unset case but with three positions: elements 0, 1 and 2 of the
			// returned Vector become the three ResourceInfo arguments of the reply, in that order.
			Vector resourceInfos = _rawClient.setUserHomeFolder(evt._serverId, (evt._folderId), evt._credential, (evt._overrideExisting), evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new SetUserHomeFolderRepEvt(_thisModule, (ResourceInfo)(resourceInfos.elementAt(0)), (ResourceInfo)(resourceInfos.elementAt(1)), (ResourceInfo)(resourceInfos.elementAt(2)));
		}
		catch (ResioXcp xcp) {
			repEvt = new SetUserHomeFolderRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetUserHomeFolderPathEvt(GetUserHomeFolderPathEvt evt) throws Exception {
		GetUserHomeFolderPathRepEvt		repEvt;

		try {
			Vector resourceInfoPath = _rawClient.getUserHomeFolderPath(evt._serverId, evt._credential, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetUserHomeFolderPathRepEvt(_thisModule, (resourceInfoPath));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetUserHomeFolderPathRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	/**
	 * Returns false when the ServerList has no ServerInfo for the id, so unknown servers are
	 * treated as lacking home folders; otherwise the answer comes from the ServerInfo. The printed
	 * "tester" attribute is diagnostic output only.
	 */
	public static boolean supportsHomeFolders(ObjectId serverId) {
		String funcname = "ResourceManagerMod::supportsHomeFolders: ";

		ServerInfo si = (ServerList.getServerList()).getServerInfo(serverId);
		if (si == null)
			return false;

		System.out.println(funcname + "si.get(\"tester\") == " + " " + si.get("tester"));

		return si.supportsHomeFolders();
	}

	/**
	 * The same lookup as supportsHomeFolders: an unknown server id yields false, and a known one
	 * defers to its ServerInfo flag.
	 */
	public static boolean supportsDefaultHomeFoldersDirectory(ObjectId serverId) {
		String funcname = "ResourceManagerMod::supportsDefaultHomeFoldersDirectory: ";

		ServerInfo si = (ServerList.getServerList()).getServerInfo(serverId);
		if (si == null)
			return false;

		return si.supportsDefaultHomeFoldersDirectory();
	}

	public void handleGetServerDefaultHomeFoldersDirectoryIdEvt(GetServerDefaultHomeFoldersDirectoryIdEvt evt) throws Exception {
		GetServerDefaultHomeFoldersDirectoryIdRepEvt		repEvt;

		try {
			ObjectId folderId = _rawClient.getServerDefaultHomeFoldersDirectoryId(evt._serverId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetServerDefaultHomeFoldersDirectoryIdRepEvt(_thisModule, (folderId));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetServerDefaultHomeFoldersDirectoryIdRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleAuthenticateUserEvt(AuthenticateUserEvt evt) throws Exception {
		AuthenticateUserRepEvt		repEvt;

		try {
			Principal p = _rawClient.authenticateUser(evt._serverId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter, evt._checkCachedAccounts, evt._checkOnlyMatchingAccounts, evt._includeAllAttributes);
			repEvt = new AuthenticateUserRepEvt(_thisModule, (p));
		}
		catch (ResioXcp xcp) {
			repEvt = new AuthenticateUserRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleCreateCloudFolderEvt(CreateCloudFolderEvt evt) throws Exception {
		CreateCloudFolderRepEvt		repEvt;

		try {
			ResourceInfo ri = _rawClient.createCloudFolder(evt._serverId, evt._userDN, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new CreateCloudFolderRepEvt(_thisModule, (ri));
		}
		catch (ResioXcp xcp) {
			repEvt = new CreateCloudFolderRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleCreateDirectoryUserEvt(CreateDirectoryUserEvt evt) throws Exception {
		CreateDirectoryUserRepEvt	repEvt;

		try {
			// The local XML profile is updated only after the server has created the user, because
			// a ResioXcp from createDirectoryUser jumps straight to the catch. The profile records
			// the new user under the email address and password for this server id.
			Principal p = _rawClient.createDirectoryUser(evt._serverId, evt._userPassword, evt._firstName, evt._lastName, evt._email, evt._organization, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new CreateDirectoryUserRepEvt(_thisModule, (p));


				// Set the profile ref here.
			XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
			xph.addPrincipal(evt._email, evt._userPassword, evt._serverId);
		}
		catch (ResioXcp xcp) {
			repEvt = new CreateDirectoryUserRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleModifyDirectoryUserEvt(ModifyDirectoryUserEvt evt) throws Exception {
		ModifyDirectoryUserRepEvt	repEvt;

		try {
			Principal p = _rawClient.modifyDirectoryUser(evt._serverId, evt._firstName, evt._lastName, evt._email, evt._organization, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new ModifyDirectoryUserRepEvt(_thisModule, (p));

			// Set the profile ref here.
			XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
			// The profile entry is rewritten only when the email differs from the current account
			// name. For example, account "a@x" with email "b@x" re-keys the stored principal to
			// "b@x", while an unchanged email leaves the profile alone.
			if (!evt._email.equals(evt._account))
				xph.updatePrincipal(evt._account, evt._email, evt._serverId);

		}
		catch (ResioXcp xcp) {
			repEvt = new ModifyDirectoryUserRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleChangeDirectoryUserPasswordEvt(ChangeDirectoryUserPasswordEvt evt) throws Exception {
		ChangeDirectoryUserPasswordRepEvt		repEvt;

		try {
			_rawClient.changeDirectoryUserPassword(evt._serverId, evt._account, evt._oldPassword, evt._newPassword, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new ChangeDirectoryUserPasswordRepEvt(_thisModule);

			// Set the profile ref here.
			XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
			// The stored password in the local profile follows the server only after the server
			// has accepted the change, so a rejected old password leaves the profile as it was.
			xph.updatePassword(evt._account, evt._newPassword, evt._serverId);
		}
		catch (ResioXcp xcp) {
			repEvt = new ChangeDirectoryUserPasswordRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetPrincipalEvt(GetPrincipalEvt evt) throws Exception {
		GetPrincipalRepEvt		repEvt;

		try {
			Principal p = _rawClient.getPrincipal(evt._serverId, evt._userFriendlyName, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetPrincipalRepEvt(_thisModule, (p));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetPrincipalRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetPrincipalsEvt(GetPrincipalsEvt evt) throws Exception {
		GetPrincipalsRepEvt		repEvt;

		try {
			Enumeration e = _rawClient.getPrincipals(evt._serverId, evt._searchFilter, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetPrincipalsRepEvt(_thisModule, (e));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetPrincipalsRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleRequestPasswordsViaEmailEvt(RequestPasswordsViaEmailEvt evt) throws Exception {
		RequestPasswordsViaEmailRepEvt		repEvt;

		try {
			// The account manager information is sent to the server as its toString form, not as
			// an object.
			String acctMgrInfoStr = (evt._acctMgrInfo).toString();
			Hashtable h = _rawClient.requestPasswordsViaEmail(evt._serverId, evt._folderId, acctMgrInfoStr, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new RequestPasswordsViaEmailRepEvt(_thisModule, (h));
		}
		catch (ResioXcp xcp) {
			repEvt = new RequestPasswordsViaEmailRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	/**
	 * Sets the marker on the event and calls handleCreateFolderEvt directly. The marker lets
	 * handleCreateFolderEvt tell this call apart from a delivery of the same event object that
	 * arrives without going through this method.
	 */
	public void handleCreateDefaultUserHomeFolderEvt(CreateDefaultUserHomeFolderEvt evt) throws Exception {
		String funcname = "RM::handleCreateDefaultUserHomeFolderEvt: ";

		System.out.println(funcname);

		evt._sentByHandleCreateDefaultUserHomeFolderEvt = true;
		handleCreateFolderEvt(evt);
	}

	public void handleCreateFolderEvt(CreateFolderEvt evt) throws Exception {
		String funcname = "RM::handleCreateFolderEvt: ";
		System.out.println(funcname);

		/**
		 * This module receives both CreateDefaultUserHomeFolderEvt objects and
		 * CreateFolderEvt objects. However, we only want to process one of them;
		 * if it's the CreateFolderEvt, we don't want to process it if originated
		 * from the CreateDefaultUserHomeFolderEvt.
		 */
		if (evt instanceof CreateDefaultUserHomeFolderEvt) {
			CreateDefaultUserHomeFolderEvt cduhfEvt = (CreateDefaultUserHomeFolderEvt)evt;
			if (!(cduhfEvt._sentByHandleCreateDefaultUserHomeFolderEvt))
				return;
			// Clearing the marker after it is checked means that a second arrival of the same
			// event object finds it false and returns at once, so the home folder is created once
			// per request.
			cduhfEvt._sentByHandleCreateDefaultUserHomeFolderEvt = false;
		}

		MIMEType mimeType = null;
		// The LogicalOperationInfo tells the server what kind of user action produced the folder:
		// operation "move", "copy" or "save", origin "local" or "remote", and the source reference
		// and path when there is one.
		LogicalOperationInfo logicalOperationInfo = new LogicalOperationInfo();
		logicalOperationInfo._origin = "local"; // This could change if evt._srcFolderRef isn't null and the serverId isn't the local one.
		// A source path is looked up only when a source folder reference exists and the caller
		// gave no path. The path is built from folder names with the resource name included. If
		// the lookup fails, the error is printed and the operation goes ahead with whatever path
		// the event already had.
		if ((evt._srcFolderRef != null)  && (evt._srcPath == null || evt._srcPath.length() == 0)) {
			try {
				Vector folderPath = getFolderPathToResource(evt._srcFolderRef.getServerId(), evt._srcFolderRef.getProjectId(), evt._srcFolderRef.getResourceId(), evt._account, evt._password, null, true);
				evt._srcPath = FolderFetcher.getFolderPathStr(folderPath, false);
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}

		if (evt._srcFolderRef != null) {
			logicalOperationInfo._srcResourceReference = evt._srcFolderRef;
			if (!(evt._srcFolderRef.getServerId().equals(evt._serverId)))
				logicalOperationInfo._origin = "remote";
		}
		// Example: LOGICAL_MOVE gives "move", LOGICAL_COPY gives "copy", and any other value,
		// including an ordinary new folder, gives "save".
		if (evt._logicalCopyOrMove == CreateFolderEvt.LOGICAL_MOVE)
			logicalOperationInfo._operation = "move";
		else if (evt._logicalCopyOrMove == CreateFolderEvt.LOGICAL_COPY)
			logicalOperationInfo._operation = "copy";
		else
			logicalOperationInfo._operation = "save";

		logicalOperationInfo._srcResourcePath = evt._srcPath;

		// A knowledge model folder gets the "x-nlk-project/x-nlk-knowledgemodel" MIME type and
		// every other folder gets "x-nlk-project/x-binary"; the choice depends only on
		// _isKnowledgeModel.
		if (evt._isKnowledgeModel)
			mimeType = new MIMEType("x-nlk-project/x-nlk-knowledgemodel");
		else
			mimeType = new MIMEType("x-nlk-project/x-binary");

		ResourceInfo resourceInfo = new ResourceInfo(evt._folderName, evt._projectDescription, evt._owner, evt._creator, mimeType);
		resourceInfo.setKeywords(evt._keywords);
		try {
			ProjectAclInfo projectAclInfo = (evt._projectAclInfo);
			// Owner credentials come from the stored UserInfo when one exists, and either value
			// falls back to "guest" on its own if missing. acctMgrInfo stays null without a
			// UserInfo, which later skips the account manager table.
			String userId = null;
			String password = null;
			AccountManagerInfo acctMgrInfo = null;	// Always default to null. If we obtain a UserInfo object and it's non-null, then we will change this.

			UserInfo ui = UserInfo.getUserInfo(_cmapSettings);
			if (ui != null) {
				userId = ui.getAccount();
				password = ui.getPassword();
				acctMgrInfo = new AccountManagerInfo(ui.getName(), ui.getAccount(), ui.getEmail());
			}
			if (userId == null)
				userId = "guest";
			if (password == null)
				password = "guest";

			// Only a request without its own ProjectAclInfo takes this path. The server's default
			// ACL for the parent folder is fetched, and its "dummy_owner" placeholder, if present,
			// is replaced by the actual owner.
			if (projectAclInfo == null) {
				String origUserId = userId;
				String origPwd = password;

				projectAclInfo = _rawClient.getDefaultProjectAclInfo(evt._serverId, evt._folderId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
				AccountPassword ap = projectAclInfo.getAccountPasswordForEntry("dummy_owner");

				// UIUI can't handle userId's as entries yet, hopefully they can one day
				if (ap != null) {
					// Default to LDAP OFF
					boolean ldapEnabled = false;
					// The server's authentication modes decide how the placeholder owner is
					// filled. If LDAP is off, standard mode is forced on and the placeholder
					// simply takes the local account and password. If LDAP is on, the user is
					// authenticated to get a Principal; standard mode then only decides what
					// happens after a failed login.
					boolean standardEnabled = true;
					ServerInfo si = ServerList.getServerList().getServerInfo(evt._serverId);
					System.out.println("getServerInfo (" + evt._serverId + ") == " + si);
					if (si != null) {
						String authenticationModes = si.getAuthenticationModes();
						System.out.println("si.getAuthenticationModes() == " + authenticationModes);
						ldapEnabled = Authentication.modeSupported(authenticationModes, Authentication.AUTHENTICATION_LDAP_STR);
						standardEnabled = Authentication.modeSupported(authenticationModes, Authentication.AUTHENTICATION_STANDARD_STR);
					}

					if (!ldapEnabled)
						standardEnabled = true;

					if (ldapEnabled) {
						boolean promptedOnce = false;
						// With LDAP on, the loop retries until a Principal is found. If standard
						// mode is also on, an AUTHENTICATION_FAILED puts the original account back
						// into the placeholder and leaves the loop without a prompt. If standard
						// mode is off, each failure prompts for a new account; a null answer from
						// the prompt, or any other error code, rethrows the ResioXcp.
						while (true) {
							try {
								Principal p = _rawClient.authenticateUser(evt._serverId, userId, password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
								// Credentials are written to the local profile only when they came
								// from a prompt, since the initial account already comes from the
								// stored settings.
								if (promptedOnce) {
									// Set the profile ref here.
									XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
									xph.addPrincipal(userId, password, evt._serverId);
								}
								// Found a Principal so switch dummy entry with the Owner of the KM
								// remove and add to keep in order of disc.  You don't want the user to get confused.
								Vector perms = projectAclInfo.removeEntry("dummy_owner");
								projectAclInfo.addEntry(p, perms);
								break;
							}
							catch (ResioXcp xcp) {
								if (standardEnabled) {
									if (xcp.getCode() == ResioXcp.AUTHENTICATION_FAILED) {
										// switch back to the original account for the dummy entry, otherwise we end up with no dummy entry
										projectAclInfo.replaceEntry("dummy_owner", origUserId, origPwd);
										break;
									}
								}
								if (xcp.getCode() == ResioXcp.AUTHENTICATION_FAILED) {
									ACLXcpHelper helper = new ACLXcpHelper(_i18N.getString("setCreatorOfFolder"));
									ap = BasicMod.promptForAccountPassword( helper, evt._serverId, evt._folderId, "whatever", promptedOnce);
									promptedOnce = true;
									if (ap != null) {
										userId = ap._account;
										password = ap._password;
									}
									else
										throw xcp;
								}
								else
									throw xcp;
							}
						}
					}
					else  if (standardEnabled){
						projectAclInfo.replaceEntry("dummy_owner", userId, password);
					}
				}
				// else they don't have folder add perms so they shouldn't be able to
				// create a KM in it anyway

				if (acctMgrInfo != null) {
					// The account manager table maps the string form of the account manager
					// information to a one-element list holding the owner's user id, and it is
					// attached to the ACL only when UserInfo was available.
					ExtHashtable table = new ExtHashtable();
					ExtVector vector = new ExtVector();
					vector.addElement(userId);
					table.put(acctMgrInfo.toString(), vector);
					projectAclInfo.setAccountManagerInfoTable(table);
				}
			}

			if (evt instanceof CreateDefaultUserHomeFolderEvt) {
				CreateDefaultUserHomeFolderEvt cduhfEvt = (CreateDefaultUserHomeFolderEvt)evt;

				System.out.println(funcname + "Calling creatDefaultUserHomeFolder (" + " credential=" + cduhfEvt._credential + " overrideExisting=" + cduhfEvt._overrideExisting + ")");

				// The returned Vector is read by position: 0 is the new home folder, 1 the old
				// resource, 2 the former home folder. Null elements and positions past the end
				// leave the matching reply value null, and each non-null ResourceInfo is stamped
				// with the server id before the reply.
				Vector v = _rawClient.createDefaultUserHomeFolder(cduhfEvt._serverId, cduhfEvt._folderId, resourceInfo, projectAclInfo, cduhfEvt._credential, (cduhfEvt._overrideExisting), cduhfEvt._account, cduhfEvt._password, (ACLXcpHelper)(cduhfEvt.getTrans("acl.xcp.helper")), cduhfEvt._progressReporter, logicalOperationInfo);
				ResourceInfo newHomeFolderResourceInfo = null;
				ResourceInfo oldResourceInfo = null;
				ResourceInfo formerHomeFolderResourceInfo = null;
				for (int i = 0; i < v.size(); i++) {
					ResourceInfo ri = (ResourceInfo)(v.elementAt(i));
					if (ri != null) {
						ri.cacheServerId(cduhfEvt._serverId);

						if (i == 0)
							newHomeFolderResourceInfo = ri;
						else if (i == 1)
							oldResourceInfo = ri;
						else if (i == 2)
							formerHomeFolderResourceInfo = ri;
					}
				}

				CreateDefaultUserHomeFolderRepEvt repEvt = new CreateDefaultUserHomeFolderRepEvt(_thisModule, (newHomeFolderResourceInfo), (oldResourceInfo), (formerHomeFolderResourceInfo));
				cduhfEvt.reply(repEvt);
			}
			else {
				System.out.println(funcname + "Just calling createFolder.");

				// The new folder's ResourceInfo is stamped with the server id and with the parent
				// folder id as its project id, so later requests can address it without another
				// lookup.
				ResourceInfo newResourceInfo = _rawClient.createFolder(evt._serverId, evt._folderId, resourceInfo, projectAclInfo, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter, logicalOperationInfo);
				newResourceInfo.cacheServerId(evt._serverId);
				newResourceInfo.cacheProjectId(evt._folderId);

				CreateFolderRepEvt repEvt = new CreateFolderRepEvt(_thisModule, (newResourceInfo));
				evt.reply(repEvt);
			}
		}
		catch (ResioXcp xcp) {
			// The error reply's type follows the event's type, so a home folder request always
			// receives a CreateDefaultUserHomeFolderRepEvt even when it fails.
			if (evt instanceof CreateDefaultUserHomeFolderEvt) {
				CreateDefaultUserHomeFolderRepEvt repEvt = new CreateDefaultUserHomeFolderRepEvt(_thisModule, xcp);
				evt.reply(repEvt);
			}
			else {
				CreateFolderRepEvt repEvt = new CreateFolderRepEvt(_thisModule, xcp);
				evt.reply(repEvt);
			}
		}
	}

	public void handleGetFolderTOCEvt(GetFolderTOCEvt evt) throws Exception {
		String funcname = "RM::handleGetFolderTOCEvt: ";

		GetFolderTOCRepEvt		repEvt;

		try {
			// Each TOC entry is stamped with the server and folder ids it was listed from. A
			// non-ResourceInfo element would throw a ClassCastException outside the ResioXcp
			// catch.
			Vector folderTOC = _rawClient.getFolderTOC(evt._serverId, evt._folderId, evt._inclusionList, evt._exclusionList, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			int numEntries = folderTOC.size();
			for (int i = 0 ; i < numEntries ; i++) {
				ResourceInfo resourceInfo = (ResourceInfo)(folderTOC.elementAt(i));
				resourceInfo.cacheServerId(evt._serverId);
				resourceInfo.cacheProjectId(evt._folderId);
			}
			repEvt = new GetFolderTOCRepEvt(_thisModule, (folderTOC));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetFolderTOCRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetThumbnailsEvt(GetThumbnailsEvt evt) throws Exception {
		String funcname = "RM::handleGetThumbnailsEvt: ";
		GetThumbnailsRepEvt		repEvt;

		try {
			// Only the "_thumbnail" metadata key is requested. Each returned Hashtable becomes one
			// Thumbnail in the same order, with "Resource-Id" and "Status" always copied and
			// "Last-Modified" and the thumbnail bytes copied only when present.
			Vector inclusionList = new Vector();
			inclusionList.addElement("_thumbnail");

			Vector v = _rawClient.getMetaData(evt._serverId, evt._folderId, evt._rids, inclusionList, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);

			Vector thumbnails = new Vector();
			for (int i = 0; i < v.size(); i++) {
				Thumbnail thumbnail = new Thumbnail();
				Hashtable h = (Hashtable)(v.elementAt(i));
				thumbnail.setResourceId((ObjectId)(h.get("Resource-Id")));
				thumbnail.setStatus(h.get("Status"));
				Object o = h.get("Last-Modified");
				if (o != null)
					thumbnail.setLastModified((ExtDate)(o));
				o = h.get("_thumbnail");
				if (o != null)
					thumbnail.setBytes((byte[])(o));
				thumbnails.addElement(thumbnail);
			}
			repEvt = new GetThumbnailsRepEvt(_thisModule, (thumbnails));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetThumbnailsRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetDefaultProjectAclInfoEvt(GetDefaultProjectAclInfoEvt evt) throws Exception {
		GetDefaultProjectAclInfoRepEvt		repEvt;

		try {
			ProjectAclInfo defaultProjectAclInfo = _rawClient.getDefaultProjectAclInfo(evt._serverId, evt._folderId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetDefaultProjectAclInfoRepEvt(_thisModule, (defaultProjectAclInfo));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetDefaultProjectAclInfoRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetEffectivePermissionsEvt(GetEffectivePermissionsEvt evt) throws Exception {
		GetEffectivePermissionsRepEvt		repEvt;

		try {
			EffectivePermissions effectivePermissions = _rawClient.getEffectivePermissions(evt._serverId, evt._folderId, evt._projectAclInfo, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetEffectivePermissionsRepEvt(_thisModule, (effectivePermissions));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetEffectivePermissionsRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetEffectivePermissionsForNewFolderEvt(GetEffectivePermissionsForNewFolderEvt evt) throws Exception {
		GetEffectivePermissionsForNewFolderRepEvt		repEvt;

		try {
			EffectivePermissions effectivePermissions = _rawClient.getEffectivePermissionsForNewFolder(evt._serverId, evt._folderId, evt._projectAclInfo, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetEffectivePermissionsForNewFolderRepEvt(_thisModule, (effectivePermissions));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetEffectivePermissionsForNewFolderRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	/**
	 * Fetches a fresh local root as guest on each request and names it with the localized
	 * "myCMaps" label. The cached _localRootResourceInfo is left unchanged.
	 */
	public void handleGetLocalInfoEvt(GetLocalInfoEvt evt) throws Exception {
		try {
			ResourceInfo resourceInfo = (_rawClient.getRootResourceInfo(_localServerId, "guest", "guest", null, null));
			resourceInfo.setResourceName(_i18N.getString("myCMaps"));

			resourceInfo.cacheServerId(_localServerId);
			evt.reply(new GetLocalInfoRepEvt(_thisModule, resourceInfo));
		}
		catch (ResioXcp xcp) {
			evt.reply(new GetLocalInfoRepEvt(_thisModule, xcp));
		}
	}

	public void handleGetPlaceInfoEvt(GetPlaceInfoEvt evt) throws Exception {
		GetPlaceInfoRepEvt		repEvt;

		try {
			PlaceInfo placeInfo = getPlaceInfo(evt._serverInfo, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetPlaceInfoRepEvt(_thisModule, (placeInfo));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetPlaceInfoRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	/**
	 * Builds the place for one server by fetching its root ResourceInfo, renaming it to the
	 * server's display name and stamping it with the server id. The result overwrites any earlier
	 * entry in both the PlaceInfo cache and the name cache, which path lookups and
	 * handleGetPlacesEvt read later.
	 */
	private PlaceInfo getPlaceInfo(ServerInfo serverInfo, String account, String password, ACLXcpHelper helper, ProgressReporter progressReporter) throws ResioXcp {
		ObjectId serverId = new ObjectId(serverInfo.getServerId());
		ResourceInfo resourceInfo = _rawClient.getRootResourceInfo(serverId, account, password, helper, progressReporter);
		resourceInfo.cacheServerId(serverId);
		resourceInfo.setResourceName(serverInfo.getServerName());
		PlaceInfo placeInfo = new PlaceInfo(serverInfo, resourceInfo);
		_placeInfoCache.put(serverId, placeInfo);
		_serverNameCache.put(serverId, serverInfo.getServerName());
		return placeInfo;
	}

	public void handleGetPlacesEvt(GetPlacesEvt evt) throws Exception {
		String funcname = "handleGetPlacesEvt";

		// Every listed server's name is cached, but only servers whose PlaceInfo is already in
		// _placeInfoCache appear in the reply. A server never fetched through getPlaceInfo is left
		// out, and nothing is requested from the network here.
		Vector serverInfos = _serverList.getPlacesList();
		int numServerInfos = serverInfos.size();
		Vector places				= new Vector(numServerInfos);
		Vector accessXcps			= new Vector(numServerInfos);
		for (int i = 0; i < numServerInfos; i++) {
			ServerInfo serverInfo = (ServerInfo)(serverInfos.elementAt(i));
			_serverNameCache.put(new ObjectId(serverInfo.getServerId()),serverInfo.getServerName());

			ObjectId serverId = new ObjectId(serverInfo.getServerId());
			PlaceInfo placeInfo = null;
			if (_placeInfoCache.containsKey(serverId)) {
				placeInfo = (PlaceInfo)(_placeInfoCache.get(serverId));
				places.addElement(placeInfo);
			}
		}

		GetPlacesRepEvt		repEvt;
		if (accessXcps.size() > 0)
			repEvt = new GetPlacesRepEvt(_thisModule, (places), (accessXcps));
		else
			repEvt = new GetPlacesRepEvt(_thisModule, (places));
		evt.reply(repEvt);
	}

	public void handleGetResourceEvt(GetResourceEvt evt) throws Exception {
		GetResourceRepEvt		repEvt;

		try {
			// Reads the whole resource through a reader and replies with the decoded Resource
			// object rather than with the reader itself.
			ResourceReader resourceReader = _rawClient.getResourceReader(evt._serverId, evt._folderId, evt._resourceId, "", evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter );
			Resource resource = resourceReader.readResource();
			repEvt = new GetResourceRepEvt( _thisModule, resource );
		}
		catch( ResioXcp xcp ) {
			repEvt = new GetResourceRepEvt( _thisModule, xcp );
		}
		evt.reply(repEvt);
	}

	public void handleGetResourceReaderEvt( GetResourceReaderEvt evt) throws Exception {
		String funcname = "RM::handleGetResourceReaderEvt: ";

		GetResourceReaderRepEvt		repEvt;

		try {
			System.out.println(funcname + "evt._serverID " + evt._serverId);
			System.out.println(funcname + "evt._folderID " + evt._folderId);
			System.out.println(funcname + "evt._resourceID " + evt._resourceId);

			// The reader is for the requested part name. After it is obtained, the part readers
			// registered for the resource's own MIME type are attached to it under
			// "part.Reader.Infos".
			ResourceReader requestedResourceReader = _rawClient.getResourceReader(evt._serverId, evt._folderId, evt._resourceId, evt._partName, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter );
			ResourceInfo ri = requestedResourceReader.getResourceInfo();
			MIMEType mimeType = ri.getResourceMIMETypeRef();
			System.out.println(funcname + "mimeType == " + mimeType.toString());
			// The lookup lowercases the MIME type because registrations are stored under lowercase
			// keys; "X-CMAP/X-STORABLE" and "x-cmap/x-storable" therefore find the same list.
			Vector partReaderInfos = (Vector)(_partReaders.get(
				mimeType.toString().toLowerCase()));
			if (partReaderInfos != null)
				requestedResourceReader.put("part.Reader.Infos", partReaderInfos);
			System.out.println(funcname + "partReaderInfos == " + partReaderInfos);

			System.out.println(funcname + "URL " + requestedResourceReader.getURLToResource());

			repEvt = new GetResourceReaderRepEvt( _thisModule, requestedResourceReader );
		}
		catch( ResioXcp xcp ) {
			repEvt = new GetResourceReaderRepEvt( _thisModule, xcp );
		}
		evt.reply(repEvt);
	}

	/**
	 * Looks for the resource first with the relative server, folder and resource ids
	 * (if the relative server differs), then with the original ids.
	 *
	 * If neither is found and _resourceNames and _mimeType are given, the relative
	 * folder and then the original folder are searched for a resource with one of
	 * those names and the same major MIME type.
	 *
	 * If these don't bring back anything, the last exception is replied.
	 */
	public void handleGetResourceReaderViaHeuristicEvt( GetResourceReaderViaHeuristicEvt evt) throws Exception {
		String funcname = "RM::handleGetResourceReaderViaHeuristicEvt: ";

		ResourceReader resourceReader = null;

		GetResourceReaderViaHeuristicRepEvt		repEvt;
		ResioXcp lastXcp = null;

		// The part readers come from the MIME type given in the event rather than from the
		// resource found, because at this point the resource has not been located.
		Vector partReaderInfos = null;
		if (evt._mimeType != null) {
			partReaderInfos = (Vector)(_partReaders.get(
				evt._mimeType.toString().toLowerCase()));
		}

		// First, look for the resource using the original Relative Ids.
		if (evt._relativeServerId != null &&
			!(evt._serverId.toString().equalsIgnoreCase(evt._relativeServerId.toString()))) {
			System.out.println(funcname + "RelativeServerID "+ evt._relativeServerId);
			System.out.println(funcname + "RelativeFolderID "+ evt._relativeFolderId);
			System.out.println(funcname + "ResourceID "+ evt._resourceId);
			try {
				resourceReader = _rawClient.getResourceReader(evt._relativeServerId, evt._relativeFolderId, evt._resourceId, evt._partName, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter );

				if (partReaderInfos != null)
					resourceReader.put("part.Reader.Infos", partReaderInfos);

				System.out.println(funcname + "Got the RR via the RelativeServerID, RelativeFolderID, ResourceID");
				System.out.println(funcname + "URL in the RR == " + resourceReader.getURLToResource());

				repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, resourceReader, GetResourceReaderViaHeuristicRepEvt.RL_RELATIVE );
				evt.reply(repEvt);
				return;
			}
			catch( ResioXcp xcp ) {
				if (xcp.getCode() != ResioXcp.RESOURCE_ID_NOT_FOUND) {
					repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, xcp );
					evt.reply(repEvt);
					return;
				}
			}
		}

		// Second, look for the resource using the original Ids.
		System.out.println(funcname + "ServerID "+ evt._serverId);
		System.out.println(funcname + "FolderID "+ evt._folderId);
		System.out.println(funcname + "ResourceID "+ evt._resourceId);

		try {
			resourceReader = _rawClient.getResourceReader(evt._serverId, evt._folderId, evt._resourceId, evt._partName, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter );

			if (partReaderInfos != null)
				resourceReader.put("part.Reader.Infos", partReaderInfos);

			System.out.println(funcname + "Got the RR via the ServerID, FolderID, ResourceID, not the Relative ones");
			System.out.println(funcname + "URL in the RR == " + resourceReader.getURLToResource());

			repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, resourceReader, GetResourceReaderViaHeuristicRepEvt.RL_ABSOLUTE );
			evt.reply(repEvt);
			return;
		}
		catch( ResioXcp xcp ) {
			// lastXcp keeps the not-found error from the absolute lookup. It is the exception sent
			// back if no name-based search succeeds.
			lastXcp = xcp;
			if (xcp.getCode() != ResioXcp.RESOURCE_ID_NOT_FOUND) {
				repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, xcp );
				evt.reply(repEvt);
				return;
			}
		}

		// The name-based search needs at least one candidate name and a MIME type; without them,
		// the not-found error from the absolute lookup is the answer.
		if (evt._resourceNames == null ||
			evt._resourceNames.length <= 0 ||
			evt._mimeType == null) {
			repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, lastXcp );
			evt.reply(repEvt);
			return;
		}

		// Check the Relative project.
		if (evt._relativeServerId != null && evt._relativeFolderId != null &&
			(!evt._serverId.toString().equalsIgnoreCase(evt._relativeServerId.toString()) ||
			!evt._folderId.toString().equalsIgnoreCase(evt._relativeFolderId.toString()))) {
			try {
				// Only the four fields needed for matching and for opening a reader are requested
				// from the TOC.
				Vector inclusionKeys = new Vector();
				inclusionKeys.add("_id");
				inclusionKeys.add("_MIMEType");
				inclusionKeys.add("_resourceName");
				inclusionKeys.add("_resourceId");
				Vector folderTOC = _rawClient.getFolderTOC(
													evt._relativeServerId,
													evt._relativeFolderId,
													inclusionKeys,
													null, // exclusionList
													evt._account,
													evt._password,
													(ACLXcpHelper)(evt.getTrans("acl.xcp.helper")),
													evt._progressReporter);

				int numIs = folderTOC.size();
				int numJs = evt._resourceNames.length;
				// aRi has one slot per candidate name. An entry fills a slot when its major MIME
				// type and its name both match, ignoring case, so a later TOC entry with the same
				// name replaces an earlier one.
				ResourceInfo[] aRi = new ResourceInfo[numJs];
				int i, j;
				for (j = 0; j < numJs; j++)
					aRi[j] = null;
				for (i = 0; i < numIs; i++) {
					ResourceInfo resourceInfo = (ResourceInfo)(folderTOC.elementAt(i));
					if (resourceInfo.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase(evt._mimeType.getMajorType())) {
						for (j = 0; j < numJs; j++) {
							if (resourceInfo.getResourceName().equalsIgnoreCase(evt._resourceNames[j]))
								aRi[j] = resourceInfo;
						}
					}
				}
				// Candidates are tried in the order of _resourceNames. For names {"a", "b"} with
				// both found, "a" is opened first, and "b" is tried only if opening "a" throws.
				for (i = 0; i < numJs; i++) {
					if (aRi[i] != null) {
						try {
							System.out.println(funcname + "ServerID "+ evt._relativeServerId);
							System.out.println(funcname + "FolderID "+ evt._relativeFolderId);
							System.out.println(funcname + "ResourceID "+ aRi[i].getResourceId());
							resourceReader	= _rawClient.getResourceReader(evt._relativeServerId, evt._relativeFolderId, aRi[i].getResourceId(), evt._partName, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);

							if (partReaderInfos != null)
								resourceReader.put("part.Reader.Infos", partReaderInfos);

							System.out.println(funcname + "URL " + resourceReader.getURLToResource());

							repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, resourceReader, GetResourceReaderViaHeuristicRepEvt.RL_VIA_RELATIVE_NAME );
							evt.reply(repEvt);
							return;
						}
						catch( ResioXcp xcp ) {
						}
					}
				}
			}
			catch (ResioXcp xcp) {
			}
		}

		// Still nothing found, check the original project.
		try {
			Vector inclusionKeys = new Vector();
			inclusionKeys.add("_id");
			inclusionKeys.add("_MIMEType");
			inclusionKeys.add("_resourceName");
			inclusionKeys.add("_resourceId");
			Vector folderTOC = _rawClient.getFolderTOC(
													evt._serverId,
													evt._folderId,
													inclusionKeys,
													null, // exclusionList
													evt._account,
													evt._password,
													(ACLXcpHelper)(evt.getTrans("acl.xcp.helper")),
													evt._progressReporter
			);

			int numIs = folderTOC.size();
			// The same slot matching as the relative search, now over the absolute folder's TOC,
			// with RL_VIA_ABSOLUTE_NAME reported on success.
			int numJs = evt._resourceNames.length;
			ResourceInfo[] aRi = new ResourceInfo[numJs];
			int i, j;
			for (j = 0; j < numJs; j++)
				aRi[j] = null;
			for (i = 0; i < numIs; i++) {
				ResourceInfo resourceInfo = (ResourceInfo)(folderTOC.elementAt(i));
				if (resourceInfo.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase(evt._mimeType.getMajorType())) {
					for (j = 0; j < numJs; j++) {
						if (resourceInfo.getResourceName().equalsIgnoreCase(evt._resourceNames[j]))
							aRi[j] = resourceInfo;
					}
				}
			}
			for (i = 0; i < numJs; i++) {
				if (aRi[i] != null) {
					try {
						System.out.println(funcname + "ServerID "+ evt._serverId);
						System.out.println(funcname + "FolderID "+ evt._folderId);
						System.out.println(funcname + "ResourceID "+ aRi[i].getResourceId());
						resourceReader	= _rawClient.getResourceReader(evt._serverId, evt._folderId, aRi[i].getResourceId(), evt._partName, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);

						if (partReaderInfos != null)
							resourceReader.put("part.Reader.Infos", partReaderInfos);

						System.out.println(funcname + "URL " + resourceReader.getURLToResource());

						repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, resourceReader, GetResourceReaderViaHeuristicRepEvt.RL_VIA_ABSOLUTE_NAME );
						evt.reply(repEvt);
						return;
					}
					catch( ResioXcp xcp ) {
					}
				}
			}
		}
		catch (ResioXcp xcp) {
		}

		// Reached when every stage has failed or found nothing. The reply carries the not-found
		// error recorded by the absolute lookup.
		repEvt = new GetResourceReaderViaHeuristicRepEvt( _thisModule, lastXcp );
		evt.reply(repEvt);
	}

	public void handleRemoveResourceEvt( RemoveResourceEvt evt) throws Exception {
		// The delete is reported to the server as part of a move only when _movedTo is set;
		// otherwise logicalOperationInfo stays null and the removal is a plain delete.
		LogicalOperationInfo logicalOperationInfo = null;
		if (evt._movedTo != null) {
			// The destination path is looked up only when the caller did not supply it, and a
			// failed lookup is printed while the delete still proceeds.
			if (evt._movedToPath == null || evt._movedToPath.length() == 0) {
				try {
					Vector folderPath = getFolderPathToResource(evt._movedTo.getServerId(), evt._movedTo.getProjectId(), evt._movedTo.getResourceId(), evt._account, evt._password, null, true);
					evt._movedToPath = FolderFetcher.getFolderPathStr(folderPath, false);
				}
				catch (Exception xcp) {
					xcp.printStackTrace();
				}
			}

			logicalOperationInfo = new LogicalOperationInfo("move", "remote", null, evt._movedTo);
			logicalOperationInfo._dstResourcePath = evt._movedToPath;
		}

		RemoveResourceRepEvt		repEvt;

		try {
			_rawClient.deleteResourceFromFolder(evt._serverId, evt._folderId, evt._resourceId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter, logicalOperationInfo);
			// The success reply echoes the server, folder and resource ids of the removed resource
			// so that listeners can locate it in their views.
			repEvt = new RemoveResourceRepEvt(_thisModule, (evt._serverId), (evt._folderId), (evt._resourceId));
		}
		catch (ResioXcp xcp) {
			repEvt = new RemoveResourceRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetResourceInfoEvt(GetResourceInfoEvt evt) throws Exception {
		GetResourceInfoRepEvt		repEvt;

		try {
			ResourceInfo ri = _rawClient.getResourceInfo(evt._serverId, evt._folderId, evt._resourceId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			// A null ResourceInfo raises a NullPointerException, which this method does not catch,
			// so no reply is sent in that case.
			if (ri == null)
				throw new NullPointerException("ResourceManagerMod::handleGetResourceInfoEvt:ri");
			ri.cacheProjectId(evt._folderId);
			ri.cacheServerId(evt._serverId);

			repEvt = new GetResourceInfoRepEvt(_thisModule, (ri));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetResourceInfoRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleSetResourceInfoEvt(SetResourceInfoEvt evt) throws Exception {
		SetResourceInfoRepEvt		repEvt;

		try {
			// After the update, the ResourceInfo is read back from the server. The reply therefore
			// carries the stored version, stamped with its folder and server ids, rather than the
			// object the caller sent.
			_rawClient.setResourceInfo(evt._serverId, evt._folderId, evt._resourceId, evt._resourceInfo, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);

			ResourceInfo newResourceInfo = _rawClient.getResourceInfo(evt._serverId, evt._folderId, evt._resourceId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			newResourceInfo.cacheProjectId(evt._folderId);
			newResourceInfo.cacheServerId(evt._serverId);

			repEvt = new SetResourceInfoRepEvt(_thisModule, (newResourceInfo));
		}
		catch (ResioXcp xcp) {
			repEvt = new SetResourceInfoRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetProjectACLEvt(GetProjectACLEvt evt) {
		GetProjectACLRepEvt repEvt;

		try {
			// The ServiceResponse carries both the ACL, as its return value, and the principal
			// reported by the server, and both go into the reply.
			ServiceResponse response = _rawClient.getProjectACL(evt._serverId, evt._folderId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			ProjectACL projectACL = (ProjectACL)(response.getReturnValue());
			repEvt = new GetProjectACLRepEvt(_thisModule, (projectACL), response.getPrincipal());
		}
		catch (ResioXcp xcp) {
			repEvt = new GetProjectACLRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetProjectAclInfoEvt(GetProjectAclInfoEvt evt) {
		GetProjectAclInfoRepEvt repEvt;

		try {
			ProjectAclInfo projectAclInfo = _rawClient.getProjectAclInfo(evt._serverId, evt._folderId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new GetProjectAclInfoRepEvt(_thisModule, (projectAclInfo));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetProjectAclInfoRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetSearchFilterInfoEvt(GetSearchFilterInfoEvt evt) {
		GetSearchFilterInfoRepEvt repEvt;

		try {
			// Search filter information is always read with the guest account and password and
			// with no ACL helper or progress reporter.
			SearchFilterInfo sfi = _rawClient.getSearchFilterInfo(evt._serverId, "guest", "guest", null, null);
			repEvt = new GetSearchFilterInfoRepEvt(_thisModule, (sfi));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetSearchFilterInfoRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleSetProjectACLEvt(SetProjectACLEvt evt) {
		SetProjectACLRepEvt repEvt;

		try {
			// The ACL is sent together with the event's table of account passwords. The reply
			// echoes the ACL that was sent rather than one read back from the server.
			_rawClient.setProjectACL(evt._serverId, evt._folderId, evt._projectACL, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._accountPasswords, evt._progressReporter);
			repEvt = new SetProjectACLRepEvt(_thisModule, (evt._projectACL));
		}
		catch (ResioXcp xcp) {
			repEvt = new SetProjectACLRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleSetProjectAclInfoEvt(SetProjectAclInfoEvt evt) {
		SetProjectAclInfoRepEvt repEvt;

		try {
			_rawClient.setProjectAclInfo(evt._serverId, evt._folderId, evt._projectAclInfo, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new SetProjectAclInfoRepEvt(_thisModule, (evt._projectAclInfo));
		}
		catch (ResioXcp xcp) {
			repEvt = new SetProjectAclInfoRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleChangeRootDirectoryRepEvt(ChangeRootDirectoryRepEvt evt) {
		// A failed root directory change opens the dialog again and posts its new event. The user
		// is asked until a directory is accepted, and nothing else is refreshed in the meantime.
		if (evt._exception != null) {
			RootDirDialog dlg = new RootDirDialog(_thisModule, _cmapSettings, BasicMod.getActiveCoreWnd());
			dlg.centerOnScreen();
			dlg.showDlg();

			ModuleEvt changeRootDirEvt = dlg.getEvent();
			try {
				_core.postModuleEvt(changeRootDirEvt);
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
			}
			return;
		}

		// On success, the local server id, root ResourceInfo and cached local name are refreshed
		// in the same way as in initLocalServer. RootDirectoryChangedEvt is posted when
		// ResMngrReadyEvt has already gone out; otherwise ResMngrReadyEvt is posted now and the
		// flag is set.
		try {
			_localServerId = _serverList.getLocalServerId();
			_localRootResourceInfo = _rawClient.getRootResourceInfo(_localServerId, "guest", "guest", null, null);
			_localRootResourceInfo.setResourceName(_i18N.getString("myCMaps"));

			_localRootResourceInfo.cacheServerId(_localServerId);
			_serverNameCache.put(_localServerId, _i18N.getString("myCMaps"));
			if (_postedResMngrReadyEvt)
				_core.postModuleEvt(new RootDirectoryChangedEvt(_thisModule));
			else {
				_core.postModuleEvt(new ResMngrReadyEvt(_thisModule));
				_postedResMngrReadyEvt = true;
			}
		}
		catch (Exception xcp) {
			xcp.printStackTrace();
		}
	}

	public void handleGetResourceInfoPathToResourceEvt(GetResourceInfoPathToResourceEvt evt) {
		GetResourceInfoPathToResourceRepEvt repEvt;

		try {
			Vector path = getResourceInfoPathToResource(evt._serverId, evt._folderId, evt._resourceId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")));
			repEvt = new GetResourceInfoPathToResourceRepEvt(_thisModule, (path));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetResourceInfoPathToResourceRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	/**
	 * The RawClient path is extended by one top element: the cached local root ResourceInfo for
	 * the local server, or the server's PlaceInfo for any other server. A missing PlaceInfo is
	 * fetched and cached on demand. Callers remove this last element before reading names, because
	 * its type differs between the two cases.
	 */
	private Vector getResourceInfoPathToResource(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password, ACLXcpHelper helper) throws ResioXcp {
		Vector path = _rawClient.getResourceInfoPathToResource(serverId, folderId, resourceId, account, password, helper);
		if (serverId.equals(_localServerId))
			path.addElement(_localRootResourceInfo);
		else {
			PlaceInfo pi = (PlaceInfo)(_placeInfoCache.get(serverId));
			if (pi == null)
				pi = getPlaceInfo(_serverList.getServerInfo(serverId), account, password, helper, null);
			path.addElement(pi);
		}
		return path;
	}

	public void handleGetFolderPathToResourceEvt(GetFolderPathToResourceEvt evt) {
		GetFolderPathToResourceRepEvt repEvt;

		try {
			Vector folderPath = getFolderPathToResource(evt._serverId, evt._folderId, evt._resourceId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._includeResourceName);
			repEvt = new GetFolderPathToResourceRepEvt(_thisModule, (folderPath));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetFolderPathToResourceRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	/**
	 * Turns the ResourceInfo path into a list of names ending with the server's display name.
	 * Example: for the elements [r, f2, f1, top], top is dropped, includeResourceName true yields
	 * r, f2, f1 and the server name, and false yields f2, f1 and the server name. An uncached
	 * server shows the localized "unknown" name.
	 */
	private Vector getFolderPathToResource(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password, ACLXcpHelper helper, boolean includeResourceName) throws ResioXcp {
		Vector riPath = getResourceInfoPathToResource(serverId, folderId, resourceId, account, password, helper);
		if (riPath.size() > 0)
			riPath.removeElementAt(riPath.size() - 1);
		Vector folderPath = new Vector();
		int index = 0;
		if (!includeResourceName)
			index = 1;
		for (int i = index; i < riPath.size(); i++) {
			ResourceInfo ri = (ResourceInfo)(riPath.elementAt(i));
			folderPath.addElement(ri.getResourceName());
		}
		String serverName = (String)(_serverNameCache.get(serverId));
		if (serverName == null)
			serverName = _i18N.getString("unknown");
		folderPath.addElement(serverName);

		return folderPath;
	}

	public void handleGetKnowledgeModelPathToResourceEvt(GetKnowledgeModelPathToResourceEvt evt) {
		GetKnowledgeModelPathToResourceRepEvt repEvt;
		try {
			Vector riPath = getResourceInfoPathToResource(evt._serverId, evt._folderId, evt._resourceId, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")));
			// Drops the appended top element before the path is handed to PathToResourceUtils. The
			// server name is added at the end in the same way as in getFolderPathToResource.
			if (riPath.size() > 0)
				riPath.removeElementAt(riPath.size() - 1);

			Vector kmPath = PathToResourceUtils.getKnowledgeModelPath(riPath, evt._includeResourceName);

			String serverName = (String)(_serverNameCache.get(evt._serverId));
			if (serverName == null)
				serverName = _i18N.getString("unknown");
			kmPath.addElement(serverName);

			repEvt = new GetKnowledgeModelPathToResourceRepEvt(_thisModule, (kmPath));
		}
		catch (ResioXcp xcp) {
			repEvt = new GetKnowledgeModelPathToResourceRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	/**
	 * Copies by writing a Resource object that the caller has already built. The principal "cmap"
	 * part is written first, then the parts produced by part writers, then every other part of the
	 * source. The write is finished on the server with an empty table of parts to delete. A
	 * "tempEmptyCmap" entry in the event marks the copy as a placeholder map.
	 */
	private ResourceInfo copyResource(Hashtable info, LogicalOperationInfo logicalOperationInfo) throws Exception {
		String funcname = "RM::copyResource: ";

		CopyResourceEvt evt	 		= (CopyResourceEvt)(info.get("module.event"));
		boolean isPlaceHolderCmap	= (evt.getTrans("tempEmptyCmap") != null);
		// make local vars for easy access
		ObjectId srcServerId		= evt._srcServerId;
		ObjectId srcFolderId		= evt._srcFolderId;
		ObjectId srcResourceId		= evt._srcResourceId;
		ObjectId dstServerId		= evt._dstServerId;
		ObjectId dstFolderId		= evt._dstFolderId;
		ResourceInfo dstResourceInfo= evt._dstResourceInfo;
		Resource dstResource		= evt._dstResource;
		ACLXcpHelper aclXcpHelper	= (ACLXcpHelper)(evt.getTrans("acl.xcp.helper"));
		boolean overwrite			= evt._overwrite;
		boolean isReplacing			= false;
		WriteToken writeToken = null;

		try {
			writeToken = _rawClient.beginWritingResource(dstServerId, dstFolderId, dstResourceInfo, isPlaceHolderCmap, SAVE_PRINCIPAL_PART, evt._dstAccount, evt._dstPassword, aclXcpHelper, null);
		}
		catch (ResioXcp xcp) {
			// Only a DUPLICATE_RESOURCE error combined with the overwrite flag is recovered from.
			// The existing resource id is read from the exception's information string, and a
			// replacing write is started in its place.
			if (!(xcp.getCode() == ResioXcp.DUPLICATE_RESOURCE && overwrite))
				throw xcp;
			else {
				ObjectId existingResourceId = new ObjectId(xcp.getInformation());
				writeToken = _rawClient.beginReplacingResource(dstServerId, dstFolderId, dstResourceInfo, isPlaceHolderCmap, SAVE_PRINCIPAL_PART, existingResourceId, evt._dstAccount, evt._dstPassword, aclXcpHelper, null);
				// The destination ResourceInfo takes the existing id and is relinked to the
				// Resource, so both parts of the replacement point at the resource being
				// overwritten.
				dstResourceInfo.setNewResourceId(existingResourceId);
				dstResource.setResourceInfoRef(dstResourceInfo);
				isReplacing = true;
			}
		}

		MIMEType mimeType = dstResourceInfo.getResourceMIMETypeRef();
		dstResourceInfo.cacheServerId(dstServerId);

			// All parts not to copy
		Vector partsNewlyGenerated = new Vector();

			// cmap
		ClientWriter cw = new ClientWriter(writeToken, dstServerId, "cmap", mimeType.toString(), dstResourceInfo);

		// Link URLs inside a ConceptMap are set before it is written, so the stored map carries
		// them.
		if (dstResource instanceof ConceptMap)
			SimpleCMapComp.setResourceLinkURLs((ConceptMap)dstResource);

		cw.writeResource(dstResource);
		partsNewlyGenerated.addElement("cmap");

		// Part writers append the names of the parts they produce to partsNewlyGenerated. The next
		// step reads that list to avoid copying those parts again from the source.
		writePartsWithPartWriters(info, writeToken, dstServerId, dstResourceInfo, dstResource, partsNewlyGenerated, null);

		copyPreviouslyExistingParts(writeToken, srcServerId, srcFolderId, srcResourceId, dstServerId, dstResourceInfo, dstResource, aclXcpHelper, partsNewlyGenerated, evt._srcAccount, evt._srcPassword);

		ResourceInfo newResourceInfo;

		if (isReplacing)
			newResourceInfo = _rawClient.doneReplacingResource( dstServerId, writeToken, new Hashtable(), logicalOperationInfo);
		else
			newResourceInfo = _rawClient.doneWritingResource( dstServerId, writeToken, new Hashtable(), logicalOperationInfo);
		return newResourceInfo;
	}

	/**
	 * Copies every source part that has not just been written. The source's part table maps each
	 * part name to its MIME type string. Names already in partsNewlyGenerated are removed, and
	 * each remaining part is read into memory and written under the MIME type that
	 * MIMETypeFileInfoMapper derives from the part name. A null part table copies nothing.
	 */
	private void copyPreviouslyExistingParts(WriteToken writeToken, ObjectId srcServerId, ObjectId srcFolderId, ObjectId srcResourceId, ObjectId dstServerId, ResourceInfo dstResourceInfo, Resource dstResource, ACLXcpHelper aclXcpHelper, Vector partsNewlyGenerated, String account, String password) throws Exception {
		String funcname = "RM::copyPreviouslyExistingParts: ";

			System.out.println(funcname + "parts not to copy:" + partsNewlyGenerated);

			Hashtable partTable = _rawClient.getResourceParts(srcServerId, srcResourceId);
			if (partTable != null) {
					// all parts of the source resource
				Vector allPartNames = new Vector(partTable.keySet());
				System.out.println(funcname + "all parts:" + allPartNames);
					// remove those we have written so far
				Iterator it = partsNewlyGenerated.iterator();
				while (it.hasNext()) {
					allPartNames.remove(it.next());
				}
				it = allPartNames.iterator();
				while (it.hasNext()) {
					String partName = (String)(it.next());
					String origMimeTypeStr = (String)(partTable.get(partName));
					String mimeTypeStr = MIMETypeFileInfoMapper.mapPartNameToMIMEType( partName );
					System.out.println(funcname + "copying existing part " + partName + " with mimeTypeStr " + mimeTypeStr + " (origMimeTypeStr == " + origMimeTypeStr + ")" );
					ResourceReader reader = _rawClient.getResourceReader( srcServerId, srcFolderId, srcResourceId, partName, account, password, aclXcpHelper, null );
					ClientWriter cw = new ClientWriter(writeToken, dstServerId, partName, mimeTypeStr, dstResourceInfo);

					// The buffer is sized to the length the reader reports, and exactly the number
					// of bytes returned by the single read call is written.
					byte[] buffer = new byte[(int)(reader.getResourceLength())];
					int bRead = reader.readResourceBytes(buffer, 0, buffer.length);
					reader.closeResource();
					cw.writeResourceBytes(buffer, 0, bRead);
				}
			}
			else {
				System.out.println(funcname + "partTable is null");
			}
	}

	public void handleCopyResourceEvt( CopyResourceEvt evt ) throws Exception {
		String funcname = "RM::handleCopyResourceEvt: ";

		System.out.println(funcname + "evt._logicalMove == " + evt._logicalMove);

		// Source and destination paths are filled in only when the caller left them empty. Lookup
		// failures are printed, and the copy continues without the path.
		if (evt._srcPath == null || evt._srcPath.length() == 0) {
			try {
				Vector folderPath = getFolderPathToResource(evt._srcServerId, evt._srcFolderId, evt._srcResourceId, evt._srcAccount, evt._srcPassword, null, true);
				evt._srcPath = FolderFetcher.getFolderPathStr(folderPath, false);
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}
		if (evt._dstPath == null || evt._dstPath.length() == 0) {
			try {
				// The destination path is found by treating the destination folder as the
				// resource, with a null folder id, and then putting the new resource name at the
				// front. Example: a folder path [F, parent, server] becomes [name, F, parent,
				// server] before it is joined into a string.
				Vector folderPath = getFolderPathToResource(evt._dstServerId, null, evt._dstFolderId, evt._dstAccount, evt._dstPassword, null, true);
				folderPath.insertElementAt(evt._dstResourceInfo.getResourceName(), 0);
				evt._dstPath = FolderFetcher.getFolderPathStr(folderPath, false);
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}

		Hashtable info = new Hashtable();
		info.put( "module.event", evt );

		// Origin is "local" when the source and destination servers are the same and "remote"
		// otherwise. The operation is "move" or "copy" depending on _logicalMove.
		LogicalOperationInfo logicalOperationInfo = new LogicalOperationInfo();
		if (evt._srcServerId.equals(evt._dstServerId))
			logicalOperationInfo._origin = "local";
		else
			logicalOperationInfo._origin = "remote";

		if (evt._logicalMove)
			logicalOperationInfo._operation = "move";
		else
			logicalOperationInfo._operation = "copy";

		logicalOperationInfo._srcResourceReference = new ResourceReference(evt._srcServerId, evt._srcFolderId, evt._srcResourceId);
		logicalOperationInfo._srcResourcePath = evt._srcPath;

		// The "destination.is.my.cmaps" flag in the info table tells part writers, which receive
		// this table, whether the destination is the local server.
		if (_localServerId.equals(evt._dstServerId))
			info.put("destination.is.my.cmaps", true);
		else
			info.put("destination.is.my.cmaps", false);

		CopyResourceRepEvt repEvt;
		// There are three strategies. A supplied destination Resource is written through
		// copyResource. A copy within one server is done by the server itself. A copy across
		// servers reads the source through a reader's URL and saves it to the destination with
		// saveResource.
		if (evt._dstResource != null) {
			try {
				ResourceInfo newRI = copyResource(info, logicalOperationInfo);
				repEvt = new CopyResourceRepEvt(_thisModule, (evt._srcServerId), (evt._srcFolderId), (evt._srcResourceId), (newRI));
			}
			catch (Throwable t) {
				repEvt = new CopyResourceRepEvt(_thisModule, (convertToResio(t)));
			}
		}
		else if (evt._srcServerId.equals(evt._dstServerId)) {
			try {
				System.out.println(funcname + "Copying to dstResourceInfo where resourceName == " + TextUtils.quote(evt._dstResourceInfo.getResourceName()) + " and filename == " + TextUtils.quote(evt._dstResourceInfo.getFilename()));
				// The server-side copy is always reported as "copy", including when _logicalMove
				// is set.
				logicalOperationInfo._operation = "copy";
				ResourceInfo ri = _rawClient.copyResource(evt._srcServerId, evt._srcFolderId, evt._srcResourceId, evt._srcAccount, evt._srcPassword, evt._dstFolderId, evt._dstResourceInfo, evt._dstAccount, evt._dstPassword, evt._overwrite, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter, logicalOperationInfo);
				repEvt = new CopyResourceRepEvt(_thisModule, (evt._srcServerId), (evt._srcFolderId), (evt._srcResourceId), (ri));
			}
			catch (ResioXcp xcp) {
				repEvt = new CopyResourceRepEvt(_thisModule, (xcp));
			}
		}
		else {
			ResourceReader reader = null;
			ResourceInfo newRI = null;
			try {
					// Use srcAccount, srcPassword for getResourceReader
				reader = _rawClient.getResourceReader(evt._srcServerId, evt._srcFolderId, evt._srcResourceId, null, evt._srcAccount, evt._srcPassword, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);

					// URL -> saveResource
					// Use dstAccount, dstPassword for saveResource
				newRI = saveResource(info, evt._dstServerId, evt._dstFolderId, evt._dstResourceInfo, null, reader.getURLToResource(), true, evt._dstAccount, evt._dstPassword, evt._progressReporter, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._overwrite, ((evt.getTrans("tempEmptyCmap") != null) ? true : false), logicalOperationInfo);
				repEvt = new CopyResourceRepEvt(_thisModule, (evt._srcServerId), (evt._srcFolderId), (evt._srcResourceId), (newRI));
			}
			catch (Throwable t) {
				// The printed message depends on how far the copy got: no reader at all, a failed
				// save with a known destination name, or a failed save with no destination
				// ResourceInfo.
				t.printStackTrace();
				if (reader == null)
					System.out.println (funcname + "Failed to get a ResourceReader to serverId " + evt._srcServerId +	" resourceId " + evt._srcResourceId);
				else if (evt._dstResourceInfo != null)
					System.out.println (funcname + "Call to saveResource failed to save from " + reader.getURLToResource() + " to serverId " +	evt._dstServerId + " resource name " + evt._dstResourceInfo.getResourceName() );
				else
					System.out.println (funcname + "Call to saveResource failed to save from " + reader.getURLToResource() + " to serverId " +	evt._dstServerId + " ... evt._dstResourceInfo is null.");
				repEvt = new CopyResourceRepEvt(_thisModule, (convertToResio(t)));
			}
		}
		evt.reply( repEvt );
	}

	public void handleMoveResourceEvt(MoveResourceEvt evt) throws Exception {
		// A move is always reported with origin "local" and the source reference. Its path is the
		// source folder path followed by the resource's filename.
		LogicalOperationInfo logicalOperationInfo = new LogicalOperationInfo();
		logicalOperationInfo._operation = "move";
		logicalOperationInfo._origin = "local";
		logicalOperationInfo._srcResourceReference = new ResourceReference(evt._srcServerId, evt._srcFolderId, evt._srcResourceId);

		try {
			// The source path is best effort: a failure to read the ResourceInfo or the folder
			// path is printed, and the move proceeds with a null source path.
			ResourceInfo ri = _rawClient.getResourceInfo(evt._srcServerId, evt._srcFolderId, evt._srcResourceId, evt._srcAccount, evt._srcPassword, null, null);
			Vector folderPath = getFolderPathToResource(evt._srcServerId, evt._srcFolderId, evt._srcResourceId, evt._srcAccount, evt._srcPassword, null, false);
			logicalOperationInfo._srcResourcePath = FolderFetcher.getFolderPathStr(folderPath, true) + ri.getFilename();
		}
		catch (Exception xcp) {
			xcp.printStackTrace();
		}

		MoveResourceRepEvt repEvt;
		try {
			ResourceInfo resourceInfo = _rawClient.moveResource(evt._srcServerId, evt._srcFolderId, evt._srcResourceId, evt._srcAccount, evt._srcPassword, evt._dstFolderId, evt._dstAccount, evt._dstPassword, evt._overwrite, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter, logicalOperationInfo);
			repEvt = new MoveResourceRepEvt(_thisModule, (evt._srcServerId), (evt._srcFolderId), (evt._srcResourceId), (resourceInfo));
		}
		catch (ResioXcp xcp) {
			repEvt = new MoveResourceRepEvt(_thisModule, xcp);
		}
		evt.reply(repEvt);
	}

	public void handleGetLocalServerIdEvt(GetLocalServerIdEvt evt) throws Exception {
		// The local server id is converted to a ServerId through its string form. A failure here
		// is not caught, so no reply is sent in that case.
		ServerId serverId = new ServerId((_serverList.getLocalServerId()).toString());

		GetLocalServerIdRepEvt		repEvt;

		repEvt = new GetLocalServerIdRepEvt(_thisModule, (serverId));

		evt.reply(repEvt);
	}

	public void handleSaveResourceEvt( SaveResourceEvt evt) {
		String funcname = "RM::handleSaveResourceEvt: ";

		System.out.println(funcname + "rid " + evt._resourceInfo.getResourceId() + " resId " + evt._resourceInfo.getId());

		SaveResourceRepEvt repEvt = null;

		Hashtable info = new Hashtable();
		info.put( "module.event", evt );

		// Same flag as in handleCopyResourceEvt, for the part writers called during the save.
		if (_localServerId.equals(evt._serverId))
			info.put("destination.is.my.cmaps", true);
		else
			info.put("destination.is.my.cmaps", false);

		try {
			LogicalOperationInfo logicalOperationInfo = new LogicalOperationInfo();
			logicalOperationInfo._operation = "save";
			// Origin is "local" when the target server matches the server cached in the resource's
			// ResourceInfo, as when saving back to where the map came from. Otherwise it is
			// "remote".
			if (evt._serverId.equals((evt._resourceInfo).getCachedServerId()))
				logicalOperationInfo._origin = "local";
			else
				logicalOperationInfo._origin = "remote";

			// For a Save As, the source reference is taken from the cached ids of
			// _srcResourceInfo. A failed path lookup is printed and the save continues without a
			// source path.
			if (evt._srcResourceInfo != null) {
				try {
					logicalOperationInfo._srcResourceReference = new ResourceReference(evt._srcResourceInfo.getCachedServerId(), evt._srcResourceInfo.getCachedProjectId(), evt._srcResourceInfo.getResourceId());

					Vector folderPath = getFolderPathToResource(evt._srcResourceInfo.getCachedServerId(), evt._srcResourceInfo.getCachedProjectId(), evt._srcResourceInfo.getResourceId(), evt._account, evt._password, null, true);
					logicalOperationInfo._srcResourcePath = FolderFetcher.getFolderPathStr(folderPath, false);
				}
				catch (ResioXcp rxcp) {
					System.out.println("ResourceManagerMod::handleSaveResourceEvt: Unable to getFolderPath to original the cmap in Save As.");
				}
			}

			ResourceInfo newRI = saveResource(info, evt._serverId, evt._folderId, evt._resourceInfo, evt._resource, evt._url, evt._savePrincipalPart, evt._account, evt._password, evt._progressReporter, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._overwrite, ((evt.getTrans("tempEmptyCmap") != null) ? true : false), logicalOperationInfo);
			repEvt = new SaveResourceRepEvt(_thisModule, (newRI));
		}
		catch (Throwable t) {
			repEvt = new SaveResourceRepEvt(_thisModule, (convertToResio(t)));
		}
		evt.reply(repEvt);
	}

	/**
	 * Writes one resource either from a URL or from a Resource object. It can start a replacing
	 * write when overwrite is allowed, runs the registered part writers, and finishes by writing
	 * or replacing on the server with the collected parts to delete. Either the url or the
	 * resource is expected to be set.
	 */
	private ResourceInfo saveResource(Hashtable info, ObjectId serverId, ObjectId folderId, ResourceInfo resourceInfo, Resource resource, URL url, boolean savePrincipalPart, String account, String password, ProgressReporter progressReporter, ACLXcpHelper aclXcpHelper, boolean overwrite, boolean isPlaceHolderCmap, LogicalOperationInfo logicalOperationInfo) throws ResioXcp, IOException {
		String funcname = "RM::saveResource: ";

		System.out.println(funcname + "url == " + url + " and resource == " + resource);

		WriteToken writeToken = null;
		boolean isReplacing = false;
		String cmapURLFilename = null;	// We save this in order to extract the extra parts if necessary.

		// If the user tries to save a *.cxl file, we'll actually make a ConceptMap out of its contents and save it as a *.cmap.
		if (url != null && url.getPath() != null) {
			try {
				String filename = url.getPath();
				if (filename.endsWith(".cxl") || filename.endsWith(".CXL") || filename.endsWith(".cmap") || filename.endsWith(".CMAP")) {
					resource = extractCmap(filename);
					url = null;
					if (filename.endsWith(".cxl") || filename.endsWith(".CXL")) {
						// Example for a CXL import: resource name "Trip.cxl" becomes "Trip",
						// filename "Trip.cmap" and MIME type "x-cmap/x-storable"; a null name
						// becomes "unknown" and so gives "unknown.cmap".
						String resourceName = resourceInfo.getResourceName();
						if (resourceName == null)
							resourceInfo.setResourceName("unknown");
						else if (resourceName.endsWith(".cxl") || resourceName.endsWith(".CXL"))
							resourceInfo.setResourceName(resourceName.substring(0, resourceName.lastIndexOf(".")));
						resourceInfo.setFilename(resourceInfo.getResourceName() + ".cmap");
						resourceInfo.setResourceMIMETypeRef(new MIMEType("x-cmap/x-storable"));
					}
					else if (filename.endsWith(".cmap") || filename.endsWith(".CMAP")) {
						// Remembering the .cmap file path lets the extra parts inside that zip be
						// copied after the principal part has been written.
						cmapURLFilename = filename;
					}
				}
			}
			catch (Exception xcp) {
				xcp.printStackTrace();
			}
		}

		try {
			writeToken = _rawClient.beginWritingResource(serverId, folderId, resourceInfo, isPlaceHolderCmap, savePrincipalPart, account, password, aclXcpHelper, progressReporter);
		}
		catch (ResioXcp xcp)
		{
			// Same DUPLICATE_RESOURCE and overwrite recovery as in copyResource. The Resource is
			// relinked only when one exists, because a URL save has none.
			if (!(xcp.getCode() == ResioXcp.DUPLICATE_RESOURCE && overwrite))
				throw xcp;
			else
			{
				ObjectId existingResourceId = new ObjectId(xcp.getInformation());
				writeToken = _rawClient.beginReplacingResource(serverId, folderId, resourceInfo, isPlaceHolderCmap, savePrincipalPart, existingResourceId, account, password, aclXcpHelper, progressReporter );
				resourceInfo.setNewResourceId(existingResourceId);
				if (resource != null)
					resource.setResourceInfoRef(resourceInfo);
				isReplacing = true;
			}
		}

		MIMEType mimeType = resourceInfo.getResourceMIMETypeRef();
		resourceInfo.cacheServerId(serverId);

		ClientWriter cw = new ClientWriter(writeToken, serverId, "cmap", mimeType.toString(), resourceInfo);

		Object objectToWrite = null;
		// With a URL, the principal part is the URL's content. With a Resource, the principal part
		// is written unless the Resource is a ConceptMap and the "cmap.representation" setting is
		// "xml" in any case; a missing setting counts as "serialized". Example: representation
		// "XML" with a ConceptMap writes no cmap part here. savePrincipalPart false skips the
		// principal part in both branches.
		if (url != null) {
			objectToWrite = url;
			if (savePrincipalPart)
				cw.writeResource(url);
		}
		else {
			objectToWrite = resource;
			if (objectToWrite != null && objectToWrite instanceof ConceptMap)
				SimpleCMapComp.setResourceLinkURLs( (ConceptMap)objectToWrite );
			if (savePrincipalPart) {
				String cmapRepresentation = (String)(_cmapSettings.get("cmap.representation"));
				if (cmapRepresentation == null)
					cmapRepresentation = "serialized";	// Default to serialized
 				System.out.println(funcname + "cmapRepresentation == " + cmapRepresentation);
				if (!(resource instanceof ConceptMap) || !(cmapRepresentation.equalsIgnoreCase("xml")))
					cw.writeResource(resource);
			}
		}

		// Part writers receive whichever object was chosen above, the URL or the Resource,
		// together with the info table that carries the originating event.
		Hashtable partsToDelete = writePartsWithPartWriters(info, writeToken, serverId, resourceInfo, objectToWrite, progressReporter);

		// save all additional parts if the Resource came from a CMap file
		if (resource != null && cmapURLFilename != null) {
			Hashtable parts2MIMETypes = PrivServer.getPrivServer().getPartNamesAndMIMETypes(cmapURLFilename);
			if (parts2MIMETypes.size() > 1) {
				ZipInputStream zis = null;
				zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(cmapURLFilename)));
				ZipEntry ze = null;
				while ((ze = zis.getNextEntry()) != null) {
					try {
						// Put everything but the cmap, htmltext, and htmljpeg parts.
						if (!(ze.getName().equals("cmap") || ze.getName().equals("htmljpeg") || ze.getName().equals("htmltext"))) {
							cw = new ClientWriter(writeToken, serverId, ze.getName(), (String)(parts2MIMETypes.get(ze.getName())), resourceInfo);
							cw.writeResource(zis);
						}
					}
					catch (Exception xcp) {
						xcp.printStackTrace();
					}
				}
				try {
					zis.close();
				}
				catch (Exception xcp) {
				}
			}

			// For a Resource that came from a .cmap file, the parts-to-delete table from the part
			// writers is replaced by an empty one, so no part is deleted on such a save.
			partsToDelete = new Hashtable();
		}

		ResourceInfo newResourceInfo;

		if (isReplacing)
			newResourceInfo = _rawClient.doneReplacingResource(serverId, writeToken, partsToDelete, logicalOperationInfo);
		else
			newResourceInfo = _rawClient.doneWritingResource(serverId, writeToken, partsToDelete, logicalOperationInfo);
		return newResourceInfo;
	}

	/**
	 * Overload used by saveResource, which has no use for the generated-part list; it starts with
	 * a fresh empty Vector.
	 */
	private Hashtable writePartsWithPartWriters(Hashtable info, WriteToken writeToken, ObjectId serverId, ResourceInfo resourceInfo, Object resource, ProgressReporter progressReporter) throws IOException, ResioXcp {
		return writePartsWithPartWriters(info, writeToken, serverId, resourceInfo, resource, new Vector(), progressReporter);
	}

	/**
	 * Reads a ConceptMap from a local .cxl or .cmap file, with only all-lowercase or all-uppercase
	 * extensions recognised; any other name returns null. A .cmap file whose part table is
	 * non-empty is read as a zip, and its "cmap" entry is decoded according to that part's MIME
	 * type. A .cmap with no listed parts is read as a plain serialized stream.
	 */
	public static ConceptMap extractCmap(String filename) throws IOException, SAXException, ClassNotFoundException {
		String funcname = "RM::extractCmap: ";

		ConceptMap conceptMap = null;

		if (filename.endsWith(".cxl") || filename.endsWith(".CXL")) {
			BufferedInputStream bis = null;
			try {
				System.out.println(funcname + filename + " is a CXL file. We'll read it in, convert it to a Cmap, and then continue to save this Cmap.");

				// CXLImporter decodes the XML form straight from the buffered file stream, and the
				// finally block closes the stream even when decoding throws.
				bis = new BufferedInputStream(new FileInputStream(filename));
				conceptMap = CXLImporter.getDecodedMapWithXcp(bis);
			}
			finally {
				try {
					bis.close();
				}
				catch (Exception xcp2) { }
			}
		}
		else if (filename.endsWith(".cmap") || filename.endsWith(".CMAP")) {
			ZipInputStream zis = null;
			ObjectInputStream ois = null;
			try {
				Hashtable parts2MIMETypes = PrivServer.getPrivServer().getPartNamesAndMIMETypes(filename);
				if (parts2MIMETypes.size() >= 1) {
					ZipEntry ze = null;
					zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filename)));
					// Scans entries until one named "cmap" is found. If none is found, ze ends up
					// null, the decoding block is skipped and null is returned.
					while ((ze = zis.getNextEntry()) != null) {
						if (ze.getName().equals("cmap"))
							break;
					}

					if (ze != null) {
						String mimeType = (String)(parts2MIMETypes.get(ze.getName()));
						System.out.println(funcname + "MIMEType for partname cmap == " + mimeType);
						// "x-cmap/x-cxl" is decoded as XML. "x-cmap/x-storable" is read with Java
						// deserialization through the ResourceHelper class filter. Any other MIME
						// type raises an IOException naming that type.
						if (mimeType.equals("x-cmap/x-cxl")) {
							conceptMap = CXLImporter.getDecodedMapWithXcp(zis);
						}
						else if (mimeType.equals("x-cmap/x-storable")) {
							ois = new ObjectInputStream(zis);
							ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);
							try {
								conceptMap = (ConceptMap)(ois.readObject());
							}
							catch (InvalidClassException ice) {
								System.out.println("IMAGEICON SVUID FIX: ResourceManagerMod 1");
								try {
									zis.close();
								}
								catch (Throwable xcp2) { }
								zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filename)));
								while ((ze = zis.getNextEntry()) != null) {
									if (ze.getName().equals("cmap"))
										break;
								}
								ois = new ObjectInputStream(new SerializationErrorFixer(zis));
								ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);
								conceptMap = (ConceptMap)(ois.readObject());
							}
						}
						else {
							System.out.println(funcname + "For filename " + filename + ", found zipEntry " + ze.getName() + " with MIMEType " + mimeType + ", but we couldn't open it.");
							throw new IOException(funcname + "Didn't account for MIMEType " + mimeType + " for partname \"cmap\".");
						}
					}
				}
				else {
					// A file with no listed parts is treated as a bare serialized ConceptMap. It
					// is read under the same class filter and gets the same single retry through
					// the wrapper on an InvalidClassException.
					ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filename)));
					ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);
					try {
						conceptMap = (ConceptMap)(ois.readObject());
					}
					catch (InvalidClassException ice) {
						System.out.println("IMAGEICON SVUID FIX: ResourceManagerMod 2");
						try {
							ois.close();
						}
						catch (Throwable xcp2) { }
						ois = new ObjectInputStream(new BufferedInputStream(new SerializationErrorFixer(new FileInputStream(filename))));
						ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);
						conceptMap = (ConceptMap)(ois.readObject());
					}
				}
			}
			finally {
				try {
					zis.close();
				}
				catch (Exception xcp2) { }
				try {
					ois.close();
				}
				catch (Exception xcp2) { }
			}
		}
		if (conceptMap == null)
			System.out.println(funcname + "Didn't expect to extract a null conceptMap out of file " + filename + " without throwing an exception.");
		return conceptMap;
	}

	/**
	 * Runs the part writers registered for the resource's lowercase MIME type, in their stored
	 * order (highest priority first). Each writer returns PartWriterData items naming a part, a
	 * MIME type and data; each item with data is written through its own ClientWriter and its name
	 * is added to partsNewlyGenerated. The returned table lists the parts marked for deletion. A
	 * MIME type with no registered writers returns an empty table.
	 */
	private Hashtable writePartsWithPartWriters(Hashtable info, WriteToken writeToken, ObjectId serverId, ResourceInfo resourceInfo, Object resource, Vector partsNewlyGenerated, ProgressReporter progressReporter) throws IOException, ResioXcp {
		String funcname = "RM::writePartsWithPartWriters: ";

		System.out.println(funcname + "resource == " + resource);
		String savedFuncname = funcname;

		Hashtable partsToDelete = new Hashtable();

		MIMEType mimeType = resourceInfo.getResourceMIMETypeRef();
		Vector partWriterInfos = (Vector)(_partWriters.get(mimeType.toString().toLowerCase()));
		if (partWriterInfos != null) {
			System.out.println(funcname + "This must be a multipart resource. Its partWriterInfos hashtable is not null");

			int size = partWriterInfos.size();
			for (int i = 0; i < size; i++) {
				funcname = savedFuncname;	// reset to the original funcname
				PartWriterInfo pwi = (PartWriterInfo)(partWriterInfos.elementAt(i));
				String registrantName = pwi.getRegistrantName();
				PartWriter partWriter = pwi.getPartWriter();
				Vector partWriterDataVector = null;
				// A writer that throws is printed and skipped, so one faulty part writer does not
				// stop the save or the writers after it.
				try {
					partWriterDataVector = partWriter.getData(resource, info);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				if (partWriterDataVector == null)
					System.out.println(funcname + "No data from partWriter " + registrantName);
				else {
					System.out.println(funcname + "Examining instructions from partWriter " + registrantName);
					funcname = funcname + "(" + registrantName + "): ";
					int vectorSize = partWriterDataVector.size();
					for (int j = 0; j < vectorSize; j++) {
						PartWriterData pwd = (PartWriterData)(partWriterDataVector.elementAt(j));
						if (pwd == null) {
							System.out.println(funcname + "Unexpected null value in partWriterData vector");
						}
						else {
							Object data = pwd.getGeneratedData();
							String mimeTypeStr = pwd.getMIMEType();
							String partName = pwd.getPartName();

							// Null data keeps the part already stored on the server. The name is
							// not added to partsNewlyGenerated, so copyPreviouslyExistingParts
							// still copies that part from the source.
							if (data == null) {
								System.out.println( funcname + registrantName + " returned NULL for the data to be saved. Preserve existing partName " + partName + " mimeType " + mimeTypeStr );
							}
							else {
								partsNewlyGenerated.addElement(partName);
								System.out.println( funcname + "partWriter for " + partName + " part with mimeType " + mimeTypeStr + " returned data of type " + data);
								ClientWriter cw = new ClientWriter(writeToken, serverId, partName, mimeTypeStr, resourceInfo);

								// The order of these checks matters. File, URL, String and byte[]
								// are all Serializable, so they must be matched before the general
								// Serializable case, which writes the object as Java-serialized
								// bytes. A DeleteResourcePart only records the part for deletion,
								// but it still counts as newly generated, so the source copy is
								// skipped as well.
								if (data instanceof DeleteResourcePart)
									partsToDelete.put(partName, partName);
								else if (data instanceof File) {
									System.out.println(funcname + "the data is a File (" + ((File)(data)).getAbsolutePath() + ")");
									((File)(data)).deleteOnExit();

									cw.writeResource(((File)(data)).toURL());
									System.out.println(funcname + "We wrote the resource so now we delete the tmp file " + TextUtils.quote(((File)(data)).getAbsolutePath()));
									((File)(data)).delete();
								}
								else if (data instanceof URL) {
									System.out.println(funcname + "the data is a URL (" + ((URL)(data)).toString() + ")");
									cw.writeResource((URL)(data));
								}
								else if (data instanceof Resource) {
									System.out.println(funcname + "the data is a Resource (" + data.getClass().getName() + ")");
									cw.writeResource((Resource)(data));
								}
								else if (data instanceof String) {
									System.out.println(funcname + "the data is a String ('" + ((String)(data)) + "').");
									cw.writeResource((String)(data));
								}
								else if (data instanceof byte[]) {
									System.out.println(funcname + "the data is a byte[].");
									byte[] bytes = (byte[])(data);
									cw.writeResourceBytes(bytes, 0, bytes.length);
								}
								else if (data instanceof Serializable) {
									// The stream starts with a 30 × 1024 = 30720-byte buffer,
									// which grows for larger objects. The bytes are taken only
									// after the object stream has been flushed and closed.
									ByteArrayOutputStream baos = new ByteArrayOutputStream(30 * 1024);
									ObjectOutputStream oos = new ObjectOutputStream(baos);
									oos.writeObject(data);
									oos.flush();
									oos.close();
									baos.close();	// this does NOTHING
									byte[] bytes = baos.toByteArray();
									cw.writeResourceBytes(bytes, 0, bytes.length);
								}
								else
									System.out.println(funcname + "data of type " + data.getClass().getName() + " is not a URL, Resource, filename, or byte[], so we can't handle it.");
							}
						}
					}
				}
			}
		}
		else
			System.out.println(funcname + "This must not be a multipart resource. Its partWriterInfos hashtable is null");
		return partsToDelete;
	}

	/**
	 * Passes a service request straight to the named server through RequestHandler and returns the
	 * reply event it answered with, or null. A server reply is forwarded only when the requester
	 * supplied a reply event; otherwise nothing is replied and null is returned. When the server
	 * gave no reply, the requester's reply event is filled with this module and any exception, and
	 * then replied.
	 */
	public ServiceRequestRepEvt handleServiceRequest(ServiceRequestEvt evt) {
		String funcname = "ServiceRequestMod::handleServiceRequest: ";

		System.out.println(funcname + "evt._serverId = " + evt._serverId + " evt._serviceName = " + evt._serviceName + " evt._serviceFunction = " + evt._serviceFunction);

		GenericXcp xcp = null;
		ServiceRequestRepEvt repEvt = null;
		ServiceRequestRepEvt returnEvt = null;

		try {

			repEvt = (ServiceRequestRepEvt)(RequestHandler.sendServerRequest(evt._serverId, evt.getServiceName(), evt));
		}
		catch (Throwable t) {
			// Any Throwable from the server call is kept as a GenericXcp, so that it can be placed
			// into the requester's reply event below.
			xcp = GenericXcp.convertToGeneric(t);
		}

		if (xcp != null) {
			System.out.println(funcname + "The call to RequestHandler.sendServerRequest caused the following exception.");
			xcp.printStackTrace();
		}

		if (repEvt != null) {
			if (evt._serviceRequestRepEvt != null) {
				evt.reply(repEvt);
				returnEvt = repEvt;
			}
		}
		else if (evt._serviceRequestRepEvt != null) {
			System.out.println(funcname + "We didn't reach the server, but the requestor is expecting a reply event of type " + evt._serviceRequestRepEvt);

			if (xcp != null) {
				System.out.println(funcname + "Setting the following exception into FailedEvt " + evt._serviceRequestRepEvt);
				xcp.printStackTrace();
			}

			(evt._serviceRequestRepEvt).setModule(_thisModule);

			if (xcp != null) {
				(evt._serviceRequestRepEvt).setException(xcp);
				System.out.println(funcname + "Calling evt.reply with the exception inside the reply event " + evt._serviceRequestRepEvt.getClass().getName());
			}
			else
				System.out.println("ERROR in ResourceManagerMod::handleServiceRequestEvt!!!!:\nA null object was returned when we tried to call the server, but no exception was thrown.\nThe module posting the event is expecting a reply and we neither have\nan object nor an exception to reply with.");

			evt.reply(evt._serviceRequestRepEvt);
			returnEvt = evt._serviceRequestRepEvt;
		}
		else if (xcp != null) {
			System.out.println(funcname + ": The request apparently failed and the caller supplied to Reply Evt to put the exception into.");
			xcp.printStackTrace();
			returnEvt = null;
		}

		System.out.println(funcname + "returning event " + returnEvt);
		return returnEvt;
	}

	public void handleGetResourceLockEvt(GetResourceLockEvt evt) throws Exception {
		String funcname = "RM::handleGetResourceLockEvt: ";

		System.out.println(funcname);

		GetResourceLockRepEvt repEvt = null;
		// On success, the lock token is stored in _editLocks, which makes the polling thread start
		// polling that token's server. The null checks before it only print diagnostics. A null
		// token still fails when it is stored, because a Hashtable rejects null keys, and the
		// catch then turns that failure into an error reply.
		try{
			// lock duration: 60 minutes
			LockToken lockToken = _rawClient.getResourceLock(evt._serverId, evt._folderId, evt._resourceId, 3600000L, evt._lockInfo, evt._account, evt._password, evt._lockType, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);

			if (lockToken == null)
				System.out.println(funcname + "ERROR: _rawClient.getResourceLock returned null.");
			else if (lockToken.getLockInfo() == null)
				System.out.println(funcname + "ERROR: lockToken.getLockInfo() returned null.");
			else if (lockToken.getLockInfo().getResourceInfo() == null)
				System.out.println(funcname + "ERROR: lockToken.getLockInfo().getResourceInfo() returned null.");
			else {
				ResourceInfo newRI = (lockToken.getLockInfo().getResourceInfo());
				// The modification time is logged in the pattern
				// day/month-abbreviation/year:hour:minute:second, for example
				// 05/Mar/2020:14:07:09.
				System.out.println(funcname + "newRI ModifiedTime = " + _dateFormatter.format(newRI.getTimeResourceModifiedRef()));
			}

			repEvt = new GetResourceLockRepEvt(_thisModule, (lockToken));
			_editLocks.put(lockToken, lockToken);
			System.out.println("lockToken.getServerId() == " + lockToken.getServerId());
			System.out.println("lockToken.getResourceId() == " + lockToken.getResourceId());
		}
		catch (Throwable t) {
			// An already-locked resource gets a reply that carries the existing lock's
			// information, so the caller can see who holds it. Any other Throwable is converted to
			// a ResioXcp.
			if (t instanceof ResourceAlreadyLockedXcp) {
				ResourceAlreadyLockedXcp xcp = (ResourceAlreadyLockedXcp)t;
				repEvt = new GetResourceLockRepEvt(_thisModule, xcp, xcp.getLockInfo());
			}
			else
				repEvt = new GetResourceLockRepEvt(_thisModule, (convertToResio(t)));
		}
		evt.reply(repEvt);
	}

	public void handleCreateResourceAndGetLockEvt(CreateResourceAndGetLockEvt evt) throws Exception {
		String funcname = "handleCreateResourceAndGetLockEvt";

		CreateResourceAndGetLockRepEvt repEvt = null;
		try{
			// Creates the resource and takes its lock in one server call. The token is recorded
			// for polling, as in handleGetResourceLockEvt, and a ResourceAlreadyLockedXcp is
			// handled in the same way.
			LockToken lockToken = _rawClient.createResourceAndGetLock(evt._serverId, evt._folderId, evt._resourceInfo, evt._lockInfo, evt._account, evt._password, (ACLXcpHelper)(evt.getTrans("acl.xcp.helper")), evt._progressReporter);
			repEvt = new CreateResourceAndGetLockRepEvt(_thisModule, (lockToken));
			_editLocks.put(lockToken, lockToken);
		}
		catch (Throwable t) {
			if (t instanceof ResourceAlreadyLockedXcp) {
				ResourceAlreadyLockedXcp xcp = (ResourceAlreadyLockedXcp)t;
				repEvt = new CreateResourceAndGetLockRepEvt(_thisModule, xcp, xcp.getLockInfo());
			}
			else
				repEvt = new CreateResourceAndGetLockRepEvt(_thisModule, (convertToResio(t)));
		}
		evt.reply(repEvt);
	}

	public void handleReleaseResourceLockEvt(ReleaseResourceLockEvt evt) throws Exception {
		String funcname = "RM::handleReleaseResourceLock: ";

		ReleaseResourceLockRepEvt repEvt = null;

		// The token leaves the local table before the server call, so polling for it stops even if
		// the server-side release fails. The failure reply still carries the token.
		_editLocks.remove(evt._lockToken);

		try{
			_rawClient.releaseResourceLock(evt._lockToken.getServerId(),evt._lockToken, null);
			repEvt = new ReleaseResourceLockRepEvt(_thisModule,(evt._lockToken));
		}
		catch (Throwable t) {
			repEvt = new ReleaseResourceLockRepEvt(_thisModule, (convertToResio(t)), (evt._lockToken));
		}
		evt.reply(repEvt);
	}

	public void handleTransferResourceLockEvt(TransferResourceLockEvt evt) throws Exception {
		String funcname = "RM::handleTransferResourceLock: ";

		TransferResourceLockRepEvt repEvt = null;

		// As with a release, the token is removed locally before the server hands the lock to the
		// new client id. The error reply does not carry the token.
		_editLocks.remove(evt._lockToken);

		try{
			_rawClient.transferResourceLock(evt._lockToken.getServerId(),evt._lockToken, evt._newClientId);
			repEvt = new TransferResourceLockRepEvt(_thisModule);
		}
		catch (Throwable t) {
			repEvt = new TransferResourceLockRepEvt(_thisModule, (convertToResio(t)));
		}
		evt.reply(repEvt);
	}

	/**
	 * Adds a part writer to the list for its lowercase MIME type, creating the list on first use.
	 * The list is kept sorted by descending priority. A new entry goes before the first existing
	 * entry whose priority is not higher, so among equal priorities the newest comes first.
	 * Example: existing priorities [5, 3]; adding 3 gives [5, 3(new), 3(old)], adding 7 goes
	 * first, and adding 1 goes last.
	 */
	public void handlePartWriterRegistrationEvt( PartWriterRegistrationEvt evt ) {
		String funcname = "RM::handlePartWriterRegistrationEvt: ";

			// Build reply
		PartWriterRegistrationRepEvt repEvt = new PartWriterRegistrationRepEvt(_thisModule);

			// Add to hashtable
		System.out.println( funcname + 	"Registering partWriter " +		evt._partWriter +
										" with registrant name  "	+	evt._registrantName +
										" with priority "			+	evt._priority );

		PartWriterInfo partWriterInfo = new PartWriterInfo( evt._partWriter, evt._registrantName, evt._priority );

		Vector partWriterInfos = (Vector)_partWriters.get( evt._mimeType.toLowerCase() );
		if ( partWriterInfos == null ) {
			partWriterInfos = new Vector();
			_partWriters.put( evt._mimeType.toLowerCase(), partWriterInfos );
		}

		// Add to the vector, ordering by partWriter priority, highest priority first.
		int size = partWriterInfos.size();
		int i;
		for (i = 0; i < size ; i++ ) {
			PartWriterInfo pwi = (PartWriterInfo)(partWriterInfos.elementAt(i));
			if ( partWriterInfo.getPriority() >= pwi.getPriority() ) {
				break;
			}
		}
		partWriterInfos.insertElementAt( partWriterInfo, i );

		// Send reply
   		evt.reply( repEvt );
	}


	/**
	 * Same priority-ordered insertion as for part writers, into the reader registry that
	 * handleGetResourceReaderEvt and the heuristic lookup attach to readers. Each entry also
	 * carries the part names the reader handles.
	 */
	public void handlePartReaderRegistrationEvt( PartReaderRegistrationEvt evt ) {
		String funcname = "RM::handlePartReaderRegistrationEvt: ";

			// Build reply
		PartReaderRegistrationRepEvt repEvt = new PartReaderRegistrationRepEvt(_thisModule);

			// Add to hashtable
		System.out.println( funcname + 	"Registering partReader " +		evt._partReader +
										" with registrant name  "	+	evt._registrantName +
										" with priority " + evt._priority );

		PartReaderInfo partReaderInfo = new PartReaderInfo( evt._partReader, evt._registrantName, evt._partNames, evt._priority );

		Vector partReaderInfos = (Vector)_partReaders.get( evt._mimeType.toLowerCase() );
		if ( partReaderInfos == null ) {
			partReaderInfos = new Vector();
			_partReaders.put( evt._mimeType.toLowerCase(), partReaderInfos );
		}

		// Add to the vector, ordering by partReader priority, highest priority first.
		int size = partReaderInfos.size();
		int i;
		for (i = 0; i < size ; i++ ) {
			PartReaderInfo pri = (PartReaderInfo)(partReaderInfos.elementAt(i));
			if (partReaderInfo.getPriority() >= pri.getPriority()) {
				break;
			}
		}
		partReaderInfos.insertElementAt(partReaderInfo, i);

		// Send reply
   		evt.reply( repEvt );
	}

	private void startPollingThread()
	{
		// Started once from initCompleted, after the RawClient exists, because pollServerForEvts
		// calls it.
		new Thread(new PollingThread(), "ResourceMgrMod-Polling").start();
	}

	/**
	 * Every 10 seconds, walks the held edit locks and polls each distinct server once per pass. No
	 * server is polled while no locks are held. keepPolling is never cleared, so the thread runs
	 * for the life of the process.
	 */
	private class PollingThread implements Runnable {

		String funcname = "ResourceManager's PollingThread:";

		public void run() {
			System.out.println(funcname);

			boolean keepPolling = true;
			while (keepPolling) {
				try {
					Thread.sleep(10000l); // 10 seconds
				}
				catch (Exception xcp) {
				}

				Enumeration e = _editLocks.elements();
				if (e.hasMoreElements()) {
					// The per-pass table removes duplicate servers. Example: tokens on servers A,
					// A and B lead to one poll of A and then one of B, in the table's enumeration
					// order.
					Hashtable _serversPolled = new Hashtable();
					while (e.hasMoreElements()) {
						LockToken lockToken = (LockToken)(e.nextElement());
						ObjectId serverId = lockToken.getServerId();

						if (_serversPolled.get(serverId) != null)
							continue;

						_serversPolled.put(serverId, serverId);

						pollServerForEvts(serverId);
					}
				}
			}
		}
	}

    /**
     * Fetches the messages waiting for this client on a remote server and posts each one to the
     * Core as a ModuleEvt. The local server is skipped. An item that cannot be cast or posted is
     * printed, and the remaining items are still posted.
     */
    private void pollServerForEvts( ObjectId serverId )
    {
		String funcname = "RM::pollServerForEvts: ";

		Vector moduleEvts = null;

		try {
			if (serverId.equals(_serverList.getLocalServerId()))
				return;

			moduleEvts = _rawClient.pollForMessages(serverId, null);
			if (moduleEvts != null) {
				Enumeration e = moduleEvts.elements();
				while (e.hasMoreElements()) {
					try {
						ModuleEvt moduleEvt = (ModuleEvt)(e.nextElement());
						_core.postModuleEvt(moduleEvt);
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
		catch (Throwable t) {
			// Only the cause chain is searched, not the top exception. Any cause whose text
			// contains "onnection refused", which matches both "Connection refused" and
			// "connection refused", gives a one-line message; any other failure prints a full
			// stack trace.
			String serverName = getServerName(serverId);
			Throwable t2 = t.getCause();
			while (t2 != null) {
				if ((t2.toString()).contains("onnection refused")) {
					System.out.println(funcname + "Tried to poll server " + serverName + " with Id " + serverId + " but we got exception " + t2);
					return;
				}
				t2 = t2.getCause();
			}
			System.out.println(funcname + "Tried to poll server " + serverName + " with Id " + serverId + " but we got exception " + t);
			t.printStackTrace();
		}
    }

    /**
     * Builds a display name for log messages. It returns null for a server unknown to the
     * ServerList, falls back to the IP address when there is no name, uses "<unknown-server-name>"
     * when both are missing, and otherwise wraps the value in single quotes, such as 'Main'.
     */
    private String getServerName( ObjectId serverId )
    {
		ServerInfo si = (ServerList.getServerList()).getServerInfo(serverId);
		if (si == null)
		{
			return null;
		}

		String serverName = si.getServerName();
		if (serverName == null) {
			serverName = si.getIPAddress();
		}

		if (serverName == null)
			return "<unknown-server-name>";
		return "'" + serverName + "'";
    }


	/**
	 * Shortcut used by the handlers that catch Throwable, so that every failure reaches the reply
	 * as a ResioXcp.
	 */
	private ResioXcp convertToResio( Throwable xcp )
	{
		return ResioXcp.convertToResio( xcp );
	}

	/**
	 * Records whether ResMngrReadyEvt has been posted. handleChangeRootDirectoryRepEvt reads it to
	 * choose between posting the ready event and posting RootDirectoryChangedEvt.
	 */
	private boolean					_postedResMngrReadyEvt	= false;
	private Core					_core;
	private ResourceManager			_resourceManager;
	/**
	 * Maps each held LockToken to itself. It is written by the lock handlers and read by the
	 * polling thread; each Hashtable call is synchronized on its own.
	 */
	private Hashtable				_editLocks;
	private CMapSettings			_cmapSettings;
	private String					_moduleInfo;
	private String					_version;
	private String					_description;
	private String					_authorEmailAddress;
	/**
	 * Static and shared by every handler and by getRawClient; it is created once by initRawClient.
	 */
	private static RawClient		_rawClient;			// available via getRawClient()
	/**
	 * Set by initLocalServer and refreshed after a root directory change. Copy and save compare
	 * against it to set "destination.is.my.cmaps", and path lookups compare against it to choose
	 * the top element.
	 */
	private ObjectId				_localServerId;
	private I18N _i18N;
	/**
	 * The cached local root, named with the localized "myCMaps" label, that
	 * getResourceInfoPathToResource appends to every local path.
	 */
	private ResourceInfo _localRootResourceInfo;
	/**
	 * Maps server ObjectIds to display names. It is filled by initLocalServer, getPlaceInfo,
	 * handleGetPlacesEvt and root directory changes, and read when path names are built.
	 */
	private Hashtable _serverNameCache			= new Hashtable();
	/**
	 * Maps server ObjectIds to the PlaceInfo built by getPlaceInfo. handleGetPlacesEvt lists only
	 * the servers found here.
	 */
	private Hashtable _placeInfoCache			= new Hashtable();
	private Hashtable _lockTokenCache			= new Hashtable();
	/**
	 * Maps lowercase MIME type strings to Vectors of PartWriterInfo sorted by descending priority,
	 * as kept by handlePartWriterRegistrationEvt.
	 */
	private Hashtable _partWriters				= new Hashtable();
	/**
	 * Same layout as _partWriters, holding PartReaderInfo entries added by
	 * handlePartReaderRegistrationEvt.
	 */
	private Hashtable _partReaders				= new Hashtable();
	private ObjectId _clientId;
	private static ResourceManagerMod _thisModule;
	/**
	 * Passed by copyResource when it starts a write, so that a copied resource always gets its
	 * principal part.
	 */
	private static boolean SAVE_PRINCIPAL_PART = true;
	private ServerList _serverList;


	public static final String					FILENAME = "ResourceManagerMod";

	/**
	 * Shared static formatter, used only for the lock modification time in the lock handler's log
	 * output.
	 */
	private static SimpleDateFormat _dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
}
