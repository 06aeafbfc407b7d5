/*
 * Captures one auditable operation and turns it into an XML "event" element for the audit log. The
 * constructor reads client, operation and resource details from a service-parameter table, then
 * refines the event type using the logical operation. For example, an add that belongs to a copy
 * becomes "copy", and a replace during a save becomes "add". setSource and setDestination resolve
 * ids into backslash-separated paths relative to the server root, using the shared
 * AuditService._privServer and ProjectManager lookups. toXML then writes the type, the time of the
 * call, client info, source and destination details, and any collaboration message or session
 * master.
 */
package nlk.audit;

import java.util.Date;
import java.util.Hashtable;

import nlk.base.ClientInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.ProjectManager;

/**
 * Object to capture audit information and xml-ize it for the Audit Logger
 */
public class AuditEvent
{
// Enumeration of the different types of auditable events
	public static final String  AE_TYPE_ADD = "add";
	public static final String  AE_TYPE_NEW = "new";
	public static final String  AE_TYPE_RENAME = "rename";
	public static final String  AE_TYPE_REPLACE = "replace";
	public static final String  AE_TYPE_MOVE = "move";
	public static final String  AE_TYPE_SAVE = "save";
	public static final String  AE_TYPE_COPY = "copy";
	
	public static final String  AE_TYPE_DELETE = "delete";
	public static final String  AE_TYPE_OPEN = "read";
	
	public static final String  AE_TYPE_PERMISSION = "permission";
	public static final String  AE_TYPE_META = "meta";
	public static final String  AE_TYPE_SYNCOLLAB_JOIN = "collab-join";
	public static final String  AE_TYPE_SYNCOLLAB_LEAVE = "collab-leave";
	public static final String  AE_TYPE_SYNCOLLAB_MSG = "collab-msg";

	
	
	
	/**
	 * Starts as the type passed to the constructor and may be rewritten there to one of the
	 * AE_TYPE_* values or to the logical operation's name.
	 */
	protected String			_eventType = null;
    
    /**
     * Stays null unless a replace event was seen; toXML writes it as a replace attribute.
     */
    private String              _replace = null;
        
	private ObjectId		    _srcServerId = null;
	private ObjectId            _srcFolderId = null;
	private ObjectId            _srcResourceId = null;
	private ResourceInfo        _srcResourceInfo = null;
	private String              _srcResourcePath = null;
 
	private ObjectId		    _destServerId = null;
	private ObjectId            _destFolderId = null;
	private ObjectId            _destResourceId = null;
	private ResourceInfo        _destResourceInfo = null;
    private String              _destResourcePath = null;
	
	protected ClientInfo    	_clientInfo = null;
    protected LogicalOperationInfo _logicalOperation = null;
    
	protected String			_synCollabMsgContent = null;
	protected ClientInfo		_synCollabSessionMaster = null;
	
    protected boolean           _folder = false;
	
	/**
	 * constructor
	 * 
	 * @param type
	 */
	public AuditEvent(String type, boolean folder, Hashtable serviceParam)
    {
        _eventType = type;
        _folder = folder;

        // A null table leaves client, operation and both resource infos null, so only the
        // meta-to-rename check and nothing else can follow.
        if (serviceParam != null)
        {
            _clientInfo = (ClientInfo) serviceParam.get("client.info");
            _logicalOperation = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
        
            _srcResourceInfo = (ResourceInfo) serviceParam.get("src.resource.info");
            // The source info is looked up under three keys in turn, and the first non-null one
            // wins.
            if (_srcResourceInfo == null)
            {
                _srcResourceInfo = (ResourceInfo) serviceParam.get("resource.info");
                if (_srcResourceInfo == null)
                    _srcResourceInfo = (ResourceInfo) serviceParam.get("resource.info.key");
            }
            _destResourceInfo = (ResourceInfo) serviceParam.get("dst.resource.info");

            // The collaboration fields are filled only for the matching collaboration event types;
            // any other type leaves them null.
            if (_eventType.equals(AE_TYPE_SYNCOLLAB_MSG))
                _synCollabMsgContent = (String) serviceParam.get("collab-message-body");
            else if (_eventType.equals(AE_TYPE_SYNCOLLAB_JOIN) || _eventType.equals(AE_TYPE_SYNCOLLAB_LEAVE))
                _synCollabSessionMaster = (ClientInfo) serviceParam.get("collab-session-master");
        }
		
        // A meta event whose source and destination infos carry different resource names is
        // recorded as a rename, with the destination taken from the destination info.
        if (_eventType.equals(AuditEvent.AE_TYPE_META) &&
            (_srcResourceInfo != null && _destResourceInfo != null) &&
            !_srcResourceInfo.getResourceName().equals(_destResourceInfo.getResourceName())
            )
        {
            _eventType = AuditEvent.AE_TYPE_RENAME;
            
            setDestination(_destResourceInfo.getCachedServerId(), _destResourceInfo.getCachedProjectId(), _destResourceInfo.getResourceId());
        }
		
        // if no logical operation then we're done with the contructor
		if (_logicalOperation == null)
            return;
			
		// set the right event type, use the  logical operation type
		if (_eventType.equals(AuditEvent.AE_TYPE_ADD))
		{
            // check to see if this add is a copy
			if (_logicalOperation._operation.equals(AE_TYPE_COPY))
				_eventType = AE_TYPE_COPY;
			else if (_logicalOperation._operation.equals(AE_TYPE_MOVE))
				_eventType = AE_TYPE_MOVE;
			else if (_logicalOperation._operation.equals(AE_TYPE_SAVE) && _logicalOperation._srcResourcePath != null)
				_eventType = AE_TYPE_SAVE;	// if the resource name is null then this save must have been a 'save as' operation
		}
        else if (_eventType.equals(AuditEvent.AE_TYPE_DELETE))
        {
            // check for delete as part of move
            if (_logicalOperation._operation.equals(AE_TYPE_MOVE))
                _eventType = AE_TYPE_MOVE;
        }
        else if (_eventType.equals(AuditEvent.AE_TYPE_REPLACE))
        {
            // a replace from a save operation is recorded as an add
            if(_logicalOperation._operation.equals(AE_TYPE_SAVE))
                _eventType = AE_TYPE_ADD;
            else
                _eventType = _logicalOperation._operation;
            
            // The replace flag is set whichever type results. For example, "replace" with
            // operation "move" becomes type "move" with replace="true".
            _replace = "true";
        }
        else if (_eventType.equals(AE_TYPE_SAVE))
        {
            // save events keep their type
        }
	
        // Operation references are applied last, so they override the destination set for a rename
        // above.
        if (_logicalOperation._srcResourceReference != null)
            setSource(
                    _logicalOperation._srcResourceReference.getServerId(),
                    _logicalOperation._srcResourceReference.getProjectId(),
                    _logicalOperation._srcResourceReference.getResourceId()
                    );
        if (_logicalOperation._dstResourceReference != null)
            setDestination(
                    _logicalOperation._dstResourceReference.getServerId(),
                    _logicalOperation._dstResourceReference.getProjectId(),
                    _logicalOperation._dstResourceReference.getResourceId()
                    );
	}
	
	/**
	 * Set the source details of the audit event
	 * 
	 * @param srcServerId
	 * @param srcFolderId
	 * @param srcResourceId
	 */
	public void setSource(ObjectId srcServerId, ObjectId srcFolderId, ObjectId srcResourceId)
	{
	    // Path resolution prefers, in order: a non-empty path from the logical operation, the bare
	    // filename for a remote server, and otherwise a path looked up locally from the folder id.
	    _srcServerId = srcServerId;
	    _srcFolderId = srcFolderId;
	    _srcResourceId = srcResourceId;
        
        if(_logicalOperation != null)
            _srcResourcePath = _logicalOperation._srcResourcePath;
        // if the path was specified in the logical operation info then just use it
        if(_srcResourcePath != null && _srcResourcePath.length() != 0)
        {
            // since we don't have the resource info just use the given path
            _srcResourcePath = _srcResourcePath.replace('/', '\\');
        }
        else if(_srcServerId != null && !_srcServerId.equals(AuditService._privServer.getServerId()))
        {
            // remote server, no path info
            if(_srcResourceInfo != null)
            {
                // For a remote server without resource info, the path stays null.
                _srcResourcePath = _srcResourceInfo.getFilename();
            }
        }
        else
        {
            // get the resource path from the id
            String resourceName = "";
            if(_srcResourceInfo == null)
            {
                try
                {
                    // The folder-and-resource lookup is tried first; if it throws, the
                    // resource-only lookup is tried; if that also fails, a message is printed and
                    // the info stays null.
                    _srcResourceInfo = AuditService._privServer.getResourceInfo(srcFolderId, srcResourceId);
                }
                catch(Exception e)
                {
                    try
                    {
                        _srcResourceInfo = AuditService._privServer.getResourceInfo(srcResourceId);
                    }
                    catch(Exception ee)
                    {
                        System.out.println("AuditEvent::setSource() error getting resourceInfo. " + ee.getMessage());
                    }
                }
            }
			
            if(_srcResourceInfo != null)
                resourceName = _srcResourceInfo.getFilename();
			
			//Start with root path of the server
			String rootFolderPath = AuditService._privServer.getRootFolderPath();
			try 
			{
			    ProjectManager.getIndexedDirs();
			    // Any exception in this block, including a null pathname failing at substring,
			    // falls through to the resource-id lookup below.
			    _srcResourcePath = ProjectManager.findPathname(_srcFolderId);
				
				// Removes the root prefix by its length. For example, root "D:\srv" (6 chars) and
				// folder "D:\srv\proj" give "\proj", and then "\proj\a.txt".
				_srcResourcePath = _srcResourcePath.substring(rootFolderPath.length());
				
				_srcResourcePath = _srcResourcePath + "\\" + resourceName;
			}
			catch (Exception r) 
			{
				_srcResourcePath = ProjectManager.findResourcePathname(_srcResourceId);
				if(_srcResourcePath != null)
					_srcResourcePath = _srcResourcePath.substring(rootFolderPath.length());				
				else
					_srcResourcePath = "Path not found\\" + resourceName;
                
			}	
            // All forward slashes become backslashes, so later splitting on '\\' works.
            _srcResourcePath = _srcResourcePath.replace('/', '\\');
        }
	}
    
    /**
     * Returns the text from the last backslash onward, including that backslash: "\proj\a.txt"
     * gives "\a.txt". A path with no backslash is returned whole, and a null or empty path gives
     * "".
     */
    public String getSrcResourceName()
    {
        if ((_srcResourcePath == null) || (_srcResourcePath.length() == 0))
            return "";
        
        int i = _srcResourcePath.lastIndexOf('\\');
        if (i == -1)
            i = 0;
        
        return _srcResourcePath.substring(i);
    }
	
	public ObjectId getSourceServerId()
	{
		return _srcServerId;
	}
	
	public String getSourceResourcePath()
	{
		return _srcResourcePath;
	}
	
	public ObjectId getSourceResourceId()
	{
		return _srcResourceId;
	}
	
	/**
	 * Builds an absolute file path by joining the server root with the source path. A leading
	 * server name and the one character after it are dropped first: with server "S",
	 * "S\proj\a.txt" becomes root + "proj\a.txt". The method needs setSource to have produced a
	 * non-null path.
	 */
	public String getFilePathToSourceResource()
	{
		// Start at the server root path
		String filePath = AuditService._privServer.getRootFolderPath();
		// strip a leading server name from the source path
		if(_srcResourcePath.startsWith(AuditService._privServer.getServerName()))
			filePath = filePath + _srcResourcePath.substring(AuditService._privServer.getServerName().length() + 1);
		else				
			filePath = filePath + _srcResourcePath;
		  
		filePath.lastIndexOf('.');

		return filePath;
	}
    
	/**
	 * Looks the resource up again by id and returns only the part after the last separator. If the
	 * lookup throws, the trace is printed and null is returned.
	 */
	public String getSourceResourceFilename()
	{
		String resourceFilename = null;

		try 
		{
		  resourceFilename = ProjectManager.findResourcePathname(_srcResourceId);

		  resourceFilename = resourceFilename.replace('/', '\\');		  
		  resourceFilename = resourceFilename.substring(resourceFilename.lastIndexOf('\\') + 1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return resourceFilename;
	}
	
	
	public ObjectId getDestinationServerId()
	{
		return _destServerId;
	}
	
	public String getDestinationResourcePath()
	{
		return _destResourcePath;
	}
	
	public ResourceInfo getDestinationResourceInfo()
	{
		return _destResourceInfo;
	}
	
    public ResourceInfo getSourceResourceInfo()
    {
        return _srcResourceInfo;
    }
    
	/**
	 * Resolves the destination path by the same rules as setSource, using the destination fields
	 * and _dstResourcePath.
	 */
	public void setDestination(ObjectId destServerId, ObjectId destFolderId, ObjectId destResourceId)
	{
		_destServerId = destServerId;
		_destFolderId = destFolderId;
		_destResourceId = destResourceId;
		
        if(_logicalOperation != null)
            _destResourcePath = _logicalOperation._dstResourcePath;
		// if the path was specified in the logical operation info then just use it
		if(_destResourcePath != null && _destResourcePath.length() != 0)
		{
			// since we don't have the resource info just use the given path
            _destResourcePath = _destResourcePath.replace('/', '\\');
		}
		else if(_destServerId != null && !_destServerId.equals(AuditService._privServer.getServerId()))
		{
			// remote server, no path info
			if(_destResourceInfo != null)
			{
				_destResourcePath = _destResourceInfo.getFilename();
			}
		}
		else
		{
			// get the resource path from the id
			String resourceName = "";
			if(_destResourceInfo == null)
			{
				try
				{
					_destResourceInfo = AuditService._privServer.getResourceInfo(destFolderId, destResourceId);
				}
				catch(Exception e)
				{
					try
					{
						_destResourceInfo = AuditService._privServer.getResourceInfo(destResourceId);
					}
					catch(Exception ee)
					{
						System.out.println("AuditEvent::setSource() error getting resourceInfo. " + ee.getMessage());
					}
				}
			}
			
			if(_destResourceInfo != null)
				resourceName = _destResourceInfo.getFilename();
			
			//Start with root path of the server
			String rootFolderPath = AuditService._privServer.getRootFolderPath();
			try 
			{
				_destResourcePath = ProjectManager.findPathname(_destFolderId);

				_destResourcePath = _destResourcePath.substring(rootFolderPath.length());
				
				_destResourcePath = _destResourcePath + "\\" + resourceName;
			}
			catch (Exception r) 
			{
				_destResourcePath = ProjectManager.findResourcePathname(_destResourceId);
				if(_destResourcePath != null)
					_destResourcePath = _destResourcePath.substring(rootFolderPath.length());				
				else
					_destResourcePath = "Path not found\\" + resourceName;
			}	
            // Slashes are normalized here just as for the source, so both paths use backslashes in
            // the XML.
            _destResourcePath = _destResourcePath.replace('/', '\\');
		}
	}	
	
	/**
	 * Convert the audit event to xml
	 * 
	 * @return the event as an xml string
	 */
	public String toXML(String seqNum)
	{
		// The sequence number is inserted as given, while the event type goes through escapeXml.
		StringBuffer xml = new StringBuffer("<event id=\"" + seqNum + "\" type=\"" + escapeXml(_eventType) + "\"");
        if(_replace != null)
            xml.append(" replace=\"" + _replace + "\"");
        if(_folder)
            xml.append(" folder=\"true\"");
        xml.append(">");
		
		// The date is the time toXML is called, not the time the event object was built.
		xml.append("<date>" + (new Date()).toString() + "</date>");
		
		if (_clientInfo != null)
			xml.append(_clientInfo.toXML(false, false, false));
		
		// generate source xml
	  if(_srcServerId != null ||
            _srcFolderId != null ||
            _srcResourceId != null ||
            _srcResourceInfo != null ||
            _srcResourcePath != null)
        {
            String srcDesc = getResourceDetailXML(_srcServerId, _srcFolderId, _srcResourceId, _srcResourceInfo, _srcResourcePath);
            // A source element is written only when the detail text is non-empty. If only the
            // resource info is set, the detail is "" and the element is left out.
            if(srcDesc != null && srcDesc.length()>0) {
				xml.append("<resource role=\"source\">");
				xml.append(srcDesc);
				xml.append("</resource>");
			 }
        }

        // generate destination xml
        if(_destServerId != null ||
            _destFolderId != null ||
            _destResourceId != null ||
            _destResourceInfo != null ||
            _destResourcePath != null)
        {
            // Unlike the source, the destination element is written whenever any destination field
            // is set, even if its detail text is empty.
            xml.append("<resource role=\"dest\">");
            xml.append(getResourceDetailXML(_destServerId, _destFolderId, _destResourceId, _destResourceInfo, _destResourcePath));
            xml.append("</resource>");
        }

        if(_synCollabMsgContent != null)
        {
            xml.append("<message>");
            xml.append(escapeXml(_synCollabMsgContent));
            xml.append("</message>");
        }
        if(_synCollabSessionMaster != null)
        {
            xml.append("<collab-master>");
            xml.append(_synCollabSessionMaster.toXML(false, false, false));
            xml.append("</collab-master>");
        }
		xml.append("</event>");
		return xml.toString();
	}
    
    
    /**
     * Writes, in order, server-id (only when it differs from the local server), folder-id, res-id
     * and res-path. Only the path is escaped; the ids are written through their string form.
     */
    private String getResourceDetailXML(ObjectId serverId, ObjectId folderId, ObjectId resId, ResourceInfo resInfo, String resPath)
    {
        StringBuffer xml = new StringBuffer(1024);
  
        // server id
        if(serverId != null && !serverId.equals(AuditService._privServer.getServerId()))
            xml.append("<server-id>"+serverId+"</server-id>");
        
        // folder id
        if(folderId != null)
            xml.append("<folder-id>"+folderId+"</folder-id>");
        
        // resource 
        if(resId != null)
            xml.append("<res-id>"+resId+"</res-id>");
        
        // resource path
        if(resPath != null)
        {
            xml.append("<res-path>");
            xml.append(escapeXml(resPath));
            xml.append("</res-path>");
        }
                
        return xml.toString();
    }

    /**
     * Escapes the five XML special characters, so "a<b&c" becomes "a&lt;b&amp;c". A null input
     * returns null.
     */
    private static String escapeXml(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
