package nlk.synCollab.utils;

import nlk.synCollab.messages.Message;

/**
 * Receives the collaboration messages that a ClientCommunicationHandler reads from the
 * collaboration service, and is told when the connection to the service has to be closed.
 */
public interface MessageListener {

    /**
     * Called once for each message read from the service.
     */
    public void receiveMessage(Message msg);

    public void disconnectClientFromService();
}
