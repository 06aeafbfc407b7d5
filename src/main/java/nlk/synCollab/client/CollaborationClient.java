package nlk.synCollab.client;

import core.base.Core;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import edu.cyverix.io.CompatibleObjectInputStream;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import nlk.base.BaseStorableObject;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.ExtHashtable;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceInfo;
import nlk.base.SerByteArray;
import nlk.cmap.CMapWnd;
import nlk.cmapEventLog.Tape;
import nlk.cmapEventLog.TapeInfo;
import nlk.cmapEventLog.TapeManager;
import nlk.cmapEventLog.TapeReader;
import nlk.cmapEventLog.TapeWriter;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.drawing.DrawingUpdateEvent;
import nlk.event.resourceLockMod.UnlockResourceEvt;
import nlk.event.resourceManager.GetResourceLockEvt;
import nlk.event.resourceManager.GetResourceLockRepEvt;
import nlk.event.synCollab.CollaborationSessionMasterChangedEvt;
import nlk.event.synCollab.CollaborationStartedEvt;
import nlk.exception.SerByteArrayDeserializationXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.LockToken;
import nlk.resio.ResourceHelper;
import nlk.resourceViewers.ResourceWnd;
import nlk.synCollab.client.gui.CollaborationSidePanel;
import nlk.synCollab.common.ClientSessionInfo;
import nlk.synCollab.common.Packet;
import nlk.synCollab.messages.AbortCollaborationRequestMessage;
import nlk.synCollab.messages.ActionMessage;
import nlk.synCollab.messages.ChatMessage;
import nlk.synCollab.messages.ClientJoinedSessionMessage;
import nlk.synCollab.messages.ClientLeftSessionMessage;
import nlk.synCollab.messages.CollaborationRequestFromClientMessage;
import nlk.synCollab.messages.CollaborationRequestFromServiceMessage;
import nlk.synCollab.messages.CollaborationResponseFromClientMessage;
import nlk.synCollab.messages.CollaborationResponseFromServiceMessage;
import nlk.synCollab.messages.EstimateBandwidthMessage;
import nlk.synCollab.messages.EstimateLatencyMessage;
import nlk.synCollab.messages.GetMapFromClientMessage;
import nlk.synCollab.messages.MapClosedMessage;
import nlk.synCollab.messages.Message;
import nlk.synCollab.messages.SendMapToClientMessage;
import nlk.synCollab.messages.SessionMasterChangedMessage;
import nlk.synCollab.utils.MessageListener;
import nlk.util.CMapComponent;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.EntityDrawingAction;
import nlk.util.storableEvents.EntityModifiedAction;

import us.quadenia.util.Base64Decoder;
import us.quadenia.util.Base64Encoder;
import us.quadenia.util.Base64FormatException;

/**
* This class keeps track of a collaboration session for one map.  There is one CollaborationClient
* per collaborative map view.
*/

public class CollaborationClient implements MessageListener
{

    /**
    * Constructor.
    */
    public CollaborationClient(Core core, CollaborationMod module, CMapComponent cmapComponent, ObjectId cmapResId)
    {
        // Null checks
        if (core == null)
                throw new NullPointerException("core");

        if (module == null)
            throw new NullPointerException("module");

        if (cmapComponent == null)
            throw new NullPointerException("cmapComponent");

        if (cmapResId == null)
            throw new NullPointerException("cmapResId");

        // Initialize object
        _core = core;
        _collaborationMod = module;
        _cmapComponent = cmapComponent;
        _cmapResId = cmapResId;
        setHaveReceivedMap(false);
        _waitingQueue = new Vector();
        _actionHelper = new ActionHelper();
        _actionHelper.setClientId(_collaborationMod.getClientId());
    }

    // MessageListener interface implementation

    /**
    *	This is called when a message arrives.
    */
    public void receiveMessage(Message msg)
    {        
        try
        {
            // Reply with clock if bandwidth estimated requested.
            if (msg.isEstimatingBandwidth())
            {
                EstimateBandwidthMessage bwmsg = new EstimateBandwidthMessage(msg.getCmapResId(), msg.getServiceDepartureTime(), msg.getMessageSize());
                if (msg instanceof SendMapToClientMessage)
                    bwmsg.setReplyingToSendMapToClientMsg();
                _commHandler.sendMessage(bwmsg);
            }
            
            // Handle the message.
            if (msg instanceof ActionMessage)
                handleActionMsg((ActionMessage) msg);

            else if (msg instanceof ChatMessage)
                handleChatMessage((ChatMessage) msg);

            else if (msg instanceof CollaborationRequestFromServiceMessage)
                new CollaborationRequestHandlerThread((CollaborationRequestFromServiceMessage) msg);

            else if (msg instanceof CollaborationResponseFromServiceMessage)
                handleCollaborationResponseMsg((CollaborationResponseFromServiceMessage) msg);

            else if (msg instanceof GetMapFromClientMessage)
                handleGetMapFromClientMsg((GetMapFromClientMessage) msg);

            else if (msg instanceof SendMapToClientMessage)
                handleSendMapToClientMsg((SendMapToClientMessage) msg);

            else if (msg instanceof EstimateLatencyMessage)
                _commHandler.sendMessage((EstimateLatencyMessage)msg);
                
            else if (msg instanceof ClientJoinedSessionMessage)
                handleClientJoinedSessionMessage((ClientJoinedSessionMessage) msg);

            else if (msg instanceof ClientLeftSessionMessage)
                handleClientLeftSessionMessage((ClientLeftSessionMessage) msg);
                
            else if (msg instanceof SessionMasterChangedMessage)
                handleSessionMasterChangedMessage((SessionMasterChangedMessage) msg);

        }
        catch (Exception e)
        {
            System.out.println("CollaborationClient::receiveMessage: received exception processing message.");
            e.printStackTrace();
        }
    }

    /**
    * This method is called when the connection to the collaboration service has been broken.
    * In most cases this means that the service suddenly quit, crashed, or closed the connection
    * without informing the clients.
    */
    public void disconnectClientFromService()
    {
        // Stop the collaboration on this client side
        boolean underCollaboration = isCmapUnderCollaboration();
        boolean haveReceivedCmap = _haveReceivedCmap;
        endCollaboration();

        // Create a new title and message for the map
        if (!underCollaboration)
        {
            showCmapWndAsUntitled(
                _collaborationMod._i18n.getString("unavailable"),
                _collaborationMod._i18n.getString("failedAttempt") +
                " " + _collaborationMod._i18n.getString("saveAsOption"),
                JOptionPane.WARNING_MESSAGE);
        }
        else if (!haveReceivedCmap)
        {
            showCmapWndAsUntitled(
                _collaborationMod._i18n.getString("unavailable"),
                _collaborationMod._i18n.getString("failedMapRetrieval") +
                " " + _collaborationMod._i18n.getString("saveAsOption"),
                JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            showCmapWndAsUntitled(
                _collaborationMod._i18n.getString("serviceErrorTitle"),
                _collaborationMod._i18n.getString("connectionLost") +
                " " + _collaborationMod._i18n.getString("saveAsOption"),
                JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
    *   Sends a message to the service.
    */
    public synchronized void sendMessageToServer(Message msg)
    {
        if (_commHandler != null)
        {
            _commHandler.sendMessage(msg);
        }
    }

    /**
    * Returns a reference to the collaboration module.
    */
    public CollaborationMod getCollaborationMod()
    {
        return _collaborationMod;
    }

    /**
    * Returns a reference to the client communication handler.
    */
    public ClientCommunicationHandler getClientCommunicationHandler()
    {
        return _commHandler;
    }

    /**
    * Returns the ObjectId of the Cmap this client is dealing with.
    */
    public ObjectId getCmapResId()
    {
        return _cmapResId;
    }

    /**
    * Sets the flag that indicates whether the map has been received.
    */
    private synchronized void setHaveReceivedMap(boolean haveReceivedMap)
    {
        _haveReceivedCmap = haveReceivedMap;
    }
    
    /**
    * Start the tape reader
    */
    private void startTapeReader()
    {
        TapeInfo genericTapeInfo = new TapeInfo("", _cmapComponent);
        Tape genericTape = TapeManager.getInstance().getTapeForReading(genericTapeInfo);
        
        // add reader and start thread
        _tapeReader = genericTape.addReader("");
        _tapeReaderThread = new Thread(new Runnable()
        {
            public void run()
            {
                sendActions();
            }
        });
        _tapeReaderThread.start();
    }
    
    /**
    * Stop tape reader
    */
    private void stopTapeReader()
    {
        // Stop thread
        if (_tapeReaderThread != null)
        {
            try {_tapeReaderThread.interrupt();} catch (SecurityException se) {}
        }
        
        // Destroy reader
        if (_tapeReader != null)
        {
            _tapeReader.destroy();
            _tapeReader = null;
        }
    }
    
    /**
    * Start the tape writer
    */
    private void startTapeWriter()
    {
        TapeInfo  canonicalTapeInfo = new TapeInfo("canonical", _cmapComponent);
        
        Tape canonicalTape = TapeManager.getInstance().getTapeForWriting(canonicalTapeInfo);
        
        // add writer and start thread
        _tapeWriter = canonicalTape.addWriter();
        _tapeWriterThread = new Thread(new Runnable()
        {
            public void run()
            {
                executeActions();
            }
        });
        _tapeWriterThread.start();
    }
    
    /**
    * Stop tape writer
    */
    private void stopTapeWriter()
    {
        // Stop thread
        if (_tapeWriterThread != null)
        {
            try {_tapeWriterThread.interrupt();} catch (SecurityException se) {}
        }
        
        // Destroy writer
        if (_tapeWriter != null)
        {
            _tapeWriter.destroy();
            _tapeWriter = null;
        }
    }
    
    /**
    *	This is called by the CollaborationMod on the REQUESTING client as a result of a
    * synchronous collaboration request.
    */
    protected String initRequestingClientCommunicationHandler(ObjectId collaborationServerId)
    {
        return initLockHolderClientCommunicationHandler(collaborationServerId, null);
    }

    /**
    * This is called by the CollaborationMod on the LOCK HOLDER client as a result of a
    * synchronous collaboration request.
    */
    protected String initLockHolderClientCommunicationHandler(ObjectId collaborationServerId, ObjectId requestId)
    {
        if (_commHandler == null)
        {
            _commHandler = new ClientCommunicationHandler(this);
            return _commHandler.init(collaborationServerId, requestId);
        }
        return "CollaborationProtocolVersionCompatible";
    }

    /**
    * Starts a synchronous collaboration session.
    */
    protected void startCollaboration(ObjectId sessionMasterId, ExtHashtable sessionClients)
    {
        String methodName = "CollaborationClient::startCollaboration";

        // Set the flag that indicates that the map is under collaboration.
        setIsCmapUnderCollaboration(true);

        // Post the start collaboration event
        try {
            CollaborationStartedEvt evt = new CollaborationStartedEvt(_collaborationMod, _cmapResId, sessionMasterId);
            _collaborationMod._core.postModuleEvt(evt);
        }
        catch (Exception xcp) {
            System.out.println(methodName + ": Exception while posting CollaborationStartedEvt.");
        }

        // Add the side panel and menu items
        addCollaborationComponentsToCmapWnd(sessionClients);

        ClientSessionInfo clientInfo = new ClientSessionInfo(_collaborationMod.getClientId(), _clientName);
        _collaborationSidePanel.addContact(clientInfo);

    }

    /**
    * Makes a synchronous collaboration request to the lock registry/collaboration service.
    */
    protected void makeCollaborationRequest(GetResourceLockRepEvt e)
    {
        String methodName = "CollaborationMod::makeRequestToService";
        ResourceInfo ri = e.getLockInfo().getResourceInfo();

        CollaborationRequestFromClientMessage request =
            new CollaborationRequestFromClientMessage(_cmapResId,
                ri.getResourceName(), e.getLockInfo().getClientId(), _collaborationMod.getClientId(), _clientName, 
                _collaborationMod.getClientRTPCName());

        // Bring up the progress dialog.
        createAndShowProgressDialog(
            _collaborationMod._i18n.getString("requestCollaboration"),
            _collaborationMod._i18n.getString("waitForAnswer"));

        // Send the message to the lockRegistry service
        sendMessageToServer(request);
    }

    /**
    * Makes a response to a synchronous collaboration request to the lock registry/collaboration 
    * service. This is called by the lock holder client.
    */
    protected void makeCollaborationResponse(ObjectId collaborationServiceId, ObjectId requestId,
        String lockHolderClientName, String collaborationResponse, boolean sessionStarted)
    {
        String methodName = "CollaborationClient::makeCollaborationResponse";
        // Create the message
        CollaborationResponseFromClientMessage response =
            new CollaborationResponseFromClientMessage(
                requestId, _cmapResId, _collaborationMod.getClientId(), collaborationResponse);

        // Treat the accepted response
        if ((collaborationResponse.equals("collaboration_accepted")) && 
            (!sessionStarted))
        {
            // This client is accepting the collaboration request. In order to act as the session master,
            // this client must get a collaboration lock from the registry. Transfer the current lock to
            // this collaboration lock.
            _clientName = lockHolderClientName;

            // The lock holder already has the map.
            setHaveReceivedMap(true);

            _receivedAppliedClientSequence = -1;
            _receivedConfirmedServiceSequence = -1;

            startCollaboration(_collaborationMod.getClientId(), new ExtHashtable());

            // Start the map tape reader
            startTapeReader();

            // Get and set the lock transfer token.
            LockToken token = _collaborationMod.transferLockToService(this, collaborationServiceId);
            response.setLockHolderClientName(_clientName);
            response.setLockHolderClientRTPCName(_collaborationMod.getClientRTPCName());
            response.setLockToken(token);
        }

        // Send the message.
        sendMessageToServer(response);
    }

    /**
    * Ends the collaboration session.  This does various things depending on if this client
    * is collaborating with the lock holder or with the lock requester.
    */
    protected void endCollaboration()
    {
        endCollaboration(true);
    }

    /**
    * Ends the collaboration session.  This does various things depending on if this client
    * is collaborating with the lock holder or with the lock requester.
    */
    protected synchronized void endCollaboration(boolean endLogging)
    {
        // Get rid of the progress dialog.
        if (_progressDialog != null)
        {
            _progressDialog.dispose();
            _progressDialog = null;
        }

        // If we are still connected to the service, disconnect and notify the client- this is
        // important if the user closes the map in the middle of a collaboration session.
        if ((_commHandler != null) && (!_commHandler.isCommHelperClosed()))
        {
            _commHandler.stopReceiveThread();

            // Notify clients only if this client is really collaborating.
            if (_isCmapUnderCollaboration)
            {
                MapClosedMessage mapClosedMsg = new MapClosedMessage(_cmapResId, _collaborationMod.getClientId());
                _commHandler.sendMessage(mapClosedMsg);
            }

            _commHandler.closeCommHelper();
            _commHandler = null;
        }

        // Remove the RTPC lock transfer if necessary.
        ConceptMap cmap = _cmapComponent.getGraphicalConceptMapRef().getConceptMapRef();
        GetResourceLockRepEvt lockRepEvt = (GetResourceLockRepEvt) cmap.removeTrans(CollaborationMod.GET_RESOURCE_LOCK_REP_EVT_KEY);
        if (lockRepEvt != null)
        {
            lockRepEvt._exception = new ResioXcp(ResioXcp.RESOURCE_ALREADY_LOCKED, "");
            cmap.getResourceInfoRef().removeTrans("CMVM_REQUESTED_LOCK_TOKEN");
            _collaborationMod.repostGetResourceLockRepEvt(lockRepEvt);
        }

        // If this client is really collaborating
        if (isCmapUnderCollaboration())
        {
            setIsCmapUnderCollaboration(false);

            // Reset objects to null.
            _mapSenderId = null;

            // This attribute is set so we can tell if we've received the map from the other client yet.
            // Setting this to false is just a security measure, for recursive call to endCollaboration().
            setHaveReceivedMap(false);

            _waitingQueue = null;
        }

        // Remove the client from the clients hashtable
        _collaborationMod.removeClient(_cmapResId);

    }

    /**
    * Rebuilds the incoming and outgoing connection lists of all nodes in the map
    * from the map's connections.
    */
    protected void makeMapConsistent(ConceptMap map)
    {
        // Remove all node connections
        Enumeration cpts = map.getConceptRefs();
        while (cpts.hasMoreElements())
        {
            Concept cpt = (Concept) cpts.nextElement();
            cpt.removeAllIncomingConnections();
            cpt.removeAllOutgoingConnections();
        }
        Enumeration lps = map.getLinkingPhraseRefs();
        while (lps.hasMoreElements())
        {
            LinkingPhrase lp = (LinkingPhrase) lps.nextElement();
            lp.removeAllIncomingConnections();
            lp.removeAllOutgoingConnections();
        }

        // For all connections
        Enumeration conns = map.getConnectionRefs();
        while (conns.hasMoreElements())
        {
            // Get the associated nodes
            Connection conn = (Connection) conns.nextElement();
            Node n = conn.getFirstNodeRef();
            try
            {
                n.addOutgoingConnectionRef(conn);
            }
            catch(Exception e){};
            n = conn.getSecondNodeRef();
            try
            {
                n.addIncomingConnectionRef(conn);
            }
            catch(Exception e){}
        }
    }

    /**
    * Sends a packet to the service.
    */
    protected synchronized void sendActionToServer(ObjectId cmapResId, ObjectId clientId, Packet packet)
    {
        if (_commHandler != null)
        {
            Action action = packet.getAction();
            
            _actionHelper.reportLocalAction(action);
            _commHandler.sendMessage(new ActionMessage(cmapResId, clientId, packet));
        }
    }

    /**
    * Sets the flag that indicates if the cmap is currently under collaboration.
    */
    protected synchronized void setIsCmapUnderCollaboration(boolean val)
    {
		stopTapeReader();
		stopTapeWriter();
		
		if (val)
		{
			startTapeWriter();
		}
        
        _isCmapUnderCollaboration = val;
    }

    /**
    * Set methods
    */
    protected void setCmapComponent(CMapComponent cmc)
    {
        if (cmc == null)
            throw new NullPointerException("cmc");

        _cmapComponent = cmc;
    }

    protected void setCmapResId(ObjectId cmapResId)
    {
        if (cmapResId == null)
            throw new NullPointerException("cmapResId");

        _cmapResId = cmapResId;
    }

    protected void setClientName(String userName)
    {
        _clientName = userName;
    }

    /**
    *	Get methods
    */
    protected synchronized boolean isCmapUnderCollaboration()
    {
        return _isCmapUnderCollaboration;
    }

    protected CMapComponent getCmapComponent()
    {
        return _cmapComponent;
    }

    protected String getClientName()
    {
        return _clientName;
    }

    protected CollaborationSidePanel getCollaborationSidePanel()
    {
        return _collaborationSidePanel;
    }

    // Private methods

    private void createAndShowProgressDialog(String title, String message)
    {
        _progressDialog = new CoreProgressDialog(title, message, "", 1, _cmapComponent.getContainingCoreWnd(), true);
        _progressDialog.addCancelActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    handleProgressDialogCancelled();
                }
            });
        _progressDialog.showDialog(1, true);
    }


    private void handleProgressDialogCancelled()
    {
        // Notify the service
        AbortCollaborationRequestMessage msg = new AbortCollaborationRequestMessage(_cmapResId, _collaborationMod.getClientId());
        sendMessageToServer(msg);

        // End the collaboration
        endCollaboration();
    }

    /**
    * Adds the collaboration side panel and enables the save chat menu item in the cmap wnd.
    */
    private void addCollaborationComponentsToCmapWnd(ExtHashtable sessionClients)
    {
        String methodName = "CollaborationClient::addCollaborationComponentsToCmapWnd";
        try
        {
            // Side Panel
            CMapWnd cmapWnd = (CMapWnd) _cmapComponent.getContainingCoreWnd();
            _collaborationSidePanel = new CollaborationSidePanel(cmapWnd, this, sessionClients);
            _sidePanelButtonNormalIcon = new ImageIcon(CollaborationMod.class.getResource(SIDE_PANEL_BUTTON_NORMAL_ICON_NAME));
            _sidePanelButtonNewMessageIcon = new ImageIcon(CollaborationMod.class.getResource(SIDE_PANEL_BUTTON_NEW_MESSAGE_ICON_NAME));
            String sidePanelName = _collaborationMod._i18n.getString("synCollab");
            cmapWnd.getSidePanel().addSidePanelButton(_sidePanelButtonNormalIcon, null, null, sidePanelName,
                SIDE_PANEL_BUTTON_TYPE, _collaborationSidePanel, _collaborationMod, SIDE_PANEL_BUTTON_POSITION);
            (cmapWnd.getSidePanel().getSidePanelButton(SIDE_PANEL_BUTTON_TYPE)).expandParentSidePanel();

            // ChatLog menu item
            cmapWnd.setMenuItemEnableVote(_collaborationMod, "File/SaveChat", true);
        }
        catch (Exception xcp)
        {
            System.out.println(methodName + ": Exception while creating CollaborationSidePanel.");
            xcp.printStackTrace();
        }
    }

    /**
    * Removes collaboration components from cmap wnd.
    */
    private void removeCollaborationComponentsFromCmapWnd()
    {
        // Side Panel
        CMapWnd cmapWnd = (CMapWnd) _cmapComponent.getContainingCoreWnd();
        if (_collaborationSidePanel != null)
        {
            try
            {
                cmapWnd.getSidePanel().removeSidePanelButton(SIDE_PANEL_BUTTON_TYPE);
            }
            catch (Exception e) {}

            _collaborationSidePanel = null;
        }

        // ChatLog menu item
        try
        {
            cmapWnd.setMenuItemEnableVote(_collaborationMod, "File/SaveChat", true);
        }
        catch (Exception xc)
        {
            System.out.println("CollaborationClient::endCollaboration: Exception while setting save chat menu item voting.");
        }
    }

    /**
    * Shows the cmap wnd as an untitled cmap wnd after the cmap can no longer be used with the client-service.
    * The map gets a new untitled, modified resource information object and the resource is unlocked.
    */
    protected void showCmapWndAsUntitled(String title, String message, int dialogType)
    {
        if (_cmapComponent != null)
        {
            // Remove the collaboration components
            removeCollaborationComponentsFromCmapWnd();

            // Get the cmap and its resource information
            ConceptMap cmap = _cmapComponent.getGraphicalConceptMapRef().getConceptMapRef();
            ResourceInfo oldInfo =  cmap.getResourceInfoRef();

            // Get core wnd containing cmap
            CoreWnd cwnd = _cmapComponent.getContainingCoreWnd();
			if (cwnd == null)
				return;

            // Show the dialog
            CoreOptionPane.showMessage(cwnd, title, message, dialogType);

            // Get rid of the MAP_MODIFIED token
            oldInfo.removeTrans("MAP_MODIFIED");

            // Create a new resourceInfo object
            ResourceInfo riNew = new ResourceInfo(_collaborationMod._i18n.getString("untitled"), oldInfo.getResourceDescription(), oldInfo.getResourceOwner(),
                oldInfo.getResourceCreator(), oldInfo.getResourceMIMETypeRef());
            riNew.cacheProjectId(oldInfo.getCachedProjectId());
            riNew.cacheServerId(oldInfo.getCachedServerId());

            Enumeration tokenKeys = oldInfo.getTransKeys();
            while (tokenKeys.hasMoreElements())
            {
                Object key = tokenKeys.nextElement();
                Object value = oldInfo.getTrans(key);
                riNew.putTrans(key, value);
            }
            riNew.putTrans("SAVED_ONCE", 0);
            riNew.putTrans("MAP_MODIFIED", 1);

            // Update the resource information containing project
            try {riNew.cacheResourceRef(cmap);} catch (Exception e) {}

            // Set the map to be dirty
            cmap.setResourceInfoRef(riNew);
            if (cwnd instanceof ResourceWnd)
            {
                ((ResourceWnd)cwnd).setResourceInfo(riNew);
            }

            cwnd.setTitle(riNew.getResourceName());

			// Unlock it so it can be resaved.
			try {

				UnlockResourceEvt evt = new UnlockResourceEvt(_collaborationMod,
					oldInfo.getCachedServerId(),
					oldInfo.getCachedProjectId(),
					_cmapResId,
					null);

				_core.postModuleEvt(evt);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
        }
    }

    private void handleCollaborationResponseMsg(CollaborationResponseFromServiceMessage response)
    {
        String methodName = "CollaborationMod::handleCollaborationResponseMsg";

        response.getCmapResId();
        ConceptMap cmap = _cmapComponent.getGraphicalConceptMapRef().getConceptMapRef();

        // Get the resource lock rep event in case it needs to be reposted.
        GetResourceLockRepEvt lockRepEvt = (GetResourceLockRepEvt) cmap.getTrans(CollaborationMod.GET_RESOURCE_LOCK_REP_EVT_KEY);

        if (_progressDialog == null)
        {
            // In this case, the cmapWnd was closed before the service's response was received.
            return;
        }

        // Remove the progress dialog, because we have now heard from the client and service.
        _progressDialog.dispose();
        _progressDialog = null;

        boolean removeCollaborationClient = true;
        boolean repostEvt = true;

        // Handle the case where the collaboration was accepted.
        if (response.getCollaborationResponse().equals("collaboration_accepted"))
        {
            handleCollaborationAcceptedResponse(response.getClientId(), response.getSessionClients(), lockRepEvt);
            removeCollaborationClient = false;
        }

        // Handle the case where the collaboration was denied.
        else if (response.getCollaborationResponse().equals("collaboration_denied"))
        {
            handleCollaborationDeniedResponse();
            repostEvt = false;
        }

        // Handle the case when a response to the collaboration request takes too long.
        else if (response.getCollaborationResponse().equals("timeout"))
        {
            boolean tryAgain = handleCollaborationTimeoutResponse(lockRepEvt);
            removeCollaborationClient = !tryAgain;
            repostEvt  = !tryAgain;
        }

        // Handle the case when the lock holding client is not compatible with the service.
        else if (response.getCollaborationResponse().equals("lock_holder_client_incompatible"))
        {
            handleLockHolderClientIncompatibleResponse();
            repostEvt  = false;
        }

        // Repost the evt and remove it from the map.
        if (repostEvt)
        {
            _collaborationMod.repostGetResourceLockRepEvt(lockRepEvt);
            cmap.removeTrans(CollaborationMod.GET_RESOURCE_LOCK_REP_EVT_KEY);
        }

        // Remove the client
        if (removeCollaborationClient)
        {
            // Synchronous collaboration ended.
            endCollaboration(false);
            _collaborationMod.removeClient(_cmapResId);
        }
    }

    /**
    *   Called when the collaboration request was accepted by the lock holder.
    */
    private void handleCollaborationAcceptedResponse(ObjectId sessionMasterId, ExtHashtable sessionClients,
        GetResourceLockRepEvt lockRepEvt)
    {
        String methodName = "CollaborationMod::handleCollaborationAcceptedResponse";

        // Remove the exception in the lockRep
        lockRepEvt._exception = null;

        // Show a progress dialog which notifies user that map is on the way.
        createAndShowProgressDialog(
            _collaborationMod._i18n.getString("startCollaboration"),
            _collaborationMod._i18n.getString("acceptAndRetrieve"));

        startCollaboration(sessionMasterId, sessionClients);
    }

    /**
    * Called when the collaboration request was denied by the lock holder.
    */
    private void handleCollaborationDeniedResponse()
    {
        String methodName = "CollaborationMod::handleCollaborationDeniedResponse";

        // End this collaboration and discard it.
        endCollaboration(false);

        // Display the file again as an untitled map.
        showCmapWndAsUntitled(_collaborationMod._i18n.getString("requestDenied"),
        _collaborationMod._i18n.getString("collaborationDenied") +
        " " + _collaborationMod._i18n.getString("saveAsOption"),
        JOptionPane.WARNING_MESSAGE);
    }

    /**
    * Called when the lock holder client did not respond in time.
    * @return whether or not the user wants to try again.
    */
    private boolean handleCollaborationTimeoutResponse(GetResourceLockRepEvt lockRepEvt)
    {
        return handleFailedCollaborationAttempt(lockRepEvt,
            _collaborationMod._i18n.getString("requestTimeout"));
    }

    /**
    * Called when the collaboration attempt has failed.  The reason for the failure
    * is determined by the errorMessage parameter.
    * @return whether or not the user wants to try again.
    */
    private boolean handleFailedCollaborationAttempt(GetResourceLockRepEvt lockRepEvt, String errorMessage)
    {
        String methodName = "CollaborationClient::handleFailedCollaborationTimeoutAttempt";

        // Display a dialog asking whether the user would like to submit another request.
        final int yesIndex = 0, noIndex = 1;
        String[] options = new String[2];
        options[yesIndex] = _collaborationMod._i18n.getString("yes");
        options[noIndex] = _collaborationMod._i18n.getString("no");

        // Get core wnd containing cmap
        CoreWnd cwnd = _cmapComponent.getContainingCoreWnd();

        // Show the dialog
        int response =  CoreOptionPane.showMessage(cwnd, _collaborationMod._i18n.getString("unavailable"),
            errorMessage + _collaborationMod._i18n.getString("tryAgain"),
            options, options[yesIndex], JOptionPane.WARNING_MESSAGE);

        // In the case where the user hit yes
        if (response == yesIndex)
        {
            // Post the same event again.
            GetResourceLockEvt evt = (GetResourceLockEvt) lockRepEvt.getOriginatingEvt();

            // This marks the event as a seen as a collaboration-caused transfer
            evt.putTrans(CollaborationMod.COLLABORATION_GET_RESOURCE_LOCK_EVT_KEY, "true");

            // This is what was previously posted when the user originally wanted to lock the map.
            try
            {
                _core.postModuleEvt(evt);
            }
            catch (Exception xcp) {
                System.out.println(methodName + ": Exception while intercepting " +
                "CreateResourceAndGetLockRepEvt and placing CollaborationRunningKey.");
            }

            return true;
        }

        // If the user answer no, do not try again
        else
            return false;
    }

    /**
    * Called when the lock holder client is not compatible with the current synchronous collaboration service.
    */
    private void handleLockHolderClientIncompatibleResponse()
    {
        String methodName = "CollaborationMod::handleLockHolderClientIncompatibleResponse";

        // End this collaboration and discard it.
        endCollaboration(false);

        // Display the file again as an untitled map.
        showCmapWndAsUntitled(_collaborationMod._i18n.getString("unavailable"),
            _collaborationMod._i18n.getString("lockHolderIncompatible") +
        " " + _collaborationMod._i18n.getString("saveAsOption"),
            JOptionPane.WARNING_MESSAGE);
    }

    private void handleGetMapFromClientMsg(GetMapFromClientMessage msg)
    {
        // If this client has received the cmap, then it will respond by sending back its map
        if (_haveReceivedCmap)
        {
            // Deposit the packet into the Actions to perform vector
            synchronized (_actionsToPerform)
            {
                _actionsToPerform.add(msg);
                _actionsToPerform.notify();
            }
        }
    }

    private void sendMapToClient(GetMapFromClientMessage msg)
    {
        String methodName = "CollaborationClient::sendMapToClient";
        System.out.println(methodName + " entered");

        try
        {
            // Extract necessary data

            ConceptMap cmap = _cmapComponent.getGraphicalConceptMapRef().getConceptMapRef();
            Enumeration transients = cmap.getTransientEntityRefs();
            Vector transientEntities = new Vector();
            while (transients.hasMoreElements())
                transientEntities.addElement(transients.nextElement());

            if ((_tapeReader != null) && (_tapeWriter != null))
            {
            synchronized (_tapeReader)
            {
                synchronized (_tapeWriter)
                {
                    if (_tapeReader.getTape() != null)
                    {
                        SendMapToClientMessage sndmsg = new SendMapToClientMessage(
                            msg.getCmapResId(),
                            _collaborationMod.getClientId(),
                            msg.getClientId(),
                            cmap,
                            transientEntities,
                            _tapeWriter.getTape().getSequenceNumber(),
                            _tapeReader.getTape().getSequenceNumber());
                            
                        // Add on bandwidth estimate if requested.
                        sndmsg.setEstimateBandwidth(System.currentTimeMillis());
                        
						// Add client action helper
						sndmsg.put(CLIENT_ACTION_HELPER, toByteArray(_actionHelper));

                        // Add part info if any
                        ExtHashtable htParts = new ExtHashtable();

                        Vector writers = _collaborationMod.getPartWriters();
                        Hashtable htExtraInfo = new Hashtable();

                        for (int i = 0; i < writers.size(); i++)
                        {
                            PartWriter pw = (PartWriter) writers.elementAt(i);
                            Vector parts = pw.getData(cmap, htExtraInfo);
                            if (parts != null)
                            {
                                for (int j = 0; j < parts.size(); j++)
                                {
                                    PartWriterData pwd = (PartWriterData) parts.elementAt(j);
                                    String partName = pwd.getPartName();
                                    Object data = pwd.getGeneratedData();
                                    if (data instanceof BaseStorableObject)
                                    {
                                        System.out.println("CollaborationClient:: Sending PART=" + partName);
                                        htParts.put(partName, data);
                                    }
                                }
                            }
                        }

                        sndmsg.put(PARTS, htParts);

                        // Send the message
                        _commHandler.sendMessage(sndmsg);
                    }
                }
            }
            }
        }
        catch (Exception e)
        {
            System.out.println(methodName + ": exception handling message");
            e.printStackTrace();
        }

        System.out.println(methodName + " leaving");
    }

    private void handleClientJoinedSessionMessage(ClientJoinedSessionMessage msg)
    {
        String methodName = "CollaborationClient::handleClientJoinedSessionMessage";

        if (isCmapUnderCollaboration())
        {
            _collaborationSidePanel.addContact(msg.getSessionClientInfo());
            invokeSwitchSidePanelIcon();
        }
    }

    private void handleClientLeftSessionMessage(ClientLeftSessionMessage msg)
    {
        String methodName = "CollaborationClient::handleClientLeftSessionMessage";

        if (isCmapUnderCollaboration())
        {
            ObjectId leavingUser = msg.getClientId();

            // Remove the left user from the side panel
            if (_collaborationSidePanel != null)
            {
                _collaborationSidePanel.removeContact(leavingUser);
                invokeSwitchSidePanelIcon();
            }
            
            // When map sender left session, stop verifying client sequences
            if ((_verifyClientSequence) && (msg.getClientId().equals(_mapSenderId)))
            {
				System.out.println("CollaborationClient::isValidClientSequence: setting _verifyClientSequence=false");
				_verifyClientSequence = false; 
            }
        }
    }

    private void handleSessionMasterChangedMessage(SessionMasterChangedMessage msg)
    {
        String methodName = "CollaborationClient::handleSessionMasterChangedMessage";

        CollaborationSessionMasterChangedEvt evt = new CollaborationSessionMasterChangedEvt(_collaborationMod, msg.getClientId(), msg.getCmapResId());
        try
        {
            _collaborationMod._core.postModuleEvt(evt);
        }
        catch (RuntimeException e) { e.printStackTrace(); }
        catch (Exception e) { e.printStackTrace();}
    }

    private void handleChatMessage(ChatMessage msg)
    {
        if (_collaborationSidePanel != null)
        {
            _collaborationSidePanel.receiveMessage(msg.getClientId(), msg.getMessageBody());
            invokeSwitchSidePanelIcon();
        }
    }
    
    private void handleSendMapToClientMsg(SendMapToClientMessage msg)
    {
        String methodName = "CollaborationClient::handleSendMapToClient";
        System.out.println(methodName + " entered");

        try
        {
            // Ignore this message is request was cancelled by user
            if (_progressDialog == null)
                return;

            // Get rid of the progress dialog.
            _progressDialog.dispose();
            _progressDialog = null;

            // Apparently, we've already received the map from somewhere
            if (_haveReceivedCmap)
            {
                return;
            }

            // Normalize map (since the map comes unserialized, some data is not complete)
            msg.getCmap().makeConsistent();
            
            if (msg.get(PARTS) != null)
            {
                // Add part info
                System.out.println("CollaborationClient:: Restoring PARTS");
                ExtHashtable htParts = (ExtHashtable) msg.get(PARTS);    
                Hashtable htRR = new Hashtable();
                
                Enumeration partNames = htParts.keys();
                while (partNames.hasMoreElements())
                {
                    String partName = (String) partNames.nextElement();
                    Object data = htParts.get(partName);
                    System.out.println("CollaborationClient:: PART="+partName);
                    htRR.put(partName, new CollaborationResourceReader(data));
                }
                
                
                // Call part readers
                Vector readers = _collaborationMod.getPartReaders();
                for (int i = 0; i < readers.size(); i++)
                {
                    PartReader pr = (PartReader) readers.elementAt(i);
                    pr.readData(msg.getCmap(), htRR);
                }
            }
            else
            {
                // Add transient entities
                Enumeration transients = msg.getTransientEntities().elements();
                while (transients.hasMoreElements())
                {
                    Object o = transients.nextElement();
                    msg.getCmap().addTransientEntityRef((Entity)o);
                }
            }

            // Replace the map
            if (_cmapComponent != null)
            {
                // Post the map substitution event.
                CMapReplaceVisibleMapEvt replaceVisibleMapEvt = new CMapReplaceVisibleMapEvt();
                replaceVisibleMapEvt._cmap = msg.getCmap();
                replaceVisibleMapEvt._cmapComp = _cmapComponent;
                _core.postModuleEvt(replaceVisibleMapEvt);

                // Get the client sequence
                SendMapToClientMessage sendmsg = msg;
                _receivedAppliedClientSequence =
                    sendmsg.getLastAppliedClientSequence();
                _receivedConfirmedServiceSequence =
                    sendmsg.getLastConfirmedServiceSequence();

                // Get the id of the client where the map originated as well
                _mapSenderId = sendmsg.getClientId();

				// Get action helper
				ActionHelper helper = (ActionHelper) fromByteArray((String)msg.get(CLIENT_ACTION_HELPER));

                // Set boolean finally!
                setHaveReceivedMap(true);

                // Dequeue any messages in the wait queue
                dequeueWaitingMessages(helper);
                
                // Start the map tape reader
                startTapeReader();
            }
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
            // Display an error message
            showCmapWndAsUntitled(
                _collaborationMod._i18n.getString("serviceErrorTitle"),
                _collaborationMod._i18n.getString("accessError") + " " +
                _collaborationMod._i18n.getString("saveAsOption"),
                JOptionPane.WARNING_MESSAGE);
        }

        System.out.println(methodName + " leaving");
    }
    

    private void handleActionMsg(ActionMessage msg)
    {
        // The case where the client has received the map by now
        if (_haveReceivedCmap)
        {
            if (isValidServiceSequence(msg))
            {
                try
                {
                    performAction(msg);
                }
                catch (NullPointerException nullXcp)
                {
                    nullXcp.printStackTrace();
                }
            }
        }
        // In this case, the action cannot be performed immediately because the map
        // has not been received yet.  Add it to the waiting queue.
        else
        {
            _waitingQueue.addElement(msg);
        }
    }

    private void dequeueWaitingMessages(ActionHelper mapSenderActionHelper)
    {
        if (_waitingQueue != null)
        {
            while (!_waitingQueue.isEmpty())
            {
                ActionMessage msg = (ActionMessage) _waitingQueue.remove(0);

                if (isValidServiceSequence(msg) && 
                    isValidClientSequence(msg, mapSenderActionHelper))
                {
                    performAction(msg);
                }
            }
        }

        // In order to allow it to be garbage-collected
        _waitingQueue = null;
    }

    /**
    * Checks whether an action should be performed or not, checking by its
    * service sequence number.
    */
    private boolean isValidServiceSequence(ActionMessage msg)
    {
        long packetNum = msg.getPacket().getServiceSequenceNumber();

        // If the packet being processed has a sequence number lesser or equal to the received
        // service sequence, then the action will not be performed, because it has already been
        // applied to the canonical map.
        return (packetNum > _receivedConfirmedServiceSequence);
    }
    
    /** 
    * Checks whether an action should be performed or not, checking by its
    * client sequence number.
    */
    private boolean isValidClientSequence(ActionMessage msg, ActionHelper mapSenderClient)
    {
		if ((_verifyClientSequence) &&
			(msg.getClientId().equals(_mapSenderId)))
		{
			long packetNum = msg.getPacket().getClientSequenceNumber();
			
			if (packetNum >= _receivedAppliedClientSequence)
			{
				System.out.println("CollaborationClient::isValidClientSequence: setting _verifyClientSequence=false");
				_verifyClientSequence = false; 
			}
			
			if (packetNum > _receivedAppliedClientSequence)
			{
				return true; // all actions after map get are valid
			}
			
			return mapSenderClient.canApplyAction(msg.getClientId(), msg.getPacket().getAction());
		}
			
		return true;
    }    

    private void performAction(ActionMessage msg)
    {
        // Deposit the packet into the Actions to perform vector
        synchronized (_actionsToPerform)
        {
            // Consolidate or not
            boolean replace = false;
            
            if (_actionsToPerform.size() > 0)
            {
                ActionMessage lastMessage = (ActionMessage) _actionsToPerform.elementAt(_actionsToPerform.size() - 1);
                
                Action action = msg.getPacket().getAction();
                Action lastAction = lastMessage.getPacket().getAction();
                
                if ((action instanceof EntityModifiedAction) &&
                    (lastAction instanceof EntityModifiedAction) &&
                    ((action.getActionId().equalsIgnoreCase("104") &&
                    lastAction.getActionId().equalsIgnoreCase("104")) ||
                    (action.getActionId().equalsIgnoreCase("103") &&
                    lastAction.getActionId().equalsIgnoreCase("103"))))
                {
                    EntityModifiedAction modAction = (EntityModifiedAction) action;
                    EntityModifiedAction lastModAction = (EntityModifiedAction) lastAction;
                    
                    // Replace if same event id
                    if ((modAction.getEventId() != null) && (lastModAction.getEventId() != null) &&
                        (modAction.getEventId().equals(lastModAction.getEventId())))
                    {
                        replace = true;
                    }

                }
            }

            if (replace)
            {
                _actionsToPerform.setElementAt(msg, _actionsToPerform.size() - 1);
            }
            else
            {
                _actionsToPerform.addElement(msg);
            }
                    
            _actionsToPerform.notify();
        }
    }

    /**
    * Execute the actions within the actionsToPerform.
    */
    private void executeActions()
    {
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                Message msg = null;
                synchronized (_actionsToPerform)
                {
                    if (_actionsToPerform.size() > 0)
                    {
                        msg = (Message)_actionsToPerform.remove(0);
                    }
                    else
                    {
                        _actionsToPerform.wait();
                    }
                }

                if (msg != null)
                {
                    if (msg instanceof ActionMessage)
                    {
                        executeAction((ActionMessage)msg);
                    }
                    else if (msg instanceof GetMapFromClientMessage)
                    {
                        sendMapToClient((GetMapFromClientMessage)msg);
                    }
                }
            }
        }
        catch (InterruptedException xcp)
        {
            System.out.println("CollaborationClient::executeActions THREAD INTERRUTED (bye) (this is normal)");
        }
    }
    
    private void executeAction(ActionMessage msg)
    {
        if ((msg != null)
            && (msg.getPacket() != null))
        {
            // Make the map consistent.
            makeMapConsistent(_cmapComponent.getGraphicalConceptMapRef().getConceptMapRef());

            // Try acting on the original canonical map (note that it might be null)
            Action action = msg.getPacket().getAction();
            if (action != null)
            {
                if ((action instanceof EntityDrawingAction) &&
                    (action.getActionId().intern() == "605"))
                {
                    try
                    {
                        DrawingUpdateEvent evt = new DrawingUpdateEvent(_collaborationMod,
                            ((EntityDrawingAction)action).getImage(), _cmapComponent);
                        _core.postModuleEvt(evt);
                    }
                    catch (Exception xcp)
                    {
                        System.out.println("CollaborationClient :: Exception while posting CMapDrawingEvt");
                        xcp.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        boolean postEvent = _actionHelper.canApplyAction(msg.getClientId(), action);
                        boolean allowUndo = msg.getClientId().equals(_collaborationMod.getClientId());
			            
                        if (_tapeWriter != null)
                        {
                            Tape.setSequenceNumber(action, msg.getPacket().getServiceSequenceNumber());
                            if (!_tapeWriter.write(action, postEvent, allowUndo))
                                System.out.println("CollaborationClient::executeAction ActionId="+action.getActionId()+
                                " SeqNum="+Tape.getSequenceNumber(action)+" NOT ACCEPTED");
                        }
                    }
                    catch (Exception xcp)
                    {
                        System.out.println("CollaborationClient::executeAction: Exception while writing action to tape");
                        xcp.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
    * Reads actions from the tape and sends them to the service.
    */
    private void sendActions()
    {
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                // Get action from tape
                if (_tapeReader != null)
                {
                    Action action = _tapeReader.read(0);
                    if (action != null)
                    {
                        action.setClientUserName(_clientName);
                        ConceptMap cmap = _cmapComponent.getGraphicalConceptMapRef().getConceptMapRef();
                        Packet packet = new Packet(action, Tape.getSequenceNumber(action));
                        makeMapConsistent(cmap);
                        sendActionToServer(cmap.getResourceInfoRef().getResourceId(),
                            _collaborationMod.getClientId(),
                            packet);
                    }
                }
            }
        }
        catch (InterruptedException xcp)
        {
            System.out.println("CollaborationClient::sendActions THREAD INTERRUTED (bye) (this is normal)");
        }
    }

    /**
    * Starts a thread which alternates the icon of the side panel button between
    * the new message icon and the normal icon.
    */
    private void invokeSwitchSidePanelIcon()
    {
        // Try constructing a new icon switch thread
        CMapWnd cmapWnd = (CMapWnd) _cmapComponent.getContainingCoreWnd();
        CMapSidePanel sidePanel = cmapWnd.getSidePanel();
        CMapSidePanelButton sideButton = sidePanel.getSidePanelButton(SIDE_PANEL_BUTTON_TYPE);

        // If side panel is not opened
        if( (!_isSwitchSidePanelIconThreadRunning) &&
            (sideButton != null) &&
            !sideButton.isSideButtonDisplayed())
        {
            new SwitchSidePanelIconThread();
        }
    }

    private String toByteArray(Serializable serializable) throws IOException
    {
        byte[] bytes = new SerByteArray(serializable).getSerializedObjectData();
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64Encoder encoder = new Base64Encoder(bis, bos);
        encoder.process();
        return new String(bos.toByteArray(), "US-ASCII");
    }

    private Object fromByteArray(String base64Str) throws SerByteArrayDeserializationXcp, IOException,
        Base64FormatException
    {
        if (base64Str != null)
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(base64Str.getBytes("US-ASCII"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Base64Decoder decoder = new Base64Decoder(bis, bos);
            decoder.process();
            ObjectInputStream ois = new CompatibleObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            ois.setObjectInputFilter(ResourceHelper.CMAP_CLASS_FILTER);
            try
            {
                return ois.readObject();
            }
            catch (ClassNotFoundException xcp)
            {
                throw new SerByteArrayDeserializationXcp(xcp.toString(), xcp);
            }
        }
        return null;
    }

    // This thread deals with switching the icons of the collaboration side panel button.
    private class SwitchSidePanelIconThread extends Thread
    {
        public SwitchSidePanelIconThread()
        {
            _isSwitchSidePanelIconThreadRunning = true;

            // Start the thread
            start();
        }

        // Override,
        public void run()
        {
            // Get the chat side panel
            CMapWnd cmapWnd = (CMapWnd) _cmapComponent.getContainingCoreWnd();
            CMapSidePanel sidePanel = cmapWnd.getSidePanel();
            CMapSidePanelButton sideButton = sidePanel.getSidePanelButton(SIDE_PANEL_BUTTON_TYPE);

            // If side panel is not opened
            while (sideButton != null && !sideButton.isSideButtonDisplayed())
            {
                try
                {
                    sideButton.setSideButtonNormalIcon(_sidePanelButtonNewMessageIcon);
                    sleep(1000);
                    sideButton.setSideButtonNormalIcon(_sidePanelButtonNormalIcon);
                    sleep(1000);
                }
                catch (Exception xcp)
                {
                    System.out.println("CollaborationClient::SwitchSidePanelIconThread::run: Exception inside the SwitchIconThread");
                }
            }

            // Set icon back to normal
            sideButton.setSideButtonNormalIcon(_sidePanelButtonNormalIcon);

            _isSwitchSidePanelIconThreadRunning = false;
        }
    }

    /**
    *   This class creates a new thread which, when started handles the CollaborationRequestFromServiceMessage received
    * by the this CollaborationClient. The operations performed by the handling of the CollaborationRequestFromServiceMessage
    * include bring up: a modal dialog which asks the user if they want to accept a collaboration request; see the map; and
    * save their work.  If there are many users modifying a map at the same time, and some wish to start a collaboration
    * session, then this handling must be multithreaded in order to support multiple modal dialog: in the case where
    * nested modal dialog open and close.
    */
    private class CollaborationRequestHandlerThread extends Thread
    {

        /**
        *   Constructor method.
        * @param msg the message which bears the collaboration request.
        */
        public CollaborationRequestHandlerThread(CollaborationRequestFromServiceMessage msg)
        {
            if (msg == null)
                throw new NullPointerException("msg");

            _requestMessage = msg;

            // Start this handler thread.
            this.start();
        }

        // Override Thread.run.
        public void run()
        {
            // Handle the collaboration request message.
            _collaborationMod.handleCollaborationRequestFromService(
                null, null, _requestMessage, true);
        }

        private CollaborationRequestFromServiceMessage _requestMessage;

    }

    // PRIVATE data members.

    // Indicates whether the map is under collaboration or not.
    private boolean _isCmapUnderCollaboration = false;

    // The core and collaboration mod object
    private Core _core;
    private CollaborationMod _collaborationMod;

    // The id of the cmap resource and the name of this client
    private ObjectId _cmapResId;
    private String _clientName;

    // The component which displays the cmap
    private CMapComponent _cmapComponent;

    // The handles the communication to/from the server.
    private ClientCommunicationHandler _commHandler;

    // ProgressDialog while collaboration request is made.
    private CoreProgressDialog _progressDialog;

    // The id of the client that sent the map to this client.
    private ObjectId _mapSenderId;

    // Indicates whether the map being collaborated upon has been received yet or not.
    private volatile boolean _haveReceivedCmap = false;

    // The messages to perform are deposited into this vector after they have been received through the network.
    private Vector _actionsToPerform = new Vector();

    // This vector stores the data packets that might have arrived just after a collaboration session has started
    // but before the client has received its map.
    private Vector _waitingQueue;

    // The confirmed service sequence received with the map from the sending client. Received
    // actions are ignored unless they have a service sequence that is higher than this.
    private long _receivedConfirmedServiceSequence;

   // The applied client sequence received with the map from the sending client.
   private long _receivedAppliedClientSequence;

   // Sequence number generator.
   private long _sequenceNumberGenerator = 0;

   // This is used to block certain actions after a merging of maps.
   private boolean _verifyClientSequence = true;

    // The collaboration side panel. This side panel opens when the collaboration starts
    // and is removed when the collaboration session is stopped.
    private CollaborationSidePanel _collaborationSidePanel;

    // The icons which are displayed in the side panel buttons.
    private ImageIcon _sidePanelButtonNormalIcon, _sidePanelButtonNewMessageIcon;

    // The tape reader and writer
    // Reader reads local actions from the tape to send them to the service
    // Writer writes the actions received from the service to the canonical tape
    private TapeReader _tapeReader;
    private Thread _tapeReaderThread;
    private TapeWriter _tapeWriter;
    private Thread _tapeWriterThread;

	// Keeps track of actions
	private ActionHelper _actionHelper = null;

    // This flag indicates whether or not the side panel collaboration button is already
    // busy switching icons.
    private boolean _isSwitchSidePanelIconThreadRunning;

    protected final static String SIDE_PANEL_BUTTON_TYPE = "synchronous_collaboration";
    private final static int SIDE_PANEL_BUTTON_POSITION = 300;
    private final static String SIDE_PANEL_BUTTON_NORMAL_ICON_NAME = "images/chat2.gif";
    private final static String SIDE_PANEL_BUTTON_NEW_MESSAGE_ICON_NAME = "images/chat1.gif";
    private final static String CLIENT_ACTION_HELPER = "clientActionHelper";
    private final static String PARTS = "parts";
}
