/*
 * Represents one discussion thread held in memory. The constructor loads the thread's info, user
 * list and message headers through the DAO, and rejects a thread whose expiration time has passed.
 * Queries for properties, users and headers are answered from these in-memory copies, while
 * message bodies and attachments are fetched from the DAO on each call. Changes to properties or
 * users are followed by saving info and user list together. Posting stores the message first and
 * then merges its header into the cached list, and notification mail picks recipients from the
 * user list by notification type.
 */
package nlk.dtservice;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.dt.DiscussionThreadInfo;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.Filter;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.message.MessageHeaderList;
import nlk.dtservice.data.user.DTUser;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.dtservice.data.user.DTUserInfo;
import nlk.dtservice.data.user.DTUserList;
import nlk.dtservice.notifier.MailSender;
import nlk.dtservice.notifier.Notifier;
import nlk.exception.dt.DTXcp;

public class DiscussionThreadImpl implements DiscussionThread,Notifier
{
	public DiscussionThreadImpl(ObjectId projectId,ResourceInfo dtResourceInfo,DiscussionThreadDAO  dtDAO) throws DTXcp
	{
		_projectId=projectId;
		_resourceInfo=dtResourceInfo;
		_dtDAO=dtDAO;
		// Info must be loaded first, because its expiration is checked before anything else is
		// read and its message expiration is passed to the header load below.
		_info= _dtDAO.loadInfo(this);
		// an expired thread is deleted on load
		if(_info.getExpiration()>0 && (_info.getExpiration() < System.currentTimeMillis()))
		{
			_dtDAO.delete(projectId, dtResourceInfo);
			throw new DTXcp(13);
		}
		_userList=_dtDAO.loadUserList(this);
		_msgHeaderList=_dtDAO.loadMessageHeaderList(this,_info.getMessageExpiration());
	}
	public void addUser(DTUserAuthenticator user, int notification) throws DTXcp
	{
		// Saves at once so the added user is still there when the thread is loaded again.
		_userList.addDTUser(user, notification);
		_dtDAO.save(this, _info, _userList);
		
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#getAttachments(java.lang.String)
	 */
	public Serializable getAttachments(String msgId)  throws DTXcp
	{
		return _dtDAO.loadAttachments(this, msgId);
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#getResourceInfo()
	 */
	public ResourceInfo getResourceInfo()
	{
		return _resourceInfo;
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#getProperties()
	 */
	public DTProperties getProperties() throws DTXcp
	{
		return _info.getProperties();
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#getHeaders(nlk.dtservice.data.message.Filter)
	 */
	public MessageHeader[] getHeaders(Filter filter) throws DTXcp
	{
		return _msgHeaderList.getHeaders(filter);
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#getMessage(java.lang.String, java.lang.Boolean)
	 */
	public DTMessage getMessage(String msgId, Boolean getAttachments) throws DTXcp
	{
		// Looks up the cached header by id and hands it to the DAO, which loads the full message
		// with or without attachments according to the flag.
		return _dtDAO.loadMessage(this,_msgHeaderList.getHeader(msgId),getAttachments);
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#getProjectId()
	 */
	public ObjectId getProjectId()
	{
	    return _projectId;
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#getUsers()
	 */
	public DTUser[] getUsers() throws DTXcp
	{
		return _userList.getUsers();
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#postMessage(java.lang.String, java.lang.String, java.io.Serializable, nlk.dtservice.data.user.DTUserAuthenticator, java.lang.String)
	 */
	public String postMessage(String subject,String msg,Serializable attachments,DTUserAuthenticator authenticator, String parentId) throws DTXcp
	{
		String msgId=null;
		boolean canPost=false;
		// The literal user id "anonymous" marks a caller without a login. Such a caller may post
		// only when the thread does not require registration.
		if(authenticator.getUserId().equals("anonymous")) // no user is logged in
		{
			if(_info.isRegistrationRequired())
			{
				throw new DTXcp(DTXcp.DT_REQUIRES_REGISTRATION);
			}
			else
			{
				canPost=true;	
			}
		}
		else
		{
			if(_userList.isUserOk(authenticator))
			{
				canPost=true;
			}
			else // it is an unknown but valid user
			{
				
				// A logged-in user not yet on the list is added with notification value 3, and the
				// list is saved only if the add succeeds. Otherwise authentication fails and
				// nothing is posted.
				if(_userList.addDTUserInfo(new DTUserInfo(authenticator,3)))
				{
					canPost=true;
					_dtDAO.save(this, _info, _userList);
				}
				else 
				{
					throw new DTXcp(DTXcp.AUTHENTICATION_FAILED);
				}
			}
		}
		// Every branch that leaves canPost false has already thrown, so reaching here means
		// posting is allowed.
		if(canPost)
		{
			MessageHeader header=_dtDAO.saveMessage(this, subject,msg,attachments, authenticator.getDTUser(), parentId);
			// If the DAO returns no header, the method returns null and the cached list is
			// unchanged.
			if(header!=null)
			{
				msgId=header.getMsgId();
				// The list is re-sorted only when addElement reports that the header was added.
				if(_msgHeaderList.addElement(header))
				{
					_msgHeaderList.sort();
				}
			}
		}
		return msgId;
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#sendMessage(java.lang.String, java.lang.String, nlk.dtservice.notifier.MailSender, int)
	 */
	public void sendMessage(String subject,String msg,MailSender sender,int notificationType) throws Exception
	{
		// Users registered for the given type are mailed first. A null or empty recipient list
		// skips sending.
		String[] emailRecipients=_userList.getUsersEmail(notificationType);
		if(emailRecipients!=null && emailRecipients.length!=0)
			sender.sendMail(subject, msg, emailRecipients);
		// When the type equals the thread's own email notification setting, the users returned for
		// value 3 are mailed as well.
		if(_info.getEmailNotification()==notificationType)
		{
			emailRecipients=_userList.getUsersEmail(3);
			if(emailRecipients!=null && emailRecipients.length!=0)
				sender.sendMail(subject, msg, emailRecipients);	
		}
		
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#setProperties(nlk.dtservice.data.dt.DTProperties)
	 */
	public void setProperties(DTProperties properties) throws DTXcp
	{
		_info.setProperties(properties);
		_dtDAO.save(this, _info, _userList);
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#shouldSendDailyDigest()
	 */
	public boolean shouldSendDailyDigest()
	{
		return _userList.shouldSendDailyDigest();
	}
	public void setUserEMailNotification(DTUserAuthenticator user,int notification) throws DTXcp
	{
		// Saves only when the list reports a change.
		if(_userList.setEMailNotification(user, notification))
		{
			_dtDAO.save(this,_info,_userList);
		}
	}
	public int getUserEmailNotification(DTUserAuthenticator user)  throws DTXcp
	{
		return _userList.getUserEMailNotification(user);
	}
	/* (non-Javadoc)
	 * @see nlk.dtservice.DiscussionThread#remove()
	 */
	public void remove() throws DTXcp
	{
		// Only storage is deleted; the service then drops the manager's cached reference to this
		// object.
		_dtDAO.delete(_projectId, _resourceInfo);
		
	}
	/**
	 * DiscussionThreadManager passes its single DAO instance to every thread it builds.
	 */
	protected DiscussionThreadDAO _dtDAO;
	protected DiscussionThreadInfo _info;
	protected MessageHeaderList _msgHeaderList;
	protected ObjectId _projectId;
	protected ResourceInfo _resourceInfo;
	protected DTUserList _userList;

}
