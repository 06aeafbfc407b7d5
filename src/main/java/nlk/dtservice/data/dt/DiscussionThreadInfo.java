package nlk.dtservice.data.dt;

public class DiscussionThreadInfo{

	private final static char COLON='\u003A';
	private final static char ENDLN='\n';
	private final static char SLASH='\\';

    /**
     * One day in milliseconds: 1000*60*60*24 = 86,400,000. This fits in an int, so the int
     * arithmetic does not overflow before widening to long.
     */
    public final static long DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Constructs a <code>DiscussionThreadInfo</code> instance from a string representation of
	 * a <code>DiscussionThreadInfo</code> instance which was created by <code>toString()</code>,
	 * separated by <code>':'</code> characters.
	 * 
	 * @param strRep The string representation.
	 * @exception IllegalArgumentException if the passed string representation of 
	 * <code>DiscussionThreadInfo</code> was not created by toString() or otherwise does not
     * conform to it's true form.
	 * @see #toString()
	 */
	public DiscussionThreadInfo(String strRep){
		// Parses "id:expiryMillis:msgDays:registration[:notification]". Only the id honours
		// backslash escapes, so the numeric fields must not contain colons.
		strRep=strRep.trim();
		char[] arrayRep=strRep.toCharArray();
		int start=0, end=0;
        StringBuffer buf=new StringBuffer();
		while(end<arrayRep.length && arrayRep[end]!=COLON){
			// A backslash makes the next character literal, so "a\:b" yields id "a:b". A trailing
			// lone backslash has nothing to escape and is rejected.
			if(arrayRep[end]==SLASH){
				++end;
				if(end>=arrayRep.length){
				    throw new IllegalArgumentException();
				}
			}
            buf.append(arrayRep[end++]);
		}
        _id=buf.toString();
		// Skips the colon. If nothing follows the id, the string lacks the expiration field.
		++end;
        start=end;
		if(end>=arrayRep.length){
		    throw new IllegalArgumentException();
		}
		while(end<arrayRep.length && arrayRep[end]!=COLON){
            ++end;
        }
        try{
            _expiration=Long.parseLong(new String(arrayRep,start,end-start));
            // A negative stored expiration is treated as 0, meaning never expires.
            if (_expiration < 0) 
                _expiration = 0;
        }catch(NumberFormatException formatXcp){
            throw new IllegalArgumentException();
        }
        ++end;
        start=end;
        if(end>=arrayRep.length){
            throw new IllegalArgumentException();
        }
        while(end<arrayRep.length && arrayRep[end]!=COLON){
            ++end;
        }
        try{
            // Goes through the setter so a negative day count becomes 0.
            setMessageExpiration(Integer.parseInt(new String(arrayRep,start,end-start)));
        }catch(NumberFormatException formatXcp){
            throw new IllegalArgumentException();
        }
        ++end;
        start=end;
        if(end>=arrayRep.length){
            throw new IllegalArgumentException();
        }
		while(end<arrayRep.length && arrayRep[end]!=COLON){
            ++end;
        }
        // Boolean.valueOf gives true only for "true" (ignoring case). Any other text, including
        // empty, gives false rather than an error.
        _requiresRegistration=Boolean.valueOf(new String(arrayRep,start,end-start)).booleanValue();
        ++end;
        start=end;
        //no email notification field present
        if(end>=arrayRep.length){
            _emailNotification=DTProperties.NO_EMAIL_NOTIFICATION;
        } else {
            while(end<arrayRep.length && arrayRep[end]!=COLON){
                ++end;
            }
            try{
                String notification=new String(arrayRep,start,end-start);
                System.out.println("EMAIL NOTIFICATION="+notification);
                _emailNotification=Integer.parseInt(notification);
            }catch(NumberFormatException formatXcp){
                formatXcp.printStackTrace();
                throw new IllegalArgumentException();
            }
        }
	}
	
	/**
	 * The properties carry a day count, and setExpiration turns it into an absolute millisecond
	 * time counted from now.
	 */
	public DiscussionThreadInfo(DTProperties dtProps){
	    _id=dtProps.getId();
        _emailNotification=dtProps.getEmailNotification();
	    setExpiration(dtProps.getExpiration());
	    setMessageExpiration(dtProps.getMessageExpiration());
	    _requiresRegistration=dtProps.isRegistrationRequired();
	}
    
    /**
     * Rounds the remaining time to whole days. For example, 1.6 days left gives 2. A past
     * expiration gives 0 or a negative count, and no expiration (0) gives 0.
     */
    public int getDaysTillExpiration(){
        if (_expiration == 0){
            return 0;
        }
        return Math.round((float)((_expiration-System.currentTimeMillis())/(double)DAY));
    }
	
	public int getEmailNotification() {
	    return _emailNotification;
	}
	
	public long getExpiration(){
		return _expiration;
	}
	
	public String getId(){
	    return _id;
	}
	
	public int getMessageExpiration(){
	    return _msgExpiration;
	}
	
	public DTProperties getProperties(){
	    // The expiration is converted back to days, so a value of 0 or below means never expires
	    // when it is fed back through setExpiration. A thread that does expire keeps at least one day.
	    int days=getDaysTillExpiration();
	    if (_expiration > 0 && days < 1){
	        days = 1;
	    }
	    return new DTProperties(_id,_requiresRegistration,days,_msgExpiration,_emailNotification);
	}

    
    public boolean hasExpired(){
        boolean expired=false;
        // 0 means no expiration, so only a positive time can be in the past.
        if (_expiration > 0){
        	long curTime = System.currentTimeMillis();
            if (curTime > _expiration){
                expired = true;
            }
        }
        return expired;
    }
    
	public boolean isRegistrationRequired(){
		return _requiresRegistration;
	}
	
	public void setExpiration(int daysTillExpiration){
        if (daysTillExpiration > 0){
            // A very large day count can overflow the long sum into a negative value. That case
            // falls back to 0, meaning never expires.
            _expiration = System.currentTimeMillis() + DAY * daysTillExpiration;
            if (_expiration < 0){
                _expiration = 0;
            }
        } else {
            _expiration = 0;
        }
	}
    
    public void setMessageExpiration(int msgExpiration){
        _msgExpiration = msgExpiration > 0 ? msgExpiration : 0;
    }
	
	/**
	 * Notification is not copied here. Only expirations and registration change, and only for the
	 * same id.
	 */
	public void setProperties(DTProperties dtProps){
	    if (_id.equals(dtProps.getId())){
    	    setExpiration(dtProps.getExpiration());
    	    setMessageExpiration(dtProps.getMessageExpiration());
    	    _requiresRegistration=dtProps.isRegistrationRequired();
        } else {
            throw new IllegalArgumentException("The id of the DT must be the same");
        }
	}
	
	/**
	 * Returns a string representation of this <code>DiscussionThreadInfo</code>
     * instance.
	 * 
     * <p>The values appear in the following order
	 * separated by colons('<code>:</code>').</p>
	 * 
	 *     <ol>
     *         <li>The unique id of the <code>DiscussionThreadInfo</code>.</li>
	 *         <li>The number of milliseconds since January 1, 1970 00:00:00 GMT until
     *             this <code>DiscussionThreadInfo</code> 
     *             expires.<br>(0 means it never expires.)</li>
	 *         <li>The number of days messages in this <code>DiscussionThreadInfo</code>
     *             last before they expire.<br>(0 means they never expire.)</li>
	 *         <li>Whether/Not registration is required for access to
	 *             this <code>DiscussionThreadInfo</code>.<br>(true or false)</li>
     *             <li>Whether there is any email notification of new content or not.<br>
     *             (0 means no email notification (default), 1 means there is immediate<br>
     *             notification, 2 means there is only one notification per day)</li>
	 *     </ol>
	 * @return A string representation of this <code>DiscussionThreadInfo</code> instance.
	 *
	 * @see #DiscussionThreadInfo(String)
	 */
	public String toString(){
		// The id is written without escaping, so an id containing ':' or '\' will not parse back
		// the same way through the String constructor.
		StringBuffer sb=new StringBuffer();
        sb.append(_id);
        sb.append(COLON);
		sb.append(_expiration);
		sb.append(COLON);
		sb.append(_msgExpiration);
		sb.append(COLON);
		sb.append(_requiresRegistration);
		sb.append(COLON);
        sb.append(_emailNotification);
		return sb.toString();
	}

	protected String _id;
    protected int _emailNotification;
	protected long _expiration;
	protected int _msgExpiration;
	protected boolean _requiresRegistration;
}
