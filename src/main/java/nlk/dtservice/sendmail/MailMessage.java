/*
 * Holds one mail's subject, body, sender and receiver list as a serializable value object, checked
 * once at construction and then only read through getters.
 */
package nlk.dtservice.sendmail;

import java.io.Serializable;

public class MailMessage implements Serializable {
    
    
    /**
     * Each null argument throws a NullPointerException named after that parameter; empty strings,
     * an empty receivers array or null elements inside it pass unchecked.
     */
    public MailMessage(String subject, String message, String sender, String[] receivers) {
        if( subject == null ) {
            throw new NullPointerException("subject");
        }
        if( message == null ) {
            throw new NullPointerException("message");
        }
        if( sender == null ) {
            throw new NullPointerException("sender");
        }
        if( receivers == null ) {
            throw new NullPointerException("receivers");
        }
        
        _subject = subject;
        _message = message;
        _sender = sender;
        _receivers = receivers;
    }
    
    
    public String getMessage() {
        return _message;
    }
    
    public String[] getReceivers() {
        // Returns the same array given to the constructor, so element changes are shared with the
        // caller.
        return _receivers;
    }
    
    public String getSender() {
        return _sender;
    }
    
    public String getSubject() {
        return _subject;
    }
    
    
    
    // Atributos.

    private String _message;

    private String[] _receivers;
    
    private String _sender;

    private String _subject;

}
