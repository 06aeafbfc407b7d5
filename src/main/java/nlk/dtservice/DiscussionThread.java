package nlk.dtservice;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.Filter;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.user.DTUser;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.exception.dt.DTXcp;

/**
 * A discussion thread: a tree of posted messages kept in one mailbox, with its properties and its
 * registered users. Clients reach it through proxies (nlk.dtservice.client) whose calls the
 * DiscussionThreadService runs, by method name, on a DiscussionThreadImpl; the arguments and
 * results therefore have to be Serializable.
 */
public interface DiscussionThread {

    /** Registers a user with the given e-mail notification setting (0 to 3, see DTUserInfo). */
    public void addUser(DTUserAuthenticator user, int notification) throws DTXcp;

    /** The attachments posted with the message, or null. */
    public Serializable getAttachments(String msgId) throws DTXcp;

    public ResourceInfo getResourceInfo();

    public DTProperties getProperties() throws DTXcp;

    /** Headers of the messages that pass the filter (user and arrival time). */
    public MessageHeader[] getHeaders(Filter filter) throws DTXcp;

    /** The message with its body, and its attachments when getAttachments is true. */
    public DTMessage getMessage(String msgId, Boolean getAttachments) throws DTXcp;

    public ObjectId getProjectId();

    public DTUser[] getUsers() throws DTXcp;

    /**
     * Posts a message, as a reply to parentId when it is not null.
     *
     * @return the Message-ID of the new message
     */
    public String postMessage(String subject, String msg, Serializable attachments,
                              DTUserAuthenticator authenticator, String parentId) throws DTXcp;

    /**
     * Replaces all the properties; DTPropertiesDialog builds a full set, keeping the id and the
     * thread notification.
     */
    public void setProperties(DTProperties properties) throws DTXcp;

    public void setUserEMailNotification(DTUserAuthenticator user, int notification) throws DTXcp;

    /**
     * The notification of the given user, as set by addUser or setUserEMailNotification.
     */
    public int getUserEmailNotification(DTUserAuthenticator user) throws DTXcp;

    /** Deletes the thread's storage. */
    public void remove() throws DTXcp;
}
