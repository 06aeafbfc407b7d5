package nlk.dtservice.data.dt;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * Contains all the <code>DiscussionThread</code> properties available to
 * the user.
 */
public class DTProperties 
implements Serializable {
    
	/** 
	 * when there is no email notification of new content for persistent mail user<br>
	 * and user will not receive an email when someone subscribed to thread <br>
	 * posts message to thread */
    public static final int NO_EMAIL_NOTIFICATION = 0;
    /** 
     *  when there is instant  email notification of new content for persistent mail user<br>
     *  user will receive immediate email when someone subscribed <br>
     *  to thread posts message to thread 
	 */
    public static final int PER_MESSAGE_EMAIL_NOTIFICATION = 1;
    /** 
     * when there is notification of new content for persistent mail user<br>
     * and user will receive an email once per day if someone subscribed to thread <br>
     * posted message to thread 
     */
    public static final int PER_DAY_EMAIL_NOTIFICATION = 2;
    /**
     * the default email notification setting
     */
    public static final int DEFAULT_NOTIFICATION = 3;
    
    /**
	 * Create a new instance of DTProperties with default values.
	 */
	public DTProperties() {
		// A fresh ObjectId string is used as the id, so each default instance names its own
		// thread. Zero expirations mean the thread and its messages never expire.
		_dtId=new ObjectId().toString();
		_requireRegistration=false;
		_dtExpiration=0;
		_msgExpiration=0;
		_emailNotification=NO_EMAIL_NOTIFICATION;
	}

	/**
	 * Create a new instance of DTProperties with the given values.
	 */
	public DTProperties(String id, boolean reqReg, int dtExp, int msgExp, int emailNotification) {
	    // No value is checked here. DiscussionThreadInfo clamps negative expirations to 0, but it
	    // stores emailNotification as given.
	    _dtId=id;
	    _requireRegistration=reqReg;
	    _dtExpiration=dtExp;
	    _msgExpiration=msgExp;
	    _emailNotification=emailNotification;
	}

	/**
	 * Gets the id of this <code>DiscussionThread</code>.
	 * 
	 * @return The id of this <code>DiscussionThread</code>.
	 */
	public String getId(){
	    return _dtId;
	}

	/**
	 * Gets whether/not users will be required to register before they can 
     * access this <code>DiscussionThread</code>.
	 * 
	 * @return <code>true</code> if users require registration;<br>
	 *         <code>false</code> otherwise.
	 */
	public boolean isRegistrationRequired() {
		return _requireRegistration;
	}

	/**
	 * Gets the length of time it will take for messages in this
	 * <code>DiscussionThread</code> to expire.<br>
     * Note: The answer is in <b>days</b>.<br>
	 * 
     * @return A positive number representing the number of days
     *         until a message will expire.<br>
     *         (0 indicates that messages never expire.)
	 */    
    public int getMessageExpiration(){
        return _msgExpiration;
    }
	
	/**
	 * Gets the length of time before this <code>DiscussionThread</code> expires.<br>
	 * Note: The answer is in <b>days</b>.<br>
	 * 
	 * @return A positive number representing the number of days
	 *         until this <code>DiscussionThread</code> expires.<br>
	 *         (0 indicates that this <code>DiscussionThread</code> never expires.)
	 */
	public int getExpiration(){
		return _dtExpiration;
	}
	
	/**
	 * Returns one of the *_EMAIL_NOTIFICATION constants or DEFAULT_NOTIFICATION. The constructor
	 * does not enforce that range.
	 */
	public int getEmailNotification() {
	    return _emailNotification;
	}
	
	/**
	 * Fields are protected and have no setters, so after construction only subclasses or the same
	 * package can change them.
	 */
	protected boolean _requireRegistration;
	protected int _msgExpiration;
	protected int _dtExpiration;
	protected String _dtId;
	protected int _emailNotification;
	
	/**
	 * Fixed serialVersionUID. Changing the field set without keeping this in step breaks reading
	 * of already serialized instances.
	 */
	private static final long serialVersionUID = -7009455208381599798L;
}
