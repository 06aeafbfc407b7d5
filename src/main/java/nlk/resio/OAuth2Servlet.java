package nlk.resio;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

import us.quadenia.util.Base64Decoder;
import us.quadenia.util.Base64FormatException;

/**
 * Issues OAuth2 access tokens for password and client credentials grants.
 */
public class OAuth2Servlet  extends HttpServlet {
    
    /**
     * Defaults to off. A "password" grant is then treated as an unsupported grant type and
     * answered with 400, not 403.
     */
    private boolean _allowPasswordGrant    = false;
    
    /**
     * Failures are logged and swallowed, so the servlet still serves requests with whatever was
     * loaded. An empty client list accepts any client_id, and the password grant stays off if the
     * failure comes before the flag is read.
     */
    public synchronized void init(ServletConfig config) throws ServletException {

        try {
            System.out.println("OAuth2Servlet initializing.");
            super.init(config);
            
            // comma separated whitelist of allowed client ids
            String clients = (String)PrivServer.getAppSettings().get("oauth.clients"); 
            if (clients != null) {
                StringTokenizer tokenizer = new StringTokenizer(clients, ",");
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken().trim();
                    if (token.length() > 0) {
                        _clients.add(token);
                    }
                }
            }

            // Boolean.valueOf is true only for "true" in any letter case. A missing or other value
            // gives false.
            _allowPasswordGrant = Boolean.valueOf((String) PrivServer.getAppSettings().get("oauth.grant.password.allow"));
        } catch (Exception e) {
            System.out.println("OAuth2Servlet.init() failed");
            e.printStackTrace();
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        System.out.println("OAuth2Servlet: doGet() called");
    }

    /**
     * Initialised at construction, before init() fills it. It is written once during init and only
     * read afterwards. Empty means no client restriction.
     */
    private HashSet<String> _clients = new HashSet<>();
    
    /**
     * Servlet consumes OAuth2 standard format requests and returns OAuth2 standard responses
     * 
     * Supported grants:
     * - Resource owner password credentials grant (password)
     * - Client credentials grant               (client_credentials)
     * 
     * Validations performed:
     * - EITHER via LDAP authentication
     * - OR via standard authentication
     * - Client credentials grant
     * -- HTTP Basic Authention header "Authorization : Basic <Base 64 encoded clientId:clientSecret>" 
     * -- OR request parameters client_id=<clientId> and client_secret=<clientSecret>
     *
     * @param req Standard OAuth2 http request
     * @param res Standard OAuth2 http response
     *
     * @throws ServletException
     * @throws IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        System.out.println("OAuth2Servlet: doPost() called");

        // grant_type=(client_credentials|password)
        String grantType = req.getParameter("grant_type");

        String client_id = req.getParameter("client_id");
        System.out.println("grant type: " + grantType);

        String scope = req.getParameter("scope");

        // grant_type is required to be present
        if (grantType == null)
        {
            System.out.println("OAuth2Servlet: grant type is null");
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        String account;
        String password;
        
        // Both conditions must hold. With the flag off, this branch is skipped even for
        // grant_type=password.
        if (_allowPasswordGrant && "password".equals(grantType)) {
            // grant_type=password&username=<user>&password=<password>
            account = req.getParameter("username");
            password = req.getParameter("password");
        }
        // client credentials grant
        else if ("client_credentials".equals(grantType)) {
            // client_id and client_secret may be passed as Basic auth via the Authorization header
            String authHeader = req.getHeader("Authorization");
            if (authHeader != null && authHeader.startsWith("Basic ")) {
                // Skips the six characters of "Basic ". The rest is trimmed so padding spaces do
                // not break decoding.
                String b64 = authHeader.substring(6).trim();
                Base64Decoder bd = new Base64Decoder(b64, "UTF-8");

                String userIdPassword;
                try {
                    userIdPassword = bd.processString();
                } catch (Base64FormatException ex) {
                    System.out.println("OAuth2Servlet: problem parsing basic auth header");
                    ex.printStackTrace();
                    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }

                // the password may be an empty string
                int colonIndex = userIdPassword.indexOf(58);
                if (colonIndex < 0) {
                    System.out.println("OAuth2Servlet: problem parsing basic auth header");
                    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }

                // The split is at the first colon, so the secret may contain colons. "abc:" yields
                // client "abc" with an empty secret. Header credentials replace any client_id
                // request parameter.
                client_id = userIdPassword.substring(0, colonIndex);
                account = client_id;
                password = userIdPassword.substring(colonIndex + 1);

            }
            else {
                account = client_id;
                password = req.getParameter("client_secret");

                // account and password can't be null
                if (account == null || password == null) {
                    System.out.println("OAuth2Servlet: client_id and/or client_secret params are missing");
                    // missing parameters are treated as a bad request
                    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }

            }

            System.out.println("clientId: "+client_id);

            // if the allowed clients HashSet is not empty, then we assume we are constraining client credentials access to only those clients
            if (!_clients.isEmpty() && !_clients.contains(client_id)) {
                System.out.println("OAuth2Servlet: client "+client_id+" not found in allowed clients list");
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

        }
        else {
            // an unsupported grant type
            System.out.println("OAuth2Servlet: unsupported grant type "+grantType);
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        try {
            Principal principal = null;
            ObjectId folderId = null;

            // LDAP is tried first. Access denied falls through to standard authentication. Any
            // other ResioXcp code propagates to the outer catch and becomes 500.
            if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP)) {
                try {
                    principal = Authentication.authenticateUser(account, password);
                    // Under LDAP the scope is optional; without it the token is created with a
                    // null folderId.
                    if (scope != null)
                        folderId = new ObjectId(scope);
                } catch (ResioXcp xcp) {
                    // 55: access denied; fall back to standard authentication
                    if (xcp.getCode() != ResioXcp.ACCESS_DENIED)
                        throw xcp;
                }

            }
            
            // fallback to standard account-level authentication
            if (principal == null) {
                if (Authentication.modeSupported(Authentication.AUTHENTICATION_STANDARD)) {
                    // result set visibility is ACL limited
                    if (scope == null) {
                        // standard authentication requires a scope to be defined
                        System.out.println("OAuth2Servlet: scope is null, but required for standard auth");
                        res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }

                    // Standard authentication ties the token to this folder. The permission check
                    // below throws to deny access.
                    folderId = new ObjectId(scope);
                    // construct an account Vector with a single user
                    Vector accountV = new Vector(2);
                    accountV.add(account);
                    accountV.add(password);
                    Vector accounts = new Vector(1);
                    accounts.add(accountV);
                    // will throw a permissions violation exception to limit access
                    NewCmapACLManager.checkPermission(accounts, "read", folderId);
                    // prepare a principal for the token
                    principal = new Authentication.StandardPermsPrincipal(account, password);
                } else {
                    // No mode accepted the credentials. The outer catch turns this into 403.
                    throw new ResioXcp(ResioXcp.ACCESS_DENIED, "Access denied");
                }
            }

            // create a new authentication token
            Authentication.AuthenticationToken token = Authentication.createAuthenticationToken(principal, folderId);

            // process the json text
            StringBuffer result = new StringBuffer();
            result.append("{\"access_token\":\"");
            result.append(token.getId());
            result.append("\", \"expires_in\":");
            // Milliseconds are converted to seconds, e.g. 3600000 becomes 3600. Zero or negative
            // values are written unchanged.
            long validityPeriod = token.getValidityPeriod();
            if (validityPeriod > 0) {
                // AuthenticationToken.getValidityPeriod() returns the validity expressed
                // in milliseconds but OAuth2 requires seconds
                validityPeriod = validityPeriod / 1000;
            }
            result.append(validityPeriod);
            result.append("}");
            
            // The status is set before the body is written, because writing can commit the
            // response.
            res.setStatus(HttpServletResponse.SC_OK);
        
            PrintWriter writer = new PrintWriter(res.getOutputStream());
            writer.write(result.toString());
            writer.flush();
            writer.close();
        } catch (ResioXcp xcp) {
            // Exceptions other than ResioXcp are not caught here and reach the container.
            if (55 == xcp.getCode()) {
                // access denied
                res.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else {
                // we failed for reasons other than auth/authz
                xcp.printStackTrace();
                res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        
    }
    
}
