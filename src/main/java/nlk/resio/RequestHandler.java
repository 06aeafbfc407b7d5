package nlk.resio;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.utils.AppSettings;

import nlk.acl.xml.XmlProfileHelper;
import nlk.base.AccountPassword;
import nlk.base.ObjectId;
import nlk.basic.BasicMod;
import nlk.cmapSrvLoc.ServerInfo;
import edu.cyverix.io.CommException;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.CMQueryToken;
import nlk.util.ACLXcpHelper;
import nlk.util.ServerList;

import us.quadenia.net.NormalSocketFactory;
import us.quadenia.net.HTTPSockets.HTTPSocketFactory;

/**
 * The client's way to a server's services: finds the server of an id in the server list, wraps
 * the parameters in a ServiceRequest with the accounts known for that server (the ones given
 * during this session and the ones remembered in the profile), sends it and unwraps the answer.
 * An exception answered by the server is thrown here. A request to this process's own local
 * server is answered in process.
 */
public class RequestHandler
{
    private RequestHandler()
    {
    }

    // ------------------------------------------------------------------ requests

    public static Object sendServerRequest(ObjectId serverId, String serviceName, Serializable serviceParam)
        throws GenericXcp
    {
        return sendServerRequest(serverId, serviceName, serviceParam, new ACLXcpHelper(false));
    }

    public static Object sendServerRequest(ObjectId serverId, String serviceName, Serializable serviceParam,
                                           ACLXcpHelper aclXcpHelper) throws GenericXcp
    {
        return sendServerRequest(serverId, serviceName, serviceParam, aclXcpHelper, null);
    }

    /** A request that cancelRequest(token) can stop. */
    public static Object sendServerRequest(ObjectId serverId, String serviceName, Serializable serviceParam,
                                           CMQueryToken token) throws GenericXcp
    {
        return sendServerRequest(serverId, serviceName, serviceParam, new ACLXcpHelper(false), token);
    }

    /**
     * When the server refuses the request for lack of permission, the user is asked for an
     * account as aclXcpHelper says (a null helper asks with the default message; the forms
     * without a helper never ask) and the request is sent again with it; an account the server
     * does not accept is asked for again, while one it accepts that lacks the permission ends the
     * request with the refusal. The account the request then succeeds with is kept for the
     * session, and in the profile unless the user asked to remember it only for the session.
     */
    public static Object sendServerRequest(ObjectId serverId, String serviceName, Serializable serviceParam,
                                           ACLXcpHelper aclXcpHelper, CMQueryToken token) throws GenericXcp
    {
        // Both ids are checked before any work, so a missing argument fails here and never reaches
        // the server or the prompt.
        if (serverId == null)
            throw new NullPointerException("serverId");
        if (serviceName == null)
            throw new NullPointerException("serviceName");
        ServiceRequest request = makeRequest(serverId, serviceParam);

        Object result;
        AccountPassword given = null;
        while (true)
        {
            try
            {
                // The process's own local server answers in process, but only when it is not
                // remote and has this very id. Any other server is looked up in the server list.
                PrivServer local = PrivServer.getPrivServer();
                if (local != null && !local.isRemote() && serverId.equals(local.getServerId()))
                    result = unwrap(local.requestToService(serviceName, request, true));
                else
                {
                    ServerInfo si = ServerList.getServerList().getServerInfo(serverId);
                    if (si == null)
                        throw new ResioXcp(ResioXcp.SERVER_NOT_FOUND, serverId.toString());
                    result = unwrap(send(si, serviceName, request, token));
                }
                // The loop ends only on a successful answer. Every other way out is a throw.
                break;
            }
            catch (ResioXcp xcp)
            {
                // An account that was given and that the sign-in accepts, yet is still refused,
                // lacks the permission. Asking again would not help, so the refusal is thrown.
                if (xcp.getCode() != ResioXcp.ACCESS_DENIED
                    || (given != null && accepted(serverId, given, xcp.getFolderId())))
                    throw xcp;
                // The last argument tells the prompt whether an account was already given for this
                // request and refused.
                AccountPassword ap = BasicMod.promptForAccountPassword(aclXcpHelper, serverId, xcp.getFolderId(),
                                                                       xcp.getPermission(), given != null);
                if (ap == null)
                    throw xcp;
                given = ap;
                // The request is rebuilt from the session and profile accounts, so only the latest
                // given account is added and earlier refused ones are not carried along.
                request = makeRequest(serverId, serviceParam);
                Vector pair = new Vector(2);
                pair.add(ap._account);
                pair.add(ap._password);
                // At index 0 the given account comes before every account known for the server.
                request.getAccountsList().insertElementAt(pair, 0);
            }
        }
        // Only an account the user gave at the prompt is kept. An account passed in serviceParam
        // is handled by rememberAccount.
        if (given != null)
            keepAccount(serverId, given);
        rememberAccount(serverId, serviceParam);
        return result;
    }

    /**
     * Whether the server accepts an account in a folder: the server refuses a wrong account and
     * an account without the permission alike, so its sign-in (authenticateUser) tells them apart.
     */
    private static boolean accepted(ObjectId serverId, AccountPassword ap, ObjectId folderId)
    {
        // This request has String account and password entries. When it succeeds, rememberAccount
        // keeps the account for the session, unless it is guest.
        Hashtable h = new Hashtable();
        h.put("function.name", "authenticateUser");
        h.put("account", ap._account);
        h.put("password", ap._password);
        if (folderId != null)
            h.put("folder.id", folderId);
        try
        {
            sendServerRequest(serverId, "Resource", h);
            return true;
        }
        catch (GenericXcp refused)
        {
            // Any refusal or failure of the sign-in counts as not accepted.
            return false;
        }
    }

    /** An account the user gave for a server: kept for the session, and in the profile if persisted. */
    private static void keepAccount(ObjectId serverId, AccountPassword ap)
    {
        addTransientAccount(serverId, ap._account, ap._password);
        // An account remembered only for the session stays out of the profile.
        if (!ap._isPersisted)
            return;
        try
        {
            XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory()).addPrincipal(ap._account, ap._password,
                                                                                               serverId);
        }
        catch (Exception xcp)
        {
            // A profile that cannot be written does not fail the request, because the account is
            // already kept for the session.
            System.err.println("RequestHandler: the account could not be kept in the profile: " + xcp);
        }
    }

    /** An account that a request succeeded with is used again for this server during the session. */
    private static void rememberAccount(ObjectId serverId, Serializable serviceParam)
    {
        if (!(serviceParam instanceof Hashtable))
            return;
        Hashtable h = (Hashtable) serviceParam;
        Object account = h.get("account");
        Object password = h.get("password");
        // The guest account is never remembered, since getAccountsList already falls back to it.
        if (account instanceof String && password instanceof String && !"guest".equalsIgnoreCase((String) account))
            addTransientAccount(serverId, (String) account, (String) password);
    }

    /** A request to the server described by serverInfo (one that need not be in the server list). */
    public static Object sendServerRequest(ServerInfo serverInfo, String serviceName, Serializable serviceParam,
                                           ACLXcpHelper aclXcpHelper, CMQueryToken token) throws GenericXcp
    {
        if (serverInfo == null)
            throw new NullPointerException("serverInfo");
        // Without a server id, the request carries an empty accounts list, not the guest account.
        // This form neither asks for an account nor answers from the local server.
        ObjectId serverId = (serverInfo.getServerId() != null) ? new ObjectId(serverInfo.getServerId()) : null;
        ServiceRequest request = makeRequest(serverId, serviceParam);
        return unwrap(send(serverInfo, serviceName, request, token));
    }

    /** Stops the requests sent with token (their connections are closed). */
    public static void cancelRequest(CMQueryToken token)
    {
        if (token != null)
            token.cancel();
    }

    /** A connection to a service that speaks its own protocol (the caller closes it). */
    public static CommHelper talkToService(ObjectId serverId, String serviceName) throws GenericXcp
    {
        ServerInfo si = ServerList.getServerList().getServerInfo(serverId);
        if (si == null)
            throw new ResioXcp(ResioXcp.SERVER_NOT_FOUND, serverId.toString());
        return RequestSender.talkToService(si, serviceName);
    }

    private static ServiceRequest makeRequest(ObjectId serverId, Serializable serviceParam)
    {
        // The accounts come from getAccountsList, so the list is never empty for a known id.
        Vector accounts = (serverId != null) ? getAccountsList(serverId) : new Vector();
        String userId = "guest";
        String password = "guest";
        if (serviceParam instanceof Hashtable)
        {
            Hashtable h = (Hashtable) serviceParam;
            // Both entries must be Strings. Otherwise the request goes as guest/guest.
            if (h.get("account") instanceof String && h.get("password") instanceof String)
            {
                userId = (String) h.get("account");
                password = (String) h.get("password");
            }
        }
        ServiceRequest request = new ServiceRequest(getClientId(), accounts, userId, password, serviceParam);
        request.setDeveloperVersion();
        return request;
    }

    private static Object send(HostConnectionInfo hci, String serviceName, ServiceRequest request, CMQueryToken token)
        throws GenericXcp
    {
        // Without a token, the request uses RequestSender's own handling and cannot be cancelled.
        if (token == null)
            return RequestSender.sendServiceRequest(hci, serviceName, request);
        // A token already cancelled stops the request before any connection is made.
        if (token.isCanceled())
            throw new CommException("request canceled");
        CommHelper helper = new CommHelper();
        Socket s = null;
        try
        {
            // No timeout is set here, so only a cancel stops a request that hangs.
            s = RequestSender.getSocketCreator().createSocket(hci, RequestSender.NO_TIMEOUT);
            final Socket sock = s;
            java.io.Closeable closer = sock::close;
            // Registering the close lets cancel() close this socket and break a blocked read.
            token.addConnection(closer);
            try
            {
                helper.initSocket(s);
                helper.sendLine("ProcessServiceRequest:" + serviceName);
                helper.sendObject(request);
                return helper.receiveObject();
            }
            finally
            {
                // The close is unregistered before returning, so a later cancel does not touch a
                // finished request.
                token.removeConnection(closer);
            }
        }
        catch (IOException xcp)
        {
            // A read broken by a cancel is reported as a cancel, not as a failed connection.
            if (token.isCanceled())
                throw new CommException("request canceled");
            CommException cx = new CommException("service request to " + serviceName + " at " + hci.getKey()
                                                 + " failed: " + xcp.getMessage());
            cx.initCause(xcp);
            throw cx;
        }
        finally
        {
            // The connection is closed on every way out, including a cancel and a failure.
            helper.closeConnection();
        }
    }

    /** The value of a ServiceResponse; an exception answered by the server is thrown. */
    private static Object unwrap(Object reply) throws GenericXcp
    {
        // An exception sent back by the server is thrown as it is. Any other Throwable is wrapped
        // in a ResioXcp at the end.
        if (reply instanceof GenericXcp)
            throw (GenericXcp) reply;
        if (reply instanceof ServiceResponse)
        {
            Object value = ((ServiceResponse) reply).getReturnValue();
            if (value instanceof GenericXcp)
                throw (GenericXcp) value;
            if (value instanceof ServiceResponse)
                return value;
            return value;
        }
        if (reply instanceof Throwable)
            throw new ResioXcp((Throwable) reply);
        return reply;
    }

    // ------------------------------------------------------------------ accounts

    /** Remembers an account for the server for this session. */
    public static void addTransientAccount(ObjectId serverId, String account, String password)
    {
        if (serverId == null || account == null || password == null)
            return;
        synchronized (_transientAccounts)
        {
            // Accounts are keyed by the id's string form, the same key getAccountsList reads.
            Vector v = (Vector) _transientAccounts.get(serverId.toString());
            if (v == null)
            {
                v = new Vector();
                _transientAccounts.put(serverId.toString(), v);
            }
            for (int i = 0; i < v.size(); i++)
            {
                Vector pair = (Vector) v.elementAt(i);
                if (account.equals(pair.elementAt(0)))
                {
                    // The same account given again replaces its password, so each account appears
                    // once per server.
                    pair.setElementAt(password, 1);
                    return;
                }
            }
            Vector pair = new Vector(2);
            pair.add(account);
            pair.add(password);
            v.add(pair);
        }
    }

    /** Forgets the accounts given during this session. */
    public static void resetTransientAccounts()
    {
        synchronized (_transientAccounts)
        {
            _transientAccounts.clear();
        }
    }

    /**
     * The accounts known for a server: those of this session, then those remembered in the
     * profile, as (account, password) Vectors; the guest account when there is none.
     */
    public static Vector getAccountsList(ObjectId serverId)
    {
        Vector result = new Vector();
        if (serverId == null)
            return result;
        synchronized (_transientAccounts)
        {
            Vector v = (Vector) _transientAccounts.get(serverId.toString());
            if (v != null)
                for (int i = 0; i < v.size(); i++)
                    result.add(new Vector((Vector) v.elementAt(i)));
        }
        try
        {
            // A failure reading the profile leaves only the session accounts.
            Vector remembered = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory()).getPrincipals(serverId);
            for (int i = 0; i < remembered.size(); i++)
                if (!result.contains(remembered.elementAt(i)))
                    result.add(remembered.elementAt(i));
        }
        catch (Throwable t)
        {
            // no profile
        }
        // with no account of its own for the server, the client asks as a guest
        if (result.isEmpty())
        {
            Vector guest = new Vector(2);
            guest.add("guest");
            guest.add("guest");
            result.add(guest);
        }
        return result;
    }

    /** The id this client sends with its requests (the setting client.id, or one made for this run). */
    public static synchronized ObjectId getClientId()
    {
        if (_clientId == null)
        {
            AppSettings s = PrivServer.getAppSettings();
            Object id = (s != null) ? s.get("client.id") : null;
            // The id is made once and kept for the whole run, so every request carries the same
            // id.
            _clientId = (id != null) ? new ObjectId(id.toString()) : new ObjectId();
        }
        return _clientId;
    }

    // ------------------------------------------------------------------ socket factories

    /** Direct connections first, then the HTTP tunnel through the server's web server. */
    public static void setDefaultSocketFactory()
    {
        setDefaultSocketFactory(PrivServer.getAppSettings());
    }

    /**
     * Sets how connections to servers are made: directly, and, unless the setting
     * connection.http.tunnel is "false", through the server's web server when a direct connection
     * fails.
     */
    public static void setDefaultSocketFactory(AppSettings settings)
    {
        Vector factories = new Vector();
        // The factories are tried in this order, so the HTTP tunnel is only a fallback.
        factories.add(new NormalSocketFactory());
        Object tunnel = (settings != null) ? settings.get("connection.http.tunnel") : null;
        // A missing setting, or missing settings, leaves the tunnel on. Only "false", in any case
        // and surrounding space, turns it off.
        if (tunnel == null || !"false".equalsIgnoreCase(tunnel.toString().trim()))
            factories.add(new HTTPSocketFactory());
        RequestSender.getSocketCreator().setSocketFactories(factories);
    }

    private static final Hashtable _transientAccounts = new Hashtable();
    private static ObjectId _clientId;
}
