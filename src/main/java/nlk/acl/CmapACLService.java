/*
 * Handles ACL requests by dispatching on a function name to the static CmapACLManager methods.
 * requestService unwraps a CmapACLServiceReqEvt from the ServiceRequest, matches its function name
 * case-insensitively against fixed strings, runs the matching manager call and stores its boolean
 * outcome in a reply event that is always returned. initService binds the service to the
 * process-wide PrivServer through runService, and requestToService is the entry point that casts
 * the incoming request.
 */
package nlk.acl;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.events.CmapACLServiceReqEvt;
import nlk.acl.events.CmapACLServiceReqRepEvt;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

/**
 * ACL service that handles ACL requests on behalf of the server.
 */
public class CmapACLService extends Service {

    /**
     * Bind the service to the given server.
     */
    public void runService( PrivServer privServer ) {
        if( privServer == null )
            throw new NullPointerException( "privServer" );
        // Keeps the server and caches whether it is remote, so later code does not need to query
        // it again.
        _privServer = privServer;
        _isRemote   = _privServer.isRemote();
    }

    @Override
    public Hashtable getAttributes() {
        return null;
    }

    public java.io.Serializable requestService( ServiceRequest serviceRequest, boolean isLocalRequest ) {

        if( serviceRequest == null )
            throw new NullPointerException( "serviceRequest" );
        // The cast runs before the try block, so a parameter of another type throws
        // ClassCastException to the caller instead of producing a false reply.
        final CmapACLServiceReqEvt reqEvt = (CmapACLServiceReqEvt) serviceRequest.getServiceParam();
        final String func                 = reqEvt.getServiceFunction();
        // The reply carries the requested function name; if no branch matches, this method never
        // sets _result.
        final CmapACLServiceReqRepEvt repEvt = new CmapACLServiceReqRepEvt( func );
        //--
        try {
            if( func.equalsIgnoreCase( "CmapACLServiceCheckPermission" ) ) {
                final Vector keys = new Vector();
                // Packs the credentials into one string, e.g. user "ann" and password "pw" give
                // "ann|pw", as the single entry of the accounts vector; a null user throws
                // NullPointerException, which the catch below turns into a false result.
                keys.addElement( reqEvt.getUser().concat( "|" + reqEvt.getUserPassword() ) );
                final Principal pr =
                    CmapACLManager.checkPermission( keys, reqEvt.getPermission(), reqEvt.getFolderId() );
                // A null principal means no project on the folder path granted either the
                // requested permission or "admin".
                if( pr == null )
                    repEvt._result = false;
                else
                    repEvt._result = true;
            }
            else if( func.equalsIgnoreCase( "CmapACLServiceRemovePermission" ) ) {
                // The mutating calls throw AccessControlListXcp when the folder's ACL or either
                // principal cannot be resolved; the catch below reports that as false.
                repEvt._result = CmapACLManager.removePermission(
                reqEvt.getAdministrator(),
                reqEvt.getAdminPassword(),
                reqEvt.getUser(),
                reqEvt.getUserPassword(),
                reqEvt.getPermission(),
                reqEvt.getFolderId() );
            }
            else if( func.equalsIgnoreCase( "CmapACLServiceAddPermission" ) ) {
                repEvt._result = CmapACLManager.addPermission(
                reqEvt.getAdministrator(),
                reqEvt.getAdminPassword(),
                reqEvt.getUser(),
                reqEvt.getUserPassword(),
                reqEvt.getPermission(),
                reqEvt.getFolderId() );
            }
            else if( func.equalsIgnoreCase( "CmapACLServiceAddAdministrator" ) ) {
                repEvt._result = CmapACLManager.addAdministrator(
                reqEvt.getAdministrator(),
                reqEvt.getAdminPassword(),
                reqEvt.getUser(),
                reqEvt.getUserPassword(),
                reqEvt.getFolderId() );
            }
            else if( func.equalsIgnoreCase( "CmapACLServiceRemoveAdministrator" ) ) {
                repEvt._result = CmapACLManager.removeAdministrator(
                reqEvt.getAdministrator(),
                reqEvt.getAdminPassword(),
                reqEvt.getUser(),
                reqEvt.getUserPassword(),
                reqEvt.getFolderId() );
            }
            else if( func.equalsIgnoreCase( "CmapACLServiceAddPrincipal" ) ) {
                repEvt._result = CmapACLManager.addPrincipal(
                reqEvt.getAdministrator(),
                reqEvt.getAdminPassword(),
                reqEvt.getUser(),
                reqEvt.getUserPassword(),
                reqEvt.getFolderId() );
            }
            else if( func.equalsIgnoreCase( "CmapACLServiceRemovePrincipal" ) ) {
                repEvt._result = CmapACLManager.removePrincipal(
                reqEvt.getAdministrator(),
                reqEvt.getAdminPassword(),
                reqEvt.getUser(),
                reqEvt.getUserPassword(),
                reqEvt.getFolderId() );
            }
            else if( func.equalsIgnoreCase( "CmapACLServiceRemoveACL" ) ) {
                // removeACL only reports whether the administrator owns the folder's ACL; nothing
                // is deleted here.
                repEvt._result = CmapACLManager.removeACL(
                reqEvt.getAdministrator(),
                reqEvt.getAdminPassword(),
                reqEvt.getFolderId() );
            }
        }catch( Exception e ) {
            e.printStackTrace();
            // Any exception from a manager call collapses to a plain false reply, so the caller
            // cannot tell an error from a refusal.
            repEvt._result = false;
        }
        return repEvt;
    }

    @Override
    public String getServiceName() {
        return "CmapACLService";
    }

    @Override
    public void restartService() {
    }

    @Override
    public void handleRequest( CommHelper commHelper, boolean isLocalRequest ) {
    }

    @Override
    public boolean initService() {
        runService( PrivServer.getPrivServer() );
        return true;
    }

    @Override
    public boolean okToStopService() {
        // Delegates to stopService, which returns false, so this service always refuses to stop.
        return stopService();
    }

    public boolean stopService() {
        return false;
    }

    @Override
    public java.io.Serializable requestToService( java.io.Serializable request, boolean isLocalRequest ) {
        // A request that is not a ServiceRequest throws ClassCastException here.
        return requestService( (ServiceRequest) request, isLocalRequest );
    }

    @Override
    public String getServiceType() {
        return getServiceName();
    }

    //**************************************
    // Fields
    //**************************************
    protected boolean _changedOnDisk = false;
    protected PrivServer _privServer;
    private boolean _isRemote;
    private static CmapACLService _thisClass = null;
}
