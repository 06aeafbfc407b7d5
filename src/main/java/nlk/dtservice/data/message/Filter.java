package nlk.dtservice.data.message;

import java.io.Serializable;

import nlk.dtservice.data.user.DTUser;

/**
 * Used to filter messages in <code>DTMessage</code> retrieval methods.
 * 
 * <p>If <code><b>user</b></code> is null then no user filtering is performed.</p>
 * 
 * <p>If time is set to default value of <code>0</code> then no time filtering is performed.</p>
 */
public class Filter
implements Serializable 
{
    /**
     * A time of 0 or less and a null user each turn that filter off in
     * MessageHeaderList.getHeaders(Filter).
     */
    public Filter(DTUser user, long time){
    	_user=user;
    	_time=time;
    }
	//get any messages arriving after given time
	//0 means get all messages
	public long filterTime(){
		return _time;
	}
	//get messages only from given user
	//null means get all users
	public DTUser filterUser(){
		return _user;
	}	

    protected long _time;
    protected DTUser _user;
	
	private static final long serialVersionUID = -379125220565636555L;
}
