/*
 * Runs one collaboration session for a single concept map: client handlers join and leave under
 * the `_clientHandlers` lock, and incoming messages and byte arrays are queued by `enqueue` and
 * forwarded by the session's own thread. `run` pulls each queued object through `dequeue` and
 * `handleDequeuedObject`, which fans it out to the connected handlers, skipping the originator
 * except for action messages. A session master supplies the current map to clients that join;
 * clients who join before the master connects are parked in `_waitingClients`. When the master
 * leaves, the remaining client with the highest reported bandwidth takes over, and when the last
 * client leaves the session closes itself through the service.
 */
package nlk.synCollab.service;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.synCollab.common.ClientSessionInfo;
import nlk.synCollab.common.ExtSerByteArray;
import nlk.synCollab.messages.ActionMessage;
import nlk.synCollab.messages.ClientJoinedSessionMessage;
import nlk.synCollab.messages.ClientLeftSessionMessage;
import nlk.synCollab.messages.GetMapFromClientMessage;
import nlk.synCollab.messages.Message;
import nlk.synCollab.messages.SessionMasterChangedMessage;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.EntityModifiedAction;

public class CollaborativeSession extends Thread {

	 private CollaborationService _service = null;
  
    /**
     * Rejects a null map id or master id before any state is set. The thread is started as the
     * last step, after every field holds its value, so `run` never sees a half-built session.
     */
    public CollaborativeSession (CollaborationService service, ObjectId cmapId, ObjectId sessionMasterId) {
        if (cmapId == null) {
            throw new NullPointerException ("cmapId");
        }
        if (sessionMasterId == null) {
            throw new NullPointerException ("sessionMasterId");
        }
        _cmapId = cmapId;
	    _sessionMasterId = sessionMasterId;
		_sessionStartTime = System.currentTimeMillis();
		_cumulativeMessageCount = 0;	
		_cumulativeMessageByteCount = 0;
		_intervalStartTime = _sessionStartTime;
		_intervalMessageCount = 0;
		_intervalMessageByteCount = 0;
		_service = service;
        start();   
    }
	
    /**
     * Loops until the thread is interrupted, which `stopSession` does. `dequeue` can return null
     * after a wakeup or an interrupt, and `handleDequeuedObject` ignores null.
     */
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Object obj = dequeue();
			handleDequeuedObject (obj);
        }
    }

    /**
     * Appends to the queue and wakes the session thread. A new action message may instead
     * overwrite the last queued one when both carry `EntityModifiedAction`s with the same action
     * id (both "104" or both "103") and equal, non-null event ids. So a burst of such updates for
     * one event leaves only the latest waiting in the queue.
     */
    public void enqueue(Object object)
    {
        synchronized(_msgQueue) {
            boolean replace = false;
            if (_msgQueue.size() > 0 && object instanceof ActionMessage) {
                Object lastObj = _msgQueue.elementAt(_msgQueue.size() -1);
                if( lastObj instanceof ActionMessage) {
                    ActionMessage msg = (ActionMessage) object;
                    Action action = msg.getPacket().getAction();
                    ActionMessage lastMessage = (ActionMessage)lastObj;
                    Action lastAction = lastMessage.getPacket().getAction();
                    
                    if(action instanceof EntityModifiedAction && lastAction instanceof EntityModifiedAction) {
                        if((action.getActionId().equalsIgnoreCase("104") && lastAction.getActionId().equalsIgnoreCase("104")) 
                           || (action.getActionId().equalsIgnoreCase("103") && lastAction.getActionId().equalsIgnoreCase("103"))) {
                            EntityModifiedAction modAction = (EntityModifiedAction) action;
                            EntityModifiedAction lastModAction = (EntityModifiedAction) lastAction;
                            if(modAction.getEventId() != null && lastModAction.getEventId() != null) {
                                if(modAction.getEventId().equals(lastModAction.getEventId())) {
                                    replace = true;
                                }
                            }
                        }
                    }
                }
            }
            // The sequence number is taken while holding the queue lock, so numbers rise in queue
            // order. A message that replaces the tail still gets a fresh, higher number.
            if (object instanceof ActionMessage) {
                ActionMessage actionMsg = (ActionMessage)object;
                actionMsg.getPacket().setServiceSequenceNumber (getNextSeqNumber());
            }

            if (replace) {
                _msgQueue.setElementAt(object, _msgQueue.size() -1);
                
            } else {
                _msgQueue.addElement(object);
            }
            
            _msgQueue.notify();
        }
    }
    
    /**
     * Registers the handler and decides who sends the joining client the map. When the master
     * connects, it is asked to serve every client in `_waitingClients`. Any other client is served
     * by the connected client with the highest bandwidth other than itself, or by the master if
     * none is found. If the master is not yet connected, the client is parked. All other clients
     * are then told about the join.
     */
    public void addConnection(CollaborationClientHandler connectingClient) 
    {
        String methodName = "CollaborationSession::addConnection";
        synchronized(_clientHandlers) {
        	ObjectId connectingClientId = connectingClient.getClientId();
			_clientHandlers.put(connectingClientId, connectingClient);
			_service.incrementActiveClients();
			_clientHandlerCount = _clientHandlers.size();
			connectingClient.setCollaborativeSession(this);
			if (connectingClientId.equals (_sessionMasterId)) {
				_sessionMasterConnected = true;
				Enumeration waitingClients = _waitingClients.elements();
				while (waitingClients.hasMoreElements()) {
					ObjectId next = (ObjectId)waitingClients.nextElement();
					CollaborationClientHandler clientHandler = (CollaborationClientHandler)_clientHandlers.get(next);
					sendMessageToClient (new GetMapFromClientMessage (_cmapId, clientHandler.getClientId()), _sessionMasterId);
				}
			}
			else {
				if (_sessionMasterConnected) {
					ObjectId highClient = getClientWithHighestBw (connectingClientId);
					if (highClient == null) {
						highClient = _sessionMasterId;
					}
					sendMessageToClient (new GetMapFromClientMessage(_cmapId, connectingClientId), highClient);
				}
				else {
					_waitingClients.addElement(connectingClientId);
				}
			}
        	ClientSessionInfo clientInfo = new ClientSessionInfo(connectingClient.getClientId() , connectingClient.getClientName());
			ClientJoinedSessionMessage msg = new ClientJoinedSessionMessage(_cmapId, clientInfo);
			sendMessageToAllClientsExceptSender (msg, connectingClientId);
        }
    }
    
    /**
     * Unregisters the client, stops its handler and drops it from the waiting list. If the master
     * left and others remain, the remaining client with the highest bandwidth becomes master.
     * Every remaining client gets a left notice, followed by a master-changed notice when that
     * happened. An empty session is stopped while the lock is still held.
     */
    public void removeConnection(ObjectId clientId)
    {
        synchronized(_clientHandlers) {
            String methodName = "CollaborationSession::removeConnection";
			CollaborationClientHandler leavingHandler = (CollaborationClientHandler)_clientHandlers.get(clientId);
			_clientHandlers.remove(clientId);
			_waitingClients.removeElement(clientId);
			_clientHandlerCount = _clientHandlers.size();
			_service.decrementActiveClients();
			leavingHandler.stopThread();
			boolean sessionMasterChanged = false;
			
			if (clientId.equals(_sessionMasterId)) {
				if (!_clientHandlers.isEmpty()) {
					// Passing null excludes no one, because an id never equals null.
					_sessionMasterId = getClientWithHighestBw(null);
					sessionMasterChanged = true;
				}
			}	
			Enumeration elems =	_clientHandlers.elements();
			while (elems.hasMoreElements()) {
				CollaborationClientHandler current = (CollaborationClientHandler)elems.nextElement();
				ClientLeftSessionMessage leftMsg = new ClientLeftSessionMessage (_cmapId, clientId, leavingHandler.getClientName());
				sendMessageToClient(leftMsg, current.getClientId());
				if (sessionMasterChanged) {
					SessionMasterChangedMessage changedMsg = new SessionMasterChangedMessage(_cmapId, _sessionMasterId);
					sendMessageToClient(changedMsg, current.getClientId());
				}
			}		
			if (_clientHandlers.isEmpty()) {
				stopSession();
			}
        }
    }
    
    /**
     * Removes and stops every remaining handler, keeping the active-client count in step, then
     * asks the service to close this map's session and interrupts the session thread so `run`
     * ends. Each failure is printed and the remaining steps still run.
     */
    public void stopSession()
    {
		if (_clientHandlers.size() > 0) {
			// The ids are copied first, so the table is not changed while its keys are being
			// walked.
			Vector clientIds =  new Vector();
			Enumeration keys = _clientHandlers.keys();
			while (keys.hasMoreElements()) {
				clientIds.add (keys.nextElement());
			}
			for (int i = 0; i < clientIds.size(); i++) {
				ObjectId clientId = (ObjectId)clientIds.elementAt(i);
				CollaborationClientHandler leavingHandler = (CollaborationClientHandler)_clientHandlers.get(clientId);
				_clientHandlers.remove(clientId);
				_clientHandlerCount = _clientHandlers.size();
				_service.decrementActiveClients();
				try {
					leavingHandler.stopThread();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		try {
			_service.closeSession(_cmapId);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			interrupt();
		}
		catch (SecurityException accessXcp) {
			accessXcp.printStackTrace();
		}
    }

    public boolean isClientPartOfSession(ObjectId clientId)
    {
        return _clientHandlers.containsKey(clientId);
    }

    public ObjectId getConceptMapId()
    {
        return _cmapId;
    }

	public ObjectId getSessionMasterId()
	{
	    return _sessionMasterId;
	}

	public CollaborationClientHandler getCollaborationClientHandler (ObjectId clientId) {
		return (CollaborationClientHandler)_clientHandlers.get(clientId);
	}

    /**
     * Builds a fresh table of id-to-info entries under the lock. Later joins or leaves do not
     * alter the returned table.
     */
    public ExtHashtable getSessionClientInfos()
    {
        // here a list with all clients associated with this CMap is returned
        ExtHashtable clients = new ExtHashtable();
        synchronized (_clientHandlers) {
            Enumeration elems = _clientHandlers.elements();
            while (elems.hasMoreElements()) {
                CollaborationClientHandler clientHandler = (CollaborationClientHandler)elems.nextElement();
                ClientSessionInfo clientInfo = new ClientSessionInfo (clientHandler.getClientId(), clientHandler.getClientName());
                clients.put (clientHandler.getClientId(), clientInfo);
            }
        }
        return clients;
    }

    
    /**
     * Despite the name, an `ActionMessage` also goes back to its sender. Only other message types
     * skip the client whose id equals `senderId`.
     */
    public void sendMessageToAllClientsExceptSender (Message msg, ObjectId senderId) {
    	synchronized (_clientHandlers) {
			Enumeration allClients = _clientHandlers.elements();

			while (allClients.hasMoreElements()) {
				CollaborationClientHandler currentHandler = ((CollaborationClientHandler)allClients.nextElement());
				if (!currentHandler.getClientId().equals(senderId) || (msg instanceof ActionMessage)) {
					currentHandler.sendMessage(msg);
				}
			}
    	}
    }

    /**
     * A null id or an id with no handler in this session sends nothing.
     */
    public void sendMessageToClient (Message msg, ObjectId clientId) {
    	if (clientId != null) {
    		CollaborationClientHandler handler = (CollaborationClientHandler)_clientHandlers.get(clientId);
    		if (handler != null) {
    			handler.sendMessage(msg);
    		}
    	}
    }	

	/**
	 * Returns the average size of the messages dispatched by this session.
	 * @return int
	 */
	public int getAverageUsedBandwidth()
	{
		return (_avgBW);
	}

	// Guarded by a lock so several messages processed in the same session do not
	// create concurrency problems
	public void incrementMessageByteCount(int size) {
		synchronized (_byteCountLock) {
			_cumulativeMessageCount++;
			_intervalMessageCount++;
		
			_cumulativeMessageByteCount += size;
			_intervalMessageByteCount += size;
		
			long currentTime = System.currentTimeMillis();
		
			long interval = currentTime - _intervalStartTime;
			
			if(interval >= INTERVAL_PERIOD) {
				System.out.println("Collaborative Session: " + _cmapId + " with " + _clientHandlerCount + " participants");
				System.out.println("Length of Session (in minutes): " + (currentTime - _sessionStartTime) / (60 * 1000));	
				System.out.println("Cumulative Message Count: " + _cumulativeMessageCount);
				System.out.println("Cumulative Message Byte Count: " + _cumulativeMessageByteCount);
				System.out.println("Cumulative Average Message Byte Count Per Second: " + 
								   _cumulativeMessageByteCount / ((currentTime - _sessionStartTime) / 1000));
				System.out.println("Interval Message Count: " + _intervalMessageCount);
				System.out.println("Interval Message Byte Count: " + _intervalMessageByteCount);
				System.out.println("Interval Average Message Byte Count Per Second: " + 
								   _intervalMessageByteCount / ((currentTime - _intervalStartTime) / 1000));
				_intervalStartTime = System.currentTimeMillis();
				_intervalMessageCount = 0;
				_intervalMessageByteCount = 0;			
			}
		}
	}

	/**
	 * Sends directly to one client, bypassing the queue. An unknown id is ignored.
	 */
	protected void sendByteArrayToClient (ExtSerByteArray byteArray, ObjectId clientId) {
		CollaborationClientHandler handler = (CollaborationClientHandler)_clientHandlers.get(clientId);
		if (handler != null) {
			handler.sendByteArrayToClient(byteArray);
		}
	}

	/**
	 * Waits at most once. If the queue is still empty after a wakeup, or the wait was interrupted,
	 * null is returned. The interrupt flag is set again so the `run` loop sees it and stops.
	 */
	private Object dequeue()
	{
		Object obj = null;
		synchronized(_msgQueue) {
			if (_msgQueue.isEmpty()) {
				try 
				{
					_msgQueue.wait();
				}
				catch (InterruptedException stillInterrupted)
				{
					String methodName = "CollaborativeSession::dequeue";
					System.out.println(methodName +": thread has been interrupted. Session has to be terminated.");
					// restore the flag so the run loop ends
					Thread.currentThread().interrupt();
				}
			}
			if (!_msgQueue.isEmpty()) {
				obj = _msgQueue.remove(0);
			}
		}
		return obj;
	}
	
	/**
	 * Non-droppable actions and non-action messages are always sent. A droppable
	 * `EntityModifiedAction` is sent only while `dropMessage` stays true. At acceptance 10 it is
	 * always sent. Below 10, a draw in 0..9 above the acceptance suppresses it, so the send chance
	 * is (acceptance + 1) / 10. For example, bandwidth 35000 gives acceptance 3, and draws 4..9
	 * suppress it, leaving a 4-in-10 chance.
	 */
	private void sendMessageToNonOriginatingClient(Message msgToSend, Action action, CollaborationClientHandler clientHandler) {
		boolean isDroppable = false;
		if(action != null && action instanceof EntityModifiedAction) {
			Object isDroppableObj = ((EntityModifiedAction)action).getField(DROPPABLE_ACTION_FLAG);
			if(isDroppableObj != null && isDroppableObj instanceof Boolean) {
				isDroppable = ((Boolean)isDroppableObj).booleanValue();
			}
		}
		if(isDroppable) {	
			int msgAcceptance = getMessageAcceptanceRate(clientHandler.getClientBandwidth());
			boolean dropMessage = true;
			if(msgAcceptance < 10) {
				int rand = random.nextInt(10); // random draw deciding whether this message is skipped
				if(msgAcceptance < rand)
				dropMessage = false;
			}
			if(dropMessage) {
				clientHandler.sendMessage(msgToSend);
			} 
		} else {
			clientHandler.sendMessage(msgToSend);
		}
	}
	
	/**
	 * Updates the size average, then forwards to each handler under the membership lock. Action
	 * messages go to every client, including the originator; other messages skip the client whose
	 * id matches the message's client id.
	 */
	private void handleDequeuedMessage (Message msgToSend) {
		estimateAverageUsedBandwidth(msgToSend);
		Action action = null;
		if(msgToSend instanceof ActionMessage) {
			action =((ActionMessage)msgToSend).getPacket().getAction();
		}
		synchronized(_clientHandlers) {
			Enumeration clients = _clientHandlers.elements();	
			while(clients.hasMoreElements()) {
				CollaborationClientHandler clientHandler = (CollaborationClientHandler)clients.nextElement();
				if(action != null || !clientHandler.getClientId().equals(msgToSend.getClientId())) {
					sendMessageToNonOriginatingClient(msgToSend, action, clientHandler);
				}
			}
		}
	}
	
	private void handleDequeuedObject (Object obj) {
		if (obj instanceof Message) {
			handleDequeuedMessage ((Message)obj);
		}
		else if (obj instanceof ExtSerByteArray) {
			ExtSerByteArray byteArrayToSend = (ExtSerByteArray)obj;
			synchronized(_clientHandlers) {
				Enumeration clients = _clientHandlers.elements();	
				while(clients.hasMoreElements()) {
					CollaborationClientHandler clientHandler = (CollaborationClientHandler)clients.nextElement();
					if (!clientHandler.getClientId().toString().equals(byteArrayToSend.getClientId())) {
						clientHandler.sendByteArrayToClient(byteArrayToSend);
					}				
				}
			}
		}
	}
	
	/**
	 * Maps bandwidth to a whole number from 1 to 10 in steps of 10000. For example, 35000 gives 3,
	 * anything below 20000 gives 1, and 100000 or more gives 10.
	 */
	private int getMessageAcceptanceRate(int bandwidth) {
		double result =  bandwidth/10000.00; 		
		int number = (int) Math.floor(result);
		number = (number <= 0) ? 1 : number;
		return (number > 10) ? 10 : number;
    }
	
	/**
	 * Starting at -1 lets a client reporting zero bandwidth still be chosen. On a tie, the first
	 * client in the table's enumeration order wins. Null is returned only when no client other
	 * than the excluded one is connected.
	 */
	private ObjectId getClientWithHighestBw(ObjectId clientToExclude)
	{
		ObjectId result = null;
		int maxBw = -1;
		synchronized(_clientHandlers) {
			Enumeration clients = _clientHandlers.elements();
			while (clients.hasMoreElements()) {
				CollaborationClientHandler current = (CollaborationClientHandler)clients.nextElement();

				if ((!current.getClientId().equals(clientToExclude)) && (current.getClientBandwidth() > maxBw ))  {
					maxBw = current.getClientBandwidth();
					result = current.getClientId();
				}
        	}
		}
        return result;
	}

	/**
	 * Integer running mean over every message handled: sizes 100 and 150 give 250 / 2 = 125. It is
	 * called only from the session thread.
	 */
	private void estimateAverageUsedBandwidth(Message msg)
	{
		_totalMsgCounter++;
		_totalMsgSize+=msg.getMessageSize();
		_avgBW = _totalMsgSize/_totalMsgCounter;	
	}

	/**
	 * Post-increment under its own lock, so the first number handed out is 0 and no two callers
	 * receive the same value.
	 */
	private long getNextSeqNumber() {
		long l;
		synchronized(_seqNumberLock) {
			l = _sequenceNumberGenerator++;
		}
		return l;
	}
	
	/**
	 * Zero-length arrays serve only as monitor objects.
	 */
	private Object [] _seqNumberLock = new Object[0];
	private volatile long _sequenceNumberGenerator = 0;

	public static final String DROPPABLE_ACTION_FLAG = "droppableAction";

	private Random random = new Random(System.currentTimeMillis());
	private int _clientHandlerCount = 0;
    /**
     * Maps each client's id to its `CollaborationClientHandler`. Its monitor also guards
     * membership changes and the fan-out loops.
     */
    private Hashtable _clientHandlers = new Hashtable();
	/**
	 * FIFO of `Message` and `ExtSerByteArray` objects. Its monitor guards queue access and carries
	 * the wait/notify handoff to the session thread.
	 */
	private Vector _msgQueue = new Vector();
	private int _dequeueMsgCounter = 0;
	private int _totalMsgCounter = 0;
	private int _totalMsgSize = 0;
	private int _avgBW = 0;
	/**
	 * Ids of clients who joined before the master connected, waiting for the master to send them
	 * the map.
	 */
	private Vector _waitingClients = new Vector();
	private ObjectId _cmapId = null;
	private ObjectId _sessionMasterId = null;
	/**
	 * Set once the master's handler has been added.
	 */
	private boolean _sessionMasterConnected;
	
	private long _sessionStartTime;
	private Object [] _byteCountLock = new Object[0];
	private long _cumulativeMessageCount;
	private long _cumulativeMessageByteCount;
	private long _intervalStartTime;
	private long _intervalMessageCount;
	private long _intervalMessageByteCount;

	private static final int INTERVAL_PERIOD = 30000;
}
