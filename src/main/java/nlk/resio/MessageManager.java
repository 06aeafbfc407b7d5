package nlk.resio;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;

/*
 * Keeps a queue of messages per client. getMessages returns
 * the queued messages of a client and clears its queue.
 */
public class MessageManager {
    public MessageManager() {}
    /**
     * Returns null for a client with no queued messages. The entry is removed, so a second call
     * returns null until addMessage runs again.
     */
    public Vector getMessages(ObjectId clientId) {
        Vector clientMsgs = (Vector)_listOfClients.get(clientId);
        _listOfClients.remove(clientId);
        return clientMsgs;
    }
    
    /**
     * The first message for a client creates its queue. A null clientId throws
     * NullPointerException from the Hashtable.
     */
    public void addMessage(ObjectId clientId, Object msg) {
        Vector clientMsgs = (Vector)_listOfClients.get(clientId);
        if (clientMsgs == null) {
            clientMsgs = new Vector();
            _listOfClients.put(clientId, clientMsgs);
        }
        clientMsgs.addElement(msg);
    }
    
    private Hashtable _listOfClients = new Hashtable(); 
    
}
