package nlk.dtservice.notifier;

import nlk.base.ObjectId;

/**
 * The list of message ids posted to one discussion thread since its last daily digest, kept by
 * MessageTrackerManager.
 */
public interface MessageTracker {

    /**
     * Adds an id posted to the thread, to go out in the next digest.
     */
    public void addMessageId(String messageId) throws Exception;

    /** Empties the list once the digest has been sent. */
    public void free() throws Exception;

    public ObjectId getDiscussionThreadId();

    public ObjectId getProjectId();

    /** The key the manager keeps this tracker under. */
    public String getKey();

    /**
     * Iterates the stored ids; call this before each nextMessageId.
     */
    public boolean hasMoreMessageIds() throws Exception;

    public String nextMessageId() throws Exception;

    /**
     * The thread and project ids name the tracked thread.
     */
    public void setDiscussionThreadId(ObjectId dtId) throws Exception;

    public void setProjectId(ObjectId projectId) throws Exception;
}
