package us.quadenia.security.acl;

/**
 * Thrown on an attempt to remove the last owner of an access control list.
 */
public class LastOwnerException extends Exception {

    /**
     * No message: the exception type alone says the last owner would have been removed.
     */
    public LastOwnerException() {
        super();
    }
}
