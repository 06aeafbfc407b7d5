/*
 * Core module that links concept maps open in CMapWnd windows to synchronous collaboration
 * sessions. Lock replies are intercepted: when a lock request for an unrestricted cmap fails, the
 * user may join a collaboration through a CollaborationClient kept in _clients by resource id;
 * otherwise lock tokens are recorded in _lockTokens and the reply is reposted past the
 * interceptors. On the lock holder's side, service requests open a response dialog, and
 * transferLockToService later hands the stored token to the service. Drawing updates, map saves
 * and window closing keep the clients in step, and CMap part readers and writers are kept sorted
 * by priority. initialize must run before any other method, because the others all use _core.
 */
package nlk.synCollab.client;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndClosingEvt;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartReaderInfo;
import nlk.base.PartWriterInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.cmap.CMapMapSavedEvt;
import nlk.event.drawing.DrawingUpdateEvent;
import nlk.event.resourceManager.CreateResourceAndGetLockRepEvt;
import nlk.event.resourceManager.GetResourceLockEvt;
import nlk.event.resourceManager.GetResourceLockRepEvt;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartReaderRegistrationRepEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationRepEvt;
import nlk.event.resourceManager.TransferResourceLockEvt;
import nlk.event.synCollab.CollaborationRequestFromServiceEvt;
import nlk.resio.LockToken;
import nlk.synCollab.client.gui.CollaborationRequestDialog;
import nlk.synCollab.client.gui.CollaborationResponseDialog;
import nlk.synCollab.client.gui.CollaborationSidePanel;
import nlk.synCollab.common.Packet;
import nlk.synCollab.messages.CollaborationRequestFromServiceMessage;
import nlk.synCollab.utils.CollaborationUtils;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.ServerList;
import nlk.util.storableEvents.EntityDrawingAction;

/**
 * Holds all collaboration state for every open map in one instance, so handlers for different maps
 * share _clients, _lockTokens and _collaborationRequests.
 */
public class CollaborationMod implements core.base.Module {

	// Constants
	protected static String COLLABORATION_GET_RESOURCE_LOCK_EVT_KEY = "collaboration_get_resource_lock_evt";
	/**
	 * addMenus and addEvtHandlers spell this path as literals, so changing only this constant does
	 * not move the menu item.
	 */
	protected static final String SAVE_CHAT_MENU_ITEM = "File/SaveChat";

	protected I18N _i18n;

	// Data members
	protected Core _core;
	/**
	 * Host address of the local machine, filled in by initialize; it stays empty if the lookup
	 * fails.
	 */
	private String _clientIP = "";
	/**
	 * Set by getFromCore and sent with every drawing action forwarded to the server.
	 */
	private ObjectId _clientId;
	private String _clientRTPCName;
	/**
	 * Entries are added when the user submits a request or a service request arrives, rekeyed by
	 * handleMapSaved and dropped through removeClient.
	 */
	private Hashtable _clients = new Hashtable(); // Maps CmapResId to proper CollaborationClient

	/**
	 * Lock token per resource id, taken from successful lock replies; transferLockToService
	 * consumes it once and handleWndClosedEvt drops it.
	 */
	private Hashtable _lockTokens = new Hashtable();
	/**
	 * Incoming requests keyed by "resId:requestingClientId"; while a key is present a response
	 * dialog is open for that pair.
	 */
	private Hashtable _collaborationRequests = new Hashtable();
	/**
	 * Key under which a failed lock reply is parked on the ConceptMap while the user's
	 * collaboration request is pending.
	 */
	protected static String GET_RESOURCE_LOCK_REP_EVT_KEY = "get_resource_lock_rep_evt";

	/**
	 * Kept in descending priority order by handlePartReaderRegistration; _partWriters follows the
	 * same rule.
	 */
	private Vector _partReaders = new Vector();  
	private Vector _partWriters = new Vector();
	/**
	 * Lock replies compare this type exactly, while part registrations compare it ignoring case.
	 */
	private static final String CMAP_MIME_TYPE = "x-cmap/x-storable";

	protected static boolean DEBUG = true;

	// Methods
	public void initialize( Core core ) {
		// A null core is rejected at once, since every later method dereferences _core.
		if ( core == null )
			throw new NullPointerException( "core" );
		_core = core;
		_i18n = new I18N("nlk.synCollab.client.encodings.CollaborationMod");

		// Get the IP address of the client.
		try {
			// If the lookup fails, only the error is printed: _clientIP stays empty,
			// _clientRTPCName stays null and initialization still completes.
			InetAddress address = InetAddress.getLocalHost();
			_clientIP = new String( address.getHostAddress() );
			_clientRTPCName = "";
		} catch(Exception e) {
			System.out.println("CollaborationMod::initialize: Error trying to get local IP address.");
			e.printStackTrace();
		}
	}

	public void registerDSTypes() throws Exception {
	}

	public void registerPopupTypes() throws Exception {
	}

	public void addMenus() throws Exception {
		// Adds the localized Save Chat item to every CMapWnd; handleSaveChat receives its
		// selections.
		_core.addWndMenuItem(this,
							 "CMapWnd",
							 "File/SaveChat",
							 new MenuItemParams( _i18n.getString( "saveChat" ),
												 2400 ) );
	}

	public void addEvtHandlers() throws Exception {

		// Most handlers run asynchronously off the Swing thread, so they can overlap with each
		// other; this is why _collaborationRequests is checked and updated inside a synchronized
		// block.
		int execType = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
		// The two lock replies reach this module as interceptors; each intercept method reposts
		// through postModuleEvtBypassInterceptors so the reply goes on past this module without
		// being caught again.
		_core.registerInterceptorForModuleEvt( this,
											   new GetResourceLockRepEvt(),
											   this,
											   "interceptGetResourceLockRepEvt",
											   execType );
		_core.registerInterceptorForModuleEvt( this,
											   new CreateResourceAndGetLockRepEvt(),
											   this,
											   "interceptCreateResourceAndGetLockRepEvt",
											   execType );
		_core.registerForModuleEvt( this,
									new CollaborationRequestFromServiceEvt(),
									this,
									"handleCollaborationRequestFromServiceEvt",
									execType );
		_core.registerForModuleEvt(this,
								   new DrawingUpdateEvent(),
								   this,
								   "handleDrawingEvt",
								   execType);
		_core.registerForModuleEvt(this,
								   new CMapMapSavedEvt(),
								   this,
								   "handleMapSaved",
								   execType);
		_core.registerForModuleEvt(this,
								   new PartReaderRegistrationRepEvt(),
								   this,
								   "handlePartReaderRegistration",
								   execType);
		_core.registerForModuleEvt(this,
								   new PartWriterRegistrationRepEvt(),
								   this,
								   "handlePartWriterRegistration",
								   execType);
		// Window closing is handled synchronously, so the collaboration is ended before the
		// posting call returns.
		_core.registerForWndEvt(this, 
								"CMapWnd",
								new WndClosingEvt(),
								this,
								"handleWndClosedEvt",
								Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
		_core.registerForWndMenuItemEvt(this,
										"CMapWnd",
										"File/SaveChat",
										new MenuItemChosenEvt(),
										this,
										"handleSaveChat",
										execType);
		_core.registerForWndMenuItemEnableVoting(this,
												 "CMapWnd",
												 "File/SaveChat",
												 false);
	}

	public void addDSInstances() throws Exception {
	}

	public void getFromCore() throws Exception {
		// Application settings must be CMapSettings; if they are missing, the method throws
		// instead of leaving _clientId unset.
		CMapSettings cs = ( CMapSettings )_core.getAppSettings();
		if ( cs == null )
			throw new NullPointerException( "CMapSettings" );
		_clientId = ( ObjectId )cs.get( "client.id" );
		// With no client.id in the profile, the id this client's requests carry (the lock holder
		// id the server knows it by).
		if ( _clientId == null )
			_clientId = nlk.resio.RequestHandler.getClientId();
	}

	/**
	 * Capture devices are probed once, after Core reports that initialization is complete.
	 */
	public void initCompleted() {

		// Detect audio/video capture devices.
		CollaborationUtils.detectCaptureDevices();

	}

	public String getName() {
		return "CollaborationMod";
	}

	public String getVersion() {
		return "V4";
	}

	public String getDescription() {
		return "Module for synchronous collaboration between different clients";
	}

	public boolean okToTerminate() {
		return true;
	}

	public void preliminaryCleanup() throws Exception {
	}

	public void finalCleanup() {
	}

	public String getAuthorAddress() {
		return "author@mail.example";
	}

	public ObjectId getClientId() {
		return _clientId;
	}

	public String getClientRTPCName() {
		return _clientRTPCName;
	}

	/**
	 * The token is recorded only when the reply carries no exception, but the reply is reposted in
	 * every case; a failed repost is only logged.
	 */
	public void interceptCreateResourceAndGetLockRepEvt( CreateResourceAndGetLockRepEvt e ) {

		// Store the lock token.
		if (e._exception == null) {
			ObjectId cmapResId = e.getLockToken().getResourceId();
			_lockTokens.put( cmapResId, e.getLockToken() );
		}

		try {
			_core.postModuleEvtBypassInterceptors( e );
		} catch ( Exception xcp ) {
			System.out.println("CollaborationMod::interceptCreateResourceAndGetLockRepEvt: Exception while reposting CreateResourceAndGetLockRepEvt");
		}
	}

	/**
	 * The collaboration branch runs only when the lock request failed (_exception set) and
	 * _lockInfo describes an unrestricted resource of the cmap MIME type, as when a user opens a
	 * map that another client holds. Every other reply records its token, ends any client for the
	 * resource and is reposted.
	 */
	public void interceptGetResourceLockRepEvt( GetResourceLockRepEvt e ) {

		// Stays false when the user submits a request, so the reply is held on the map rather than
		// delivered; the other outcomes set it or return.
		boolean repostEvt = false; 

		if ((e._exception != null) && (e._lockInfo != null) && !e._lockInfo.isRestricted()
			&& e._lockInfo.getResourceInfo().getResourceMIMETypeRef().toString().equals( CMAP_MIME_TYPE )) {

			ObjectId cmapResId = e.getLockInfo().getResourceInfo().getResourceId();
			CMapWnd cmapWnd = getCMapWnd( cmapResId );
			// With no open window for the map, the reply is passed on unchanged.
			if ( cmapWnd == null ) { // CMapWnd does not exist, thus can't be shared.
				repostGetResourceLockRepEvt(e);
				return;
			}

			// Check if this is a collaboration request. If not, ask the user whether he wants to collaborate.
			if ( e.getOriginatingEvt().getTrans( COLLABORATION_GET_RESOURCE_LOCK_EVT_KEY ) != null ) { // Collaboration request.					   
				// The client is expected to be in _clients already, stored when the user first
				// submitted a request for this map.
				CollaborationClient client = (CollaborationClient)_clients.get( cmapResId );
				client.makeCollaborationRequest( e );
			} else {

				CMapComponent cmc = cmapWnd.getCMapComponentInFocus();
				// The new client is stored in _clients only if the user submits, so until then no
				// other handler can find it.
				CollaborationClient client = new CollaborationClient( _core, this, cmc, cmapResId );

				ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
				// Parks the failed reply on the map so it can be found while the request is
				// pending; the edit-copy choice removes it again.
				cmap.putTrans( GET_RESOURCE_LOCK_REP_EVT_KEY, e );

				ObjectId serverId = e.getLockInfo().getResourceInfo().getCachedServerId();

				// Intialize communication handler.
				String compatibilityMsg = client.initRequestingClientCommunicationHandler( serverId );	
				if ( !CollaborationUtils.isCompatible( compatibilityMsg ) ) {
					client.endCollaboration();
					String errorMessage = generateIncompatibleDisplayMessage( serverId, compatibilityMsg );
					client.showCmapWndAsUntitled( _i18n.getString( "serviceErrorTitle" ),
												  errorMessage,
												  JOptionPane.WARNING_MESSAGE );
					return;
				}	

				String cmapName = e.getLockInfo().getResourceInfo().getResourceName();
				CollaborationRequestDialog requestDlg = new CollaborationRequestDialog( cmapWnd,
																						( CMapSettings )_core.getAppSettings(),
																						cmapName );
				// The user name from the dialog is set whatever the user chose.
				client.setClientName( requestDlg.getUserId() );
				// Submit stores the client and sends the request without reposting; edit copy
				// removes the parked reply, reposts it and ends the client; any other answer ends
				// the client without reposting.
				if ( requestDlg.getUserResponse() == CollaborationRequestDialog.SUBMIT_COLLABORATION_REQUEST ) { // Client wants to collaborate.
					_clients.put( cmapResId, client );
					client.makeCollaborationRequest( e );
				} else if ( requestDlg.getUserResponse() == CollaborationRequestDialog.EDIT_COPY_OF_CMAP ) { // Client just wants the lock. Repost event.
					cmap.removeTrans( GET_RESOURCE_LOCK_REP_EVT_KEY );
					repostEvt = true;
					client.endCollaboration(); // End collaboration, thus close collaboration client connection.
				} else // Client declines to use collaboration service, end collaboration.
					client.endCollaboration();
			}
		} else {

			// Lock obtained, lock is restricted, or not a CMap resource.

			if (e._exception == null &&
				e.getLockToken() != null) {
				_lockTokens.put(e.getLockToken().getResourceId(), e.getLockToken());
			}

			// Any client stored for the requested resource is ended, since this reply does not
			// lead to a collaboration.
			if ( e.getOriginatingEvt() instanceof GetResourceLockEvt ) {
				ObjectId cmapResId = ( ( GetResourceLockEvt )e.getOriginatingEvt() )._resourceId;
				CollaborationClient client = (CollaborationClient)_clients.get(cmapResId);
				if (client != null) {
					client.endCollaboration();
				}
			}

			repostEvt = true;
		}

		if ( repostEvt ) {
			repostGetResourceLockRepEvt(e);
		}
	}

	/**
	 * Only registered for CMapWnd, which makes the cast hold; with no focused component nothing is
	 * done.
	 */
	public void handleWndClosedEvt( WndClosingEvt e ) {

		// End any associated collaborations.
		CMapComponent cmc = ((CMapWnd)e._coreWnd).getCMapComponentInFocus();
		if ( cmc != null ) {
			ConceptMap cmap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
			ObjectId cmapResId = cmap.getResourceInfoRef().getResourceId();
			CollaborationClient client = (CollaborationClient)_clients.get( cmapResId );

			if ( client != null )
				client.endCollaboration();

			// Remove stored lock tokens (if any).
			_lockTokens.remove( cmapResId );
		}
	}

	public void handleSaveChat( MenuItemChosenEvt e ) {

		// Called before the chooser is built so the helper can prepare for it.
		SysUtils.HandlePossibleJFileChooserBug();
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter( new ChatFileFilter() );
		int answer = fileChooser.showSaveDialog( ( ( CoreWnd )e.menuContainer ).getDialogParentFrame() );

		// Cancelling the chooser leaves the disk untouched.
		if ( answer == JFileChooser.APPROVE_OPTION ) {
			try {

				// The chosen file is created (or truncated) only once the chat text is in hand. A
				// map without a collaboration chat is reported and the file left as it was.
				ObjectId cmapResId = ((CMapWnd)e.menuContainer).getResourceInfo().getResourceId();
				CollaborationClient client = (CollaborationClient)_clients.get( cmapResId );
				CollaborationSidePanel chatPanel = ( client == null ) ? null : client.getCollaborationSidePanel();
				if ( chatPanel == null ) {
					CoreOptionPane.showMessage( e.menuContainer, _i18n.getString( "unavailable" ),
												_i18n.getString( "collaborationUnavailable" ), JOptionPane.WARNING_MESSAGE );
					return;
				}
				String completeText = chatPanel.getCompleteChatText();
				// Converts each "\n" to the platform separator, so on Windows "a\nb" is written as
				// "a\r\nb".
				String chat = completeText.replaceAll( "\n", System.getProperty( "line.separator" ) );
				BufferedWriter writer = new BufferedWriter( new FileWriter( fileChooser.getSelectedFile().getAbsolutePath() ) );
				writer.flush();
				writer.write( chat );
				writer.close();

			} catch ( Exception xcp ) {
				System.out.println( "CollaborationMod::handleSaveChat: Exception while saving chat to a file." );
			}
		}

	}


	/**
	 * The client is looked up by the map's current id first, then by component identity, as the
	 * existing comment explains.
	 */
	public void handleMapSaved(CMapMapSavedEvt e) {

		ResourceInfo ri = e._cmapComp.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
		ObjectId cmapResId = ri.getResourceId();
		CollaborationClient client = (CollaborationClient)_clients.get( cmapResId );
		// A save under a new resource id: the client is still stored under the old one.
		for ( Enumeration en = _clients.elements(); client == null && en.hasMoreElements(); ) {
			CollaborationClient c = (CollaborationClient)en.nextElement();
			if ( c.getCmapComponent() == e._cmapComp )
				client = c;
		}

		if ( client != null ) {

			// Only a successful save of a map under collaboration marks its resource info with the
			// transient CMVM_REQUESTED_LOCK_TOKEN entry.
			if ( client.isCmapUnderCollaboration() && e._xcp == null ) {
				ri.putTrans( "CMVM_REQUESTED_LOCK_TOKEN", 1 );
			}

			// Update client with a new CMapComponent.
			client.setCmapComponent( e._cmapComp );
			// Rekeys the client: it is removed under its old id and stored under the current one;
			// when the ids match, the same key is just reinserted.
			_clients.remove( client.getCmapResId() );
			client.setCmapResId( cmapResId );
			_clients.put( cmapResId, client );
		}
	}

	/**
	 * Requests arriving as events always report sessionStarted as false.
	 */
	public void handleCollaborationRequestFromServiceEvt( CollaborationRequestFromServiceEvt creq ) {
		handleCollaborationRequestFromService( creq.getServerId(), creq.getCollaborationServiceId(), creq.getRequestMsg(), false );
	}

	public void handleCollaborationRequestFromService( ObjectId serverId, ObjectId collaborationServiceId,
													   CollaborationRequestFromServiceMessage requestMsg,
													   boolean sessionStarted ) {

		String methodName = "CollaborationMod::handleCollaborationRequestToClientEvt";

		ObjectId cmapResId = requestMsg.getCmapResId();

		// Handle collaboration request from client.
		CMapWnd cmapWnd = getCMapWnd( cmapResId );

		// A request for a map with no open window is dropped silently, and no response is sent.
		if ( cmapWnd == null ) return; // CMapWnd does not exist.

		CMapComponent cmc = cmapWnd.getCMapComponentInFocus();

		// Initialize LockHolderClientCommunicationHandler.
		CollaborationClient client = ( CollaborationClient )_clients.get( cmapResId );
		if ( client == null ) {

			// The first request for a map creates a lock-holder client; if it is incompatible, it
			// is ended with false and no response is sent.
			client = new CollaborationClient( _core, this, cmc, cmapResId );
			String versionMsg = client.initLockHolderClientCommunicationHandler( serverId, requestMsg.getRequestId() );
			if ( !CollaborationUtils.isCompatible( versionMsg ) ) {
				client.endCollaboration( false );
				return;
			}
			_clients.put( cmapResId, client ); 
		}

		// With ids R and C the key is "R:C", so repeated requests from one client for one map
		// share a single key.
		String requestKey = cmapResId.toString() + ":" + requestMsg.getRequestingClientId().toString();
		boolean requestInProgress = false;

		// A repeat request for an open key replaces the stored message and returns, so when the
		// dialog closes the message removed below, which is the latest one, is the one answered.
		synchronized (_collaborationRequests) {
			if ( _collaborationRequests.containsKey( requestKey ) ) 
				requestInProgress = true;
			_collaborationRequests.put( requestKey, requestMsg );
		}

		if ( requestInProgress ) // CollaborationResponseDialog is already being displayed, thus don't display another one.
			return;

		CoreWnd coreWnd = getCMapWnd( cmapResId );
		// The user's answer is read straight after construction, so the code depends on the dialog
		// having an answer by the time the constructor returns.
		CollaborationResponseDialog responseDlg = new CollaborationResponseDialog(coreWnd,
																				  ( CMapSettings )_core.getAppSettings(),
																				  requestMsg.getMapName(),
																				  requestMsg.getRequestingClientName(),
																				  sessionStarted);

		// Send the response to the collaboration service.
		requestMsg = (CollaborationRequestFromServiceMessage)_collaborationRequests.remove( requestKey );
		client.makeCollaborationResponse( collaborationServiceId,
										  requestMsg.getRequestId(),
										  responseDlg.getUserId(),
										  responseDlg.getUserResponse(),
										  sessionStarted );

		// The client ends only if it is not collaborating and no request is pending for any map,
		// since _collaborationRequests is shared across all maps.
		if ( responseDlg.getUserResponse().equals( "collaboration_denied" ) ) {
			if ( client.isCmapUnderCollaboration() == false ) { // Not collaborating with any other clients. 
				if ( _collaborationRequests.isEmpty() ) // No other collaboration requests.
					client.endCollaboration(false);
			}
		}
	}

	public void handleDrawingEvt(DrawingUpdateEvent e) {
		ConceptMap cmap = e._cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
		ObjectId cmapResId = cmap.getResourceInfoRef().getResourceId();
		CollaborationClient client = (CollaborationClient)_clients.get( cmapResId );

		// Drawing events posted by this module itself are not sent, so updates are not passed back
		// to the server.
		if (client != null && client.isCmapUnderCollaboration() && (e.getOriginatingModule() != this)) {
			EntityDrawingAction action = new EntityDrawingAction("605",
																 client.getClientName(),
																 e._image);
			Packet packet = new Packet(action, -1L);
			client.sendActionToServer(cmapResId,
									  this._clientId,
									  packet);
		}

	}

	/**
	 * Registrations without a PartReaderRegistrationEvt origin, or for another MIME type, are
	 * ignored.
	 */
	public void handlePartReaderRegistration(PartReaderRegistrationRepEvt e) {

		if ((e == null) ||
			(e.getOriginatingEvt() == null) ||
			!(e.getOriginatingEvt() instanceof PartReaderRegistrationEvt)) return;

		PartReaderRegistrationEvt regEvt = (PartReaderRegistrationEvt)e.getOriginatingEvt();

		if ((regEvt._mimeType == null) ||
			!regEvt._mimeType.equalsIgnoreCase(CMAP_MIME_TYPE)) return;

		PartReaderInfo readerInfo = new PartReaderInfo(regEvt._partReader, regEvt._registrantName, regEvt._partNames, regEvt._priority);

		// Stops at the first entry whose priority is not higher than the new one, so ties go
		// first; with priorities [5,3,1], a new 3 stops at index 1, giving [5,3new,3,1].
		int i = 0, size = _partReaders.size();
		for (; i < size; ++i) {
			PartReaderInfo pri = (PartReaderInfo)_partReaders.elementAt(i);
			if (readerInfo.getPriority() >= pri.getPriority()) break;
		}

		_partReaders.insertElementAt(readerInfo, i);

	}

	/**
	 * Returns a new Vector of the reader objects in priority order; changing it does not affect
	 * _partReaders.
	 */
	public Vector getPartReaders() {

		Vector readers = new Vector();

		for (int i=0; i<_partReaders.size(); ++i) {
			PartReaderInfo pri = (PartReaderInfo)_partReaders.elementAt(i);
			readers.add(pri.getPartReader());
		}

		return readers;

	}

	public void handlePartWriterRegistration(PartWriterRegistrationRepEvt e) {

		if ((e == null) ||
			(e.getOriginatingEvt() == null) ||
			!(e.getOriginatingEvt() instanceof PartWriterRegistrationEvt)) return;

		PartWriterRegistrationEvt regEvt = (PartWriterRegistrationEvt)e.getOriginatingEvt();

		if ((regEvt._mimeType == null) ||
			!regEvt._mimeType.equalsIgnoreCase(CMAP_MIME_TYPE)) return;

		PartWriterInfo writerInfo = new PartWriterInfo(regEvt._partWriter, regEvt._registrantName, regEvt._priority);

		int i = 0, size = _partWriters.size();
		for (; i < size; ++i) {
			PartWriterInfo pwi = (PartWriterInfo)_partWriters.elementAt(i);
			if (writerInfo.getPriority() >= pwi.getPriority()) break;
		}

		_partWriters.insertElementAt(writerInfo, i);

	}

	/**
	 * Returns, in priority order, only the writers that also implement PartReader, and prints each
	 * registrant's name as it is checked.
	 */
	public Vector getPartWriters() {

		Vector writers = new Vector();

		for (int i=0; i<_partWriters.size(); ++i) {
			PartWriterInfo pwi = (PartWriterInfo)_partWriters.elementAt(i);
			System.out.println("CollaborationMod:: PartWriter="+pwi.getRegistrantName()); 

			if ( pwi.getPartWriter() instanceof PartReader) {
			
			System.out.println("CollaborationMod:: Is also reader PartWriter="+pwi.getRegistrantName());  
				
			writers.add(pwi.getPartWriter());
			}
		}

		return writers;

	}

	// Intermediary Methods
	protected LockToken transferLockToService( CollaborationClient client, ObjectId collaborationServiceId ) {

		String methodName = "CollaborationMod::handleTransferLockToService";

		// Get CMap resource ID.
		ResourceInfo ri = client.getCmapComponent().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();

		// Transfer lock to Service.
		LockToken lockToken = (LockToken)_lockTokens.remove( ri.getResourceId() ); // Transfer the token only once.
		if ( lockToken != null ) {

			TransferResourceLockEvt transferEvt = new TransferResourceLockEvt( this, lockToken, collaborationServiceId, null );
			ResourceReference resRef = new ResourceReference( ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId() );
			// The resource reference is stored on the resource info as CMVM_LOCK_TOKEN before the
			// transfer is posted.
			ri.putTrans( "CMVM_LOCK_TOKEN", resRef );

			try {
				_core.postModuleEvt(transferEvt);
			} catch ( Exception xcp ) {
				System.out.println( methodName + ": Exception while posting TransferResourceLockEvt." );
				xcp.printStackTrace();
			}
		} else
			throw new NullPointerException( methodName + "Client does not have the lock that is being transferred." );

		return lockToken;
	}

	/**
	 * Bypasses interceptors so the reply is not routed back to interceptGetResourceLockRepEvt.
	 */
	protected void repostGetResourceLockRepEvt(GetResourceLockRepEvt e) {
		try {
			_core.postModuleEvtBypassInterceptors( e );
		} catch ( Exception xcp ) {
			System.out.println("CollaborationMod::repostGetResourceLockRepEvt: Exception while reposting GetResourceLockRepEvt.");
			xcp.printStackTrace();
		}
	}

	/**
	 * Searches the CMapWnd instances one by one, comparing the resource id of each window's
	 * focused map; the first match wins, and an exception while walking the windows ends the
	 * search with null.
	 */
	protected CMapWnd getCMapWnd( ObjectId cmapResId ) {
		try {
			for ( Enumeration wnds = _core.getAllWndInstances( "CMapWnd" ); wnds.hasMoreElements(); ) {
				CMapWnd cmw = ( CMapWnd )wnds.nextElement();
				ConceptMap cmap = cmw.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
				ObjectId currentMapId = cmap.getResourceInfoRef().getResourceId();
				if ( currentMapId.equals( cmapResId ) )
					return cmw;
			}
		} catch ( Exception xcp ) {	
			System.out.println( "CollaborationMod::getCMapWnd: Exception while getting all window instances from core." );
			xcp.printStackTrace();
		}

		return null;
	}

	/**
	 * Only drops the mapping; the client itself is not ended here.
	 */
	protected void removeClient( ObjectId cmapResId ) {
		_clients.remove( cmapResId );
	}

	protected String getClientIPAddress() {
		return _clientIP;
	}

	/**
	 * Returns the live table itself, so callers share the tokens with this module.
	 */
	protected Hashtable getLockTokens() {
		return _lockTokens;
	}

	// Private Methods
	private String generateIncompatibleDisplayMessage( ObjectId serverId, String compatibilityResult ) {
		StringBuffer msg = new StringBuffer( _i18n.getString( "collaborationUnavailable" ) );

		// Try to get the name of the server.
		if ( compatibilityResult.equals( "ClientVersionIncompatible" ) ||
			 compatibilityResult.equals( "ClientVersionNewer" ) ||
			 compatibilityResult.equals( "ClientVersionOlder" ) ) {

			msg.append( " " + _i18n.getString( "incompatibleVersion1" ) );
			ServerInfo serverInfo = ServerList.getServerList().getServerInfo( serverId );
			if (( serverInfo != null ) && ( serverInfo.getServerName() != null ) )
				msg.append( " " + _i18n.getString( "incompatibleVersion2" ) + " " + serverInfo.getServerName() );
			msg.append( "." );

			if ( compatibilityResult.equals( "ClientVersionOlder" ) )
				msg.append( " " + _i18n.getString( "updateClient" ) );

		} else
			msg.append( " " + _i18n.getString( "failedToEstablishConnection" ) );

		msg.append( " " + _i18n.getString( "saveAsOption" ) );
		return msg.toString();
	}

	/**
	 * Shows directories and files whose extension is "txt" in any case.
	 */
	private class ChatFileFilter extends FileFilter {
		public boolean accept( File f ) {
			if ( f.isDirectory() )
				return true;

			String ext = getFileExtension( f );
			if ( ( ext != null )&&( ext.equals( "txt" ) ) ) {
				return true;
			}
			return false;
		}

		public String getDescription() {
			return _i18n.getString( "filterDescription" );
		}

		/**
		 * "chat.TXT" gives "txt", while ".txt" (dot at index 0) and "notes." (trailing dot) give
		 * null, so those files are hidden.
		 */
		public String getFileExtension( File f ) {
			String ext = null;
			int i = f.getName().lastIndexOf( "." );

			if ( ( i > 0 )&&( i < f.getName().length() - 1 ) )
				ext = f.getName().substring( i + 1 ).toLowerCase();

			return ext;
		}
	}
}
