package nlk.acl.events;

import core.base.Module;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;

/**
 * Service request event for the CmapACLService.
 */
public class CmapACLServiceReqEvt extends ServiceRequestEvt
{
    /**
     * Null when the event is built by a constructor that takes no permission.
     */
    private String _permission;               // The permission string 
    private String _user,_password;           // The user,password pair to access the folder level ACL.
    /**
     * Both null unless the full twelve-argument constructor is used.
     */
    private String _admin,_adminPassword;     // The administrators user name,password
    private ObjectId _folderId;
    
  /**
   * Empty constructor.
   */
    public CmapACLServiceReqEvt()
    {
        // Leaves every field null; the getters return null until values are set elsewhere.
        super(null);
    }

    /**
   * A CmapACLService event without administrator credentials or permission.
   * The service name and progress reporter are not used.
   */
    public CmapACLServiceReqEvt(ServiceRequestRepEvt evt,Module ownerModule,ObjectId target,String serviceName,String funcName,ProgressReporter progress,ObjectId folderId,String user,String psswd)
    {
        // Delegates with admin, admin password and permission all null.
        this(evt,ownerModule,target,"CmapACLService",funcName,progress,folderId,user,psswd,null,null,null);
    }

    /**
   * A CmapACLService event with a permission but without administrator credentials.
   * The service name and progress reporter are not used.
   */
    public CmapACLServiceReqEvt(ServiceRequestRepEvt evt,Module ownerModule,ObjectId target,String serviceName,String funcName,ProgressReporter progress,ObjectId folderId,String user,String psswd,String permission)
    {
        this(evt,ownerModule,target,"CmapACLService",funcName,progress,folderId,user,psswd,null,null,permission);
    }

    /**
   * A CmapACLService event. The service name, reply event and progress
   * reporter are not used.
   */
    public CmapACLServiceReqEvt(ServiceRequestRepEvt evt,Module ownerModule,ObjectId target,String serviceName,String funcName,ProgressReporter progress,ObjectId folderId,String user,String psswd,String admin,String adminpass,String permission)
    {
        // The service name is always "CmapACLService", whatever serviceName holds, and the reply
        // event and progress reporter are passed on as null.
        super(null,ownerModule,target,"CmapACLService",funcName,null);
        _user = user;
        _password = psswd;
        _admin = admin;
        _adminPassword = adminpass;
        _permission = permission;
                _folderId = folderId;
    }

    public String getPermission()
    { return _permission; }

    public String getUser()
    { return _user; }

    public String getUserPassword()
    { return _password; }

    public String getAdministrator()
    { return _admin; }

    public String getAdminPassword()
    { return _adminPassword; }
    
    public ObjectId getFolderId()
    { return _folderId; }
}
