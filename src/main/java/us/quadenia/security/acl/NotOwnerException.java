package us.quadenia.security.acl;

/**
 * Thrown when a principal that is not an owner of an access control list tries to change it.
 */
public class NotOwnerException extends Exception {

    /**
     * No message: the exception type alone says the caller is not an owner.
     */
    public NotOwnerException() {
        super();
    }
}
