package nlk.dtservice;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.dt.DiscussionThreadInfo;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.message.MessageHeaderList;
import nlk.dtservice.data.user.DTUser;
import nlk.dtservice.data.user.DTUserList;
import nlk.exception.dt.DTXcp;

/**
 * Storage of discussion threads: DiscussionThreadDAOLocalImpl keeps each thread in a mailbox file
 * in its folder, DiscussionThreadDAOImpl in an IMAP store.
 */
public interface DiscussionThreadDAO {

    /** Creates the storage of a new thread in the folder; false when it could not be created. */
    public boolean create(ObjectId folderId, ResourceInfo dtResourceInfo, DTProperties properties) throws DTXcp;

    public Serializable loadAttachments(DiscussionThread dt, String msgId) throws DTXcp;

    /**
     * The thread data that save stores together with the user list.
     */
    public DiscussionThreadInfo loadInfo(DiscussionThread dt) throws DTXcp;

    /**
     * Loads attachments only when getAttachments is true, as DiscussionThread.getMessage does.
     */
    public DTMessage loadMessage(DiscussionThread dt, MessageHeader header, boolean getAttachments) throws DTXcp;

    /**
     * Headers of all messages, sorted by arrival; messages older than expirationTime days are
     * deleted on the way when expirationTime is positive.
     */
    public MessageHeaderList loadMessageHeaderList(DiscussionThread dt, int expirationTime) throws DTXcp;

    public DTUserList loadUserList(DiscussionThread dt) throws DTXcp;

    /** Replaces the stored thread info and user list. */
    public void save(DiscussionThread dt, DiscussionThreadInfo info, DTUserList userList) throws DTXcp;

    /** Stores a new message and returns its header. */
    public MessageHeader saveMessage(DiscussionThread dt, String subject, String message,
                                     Serializable attachments, DTUser user, String parentId) throws DTXcp;

    /**
     * Removes the storage that create made for the resource in the folder; it returns a boolean
     * just as create does.
     */
    public boolean delete(ObjectId projectId, ResourceInfo dtResourceInfo) throws DTXcp;

    public void closeStore();
}
