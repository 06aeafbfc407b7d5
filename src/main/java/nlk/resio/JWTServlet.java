/*
 * Issues signed JWTs over HTTP to callers who send the administrator account in a Basic
 * Authorization header, and clears a user's stored refresh tokens on request. GET and POST share
 * one handler. An action parameter of clearUserRefreshTokens goes to the clearing path; otherwise
 * the username, email, fullName, expiration, allowRefresh, folderId and folderPerms parameters are
 * passed to the shared JWTManager. Both paths call authenticateAdmin, which compares the decoded
 * credentials with the admin account and password held by that manager. The manager is fetched
 * once in init, so it must already have been created with its keys before this servlet starts.
 */
package nlk.resio;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import us.quadenia.util.Base64Decoder;
import us.quadenia.util.Base64FormatException;

public class JWTServlet extends HttpServlet
{
    // "action" parameter value for clearing a user's refresh tokens
    public static final String CLEAR_USER_REFRESH_TOKENS = "clearUserRefreshTokens";

    /**
     * Taken once in init; it is null if the keyed JWTManager.getInstance had not run by then.
     */
    private JWTManager myJWTManager;
    
    @Override
    public synchronized void init(ServletConfig config) throws ServletException 
    {
        final String funcname = "-----  JWTServlet::init: ";
        System.out.println(funcname); 
        try
        {
            System.out.println(funcname + "initializing.");
            // Any exception here or from getInstance is only logged, so the servlet stays in
            // service.
            super.init(config);
            myJWTManager = JWTManager.getInstance();
        } 
        catch(Exception xcp) 
        {
            xcp.printStackTrace();
            System.out.println(funcname + "init failed");
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) 
            throws ServletException, IOException
    {
        // POST is handled exactly as GET, so parameters may come from the query string or a form
        // body.
        doGet(req, res);
    }
    
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) 
            throws ServletException, IOException
    {
        final String funcname = "-----  JWTServlet::doGet: ";
        System.out.println(funcname);
        
        String pathInfo=req.getPathInfo();
        
        String action = req.getParameter("action");
        // Matched case-insensitively; this branch does its own admin check and never issues a
        // token.
        if ((action != null) && action.equalsIgnoreCase(CLEAR_USER_REFRESH_TOKENS))
        {
            clearUserRefreshTokens(req, res);
            return;
        }

        String username = req.getParameter("username");
        String email = req.getParameter("email");
        String fullName = req.getParameter("fullName");
        String expiration = req.getParameter("expiration");

        // -1 makes JWTManager use its default lifetime; an explicit 0 gives a token with no
        // expiry, and a positive value is seconds from now.
        final long DEFAULT_EXPIRATION = -1;
        long expirationSecs = DEFAULT_EXPIRATION;
        String allowRefreshStr = req.getParameter("allowRefresh");
        // Only a case-insensitive "true" enables a refresh token; an absent or other value gives
        // false.
        boolean includeRefreshToken = Boolean.parseBoolean(allowRefreshStr);

        try
        {
            // Parsed before username is checked, so a malformed expiration answers 400 even when
            // username is missing.
            if (expiration != null)
                expirationSecs = Long.parseLong(expiration);
        }
        catch (NumberFormatException nfe)
        {
            System.err.println("Problem parsing token expiration param " + expiration);
            nfe.printStackTrace();
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        if (username == null)
        {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        System.out.println(funcname + username);
        
        String folderId = req.getParameter("folderId");
        
        // Runs after the parameter checks, so malformed requests get 400 before credentials are
        // examined; on failure authenticateAdmin has already set the status.
        Boolean authenticated = authenticateAdmin(req, res); 
        
        if (!authenticated)
            return;
        
        // Buffer size and headers are set before anything is written, while the response is still
        // uncommitted.
        res.setBufferSize(1024);
        res.setContentType("application/text");
        res.setHeader("Cache-Control", "private, no-cache");

        String usernameJWT=null;
        if (folderId != null)
        {
            String folderPermsStr = req.getParameter("folderPerms");

            // folderPerms = [read,write,export]: strip the surrounding brackets before splitting
            folderPermsStr = folderPermsStr.replaceAll("^\\[|]$", "");
            // For "[read,write,export]" the regex leaves "read,write,export", which splits into
            // three entries in a fixed-size list.
            List<String> folderPerms = Arrays.asList(folderPermsStr.split(","));
            usernameJWT = myJWTManager.generateJWT(username, email, fullName, folderId, folderPerms,
                    expirationSecs, includeRefreshToken);
        }
        else
        {
            // Without folderId no folder claims are given, and any folderPerms parameter is
            // ignored.
            usernameJWT = myJWTManager.generateJWT(username, email, fullName, null, null, expirationSecs,
                    includeRefreshToken);
        }
        
        res.setStatus(HttpServletResponse.SC_OK);
        res.getWriter().write(usernameJWT);
        res.getWriter().flush();
    }

    /**
     * Request parms: userId
     * @param req
     * @param res
     */
    private void clearUserRefreshTokens(HttpServletRequest req, HttpServletResponse res)
    {
        // Credentials are checked before userId, so an unauthenticated call gets 401 even when
        // userId is absent.
        if (!authenticateAdmin(req, res))
            return;

        String userId = req.getParameter("userId");
        if (userId == null)
        {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        try
        {
            myJWTManager.clearRefreshTokens(userId);
        } catch (SQLException xcp)
        {
            xcp.printStackTrace();
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        res.setStatus(HttpServletResponse.SC_OK);
    }

    protected Boolean authenticateAdmin(HttpServletRequest req, HttpServletResponse res)
    {
        // Authenticate the user.
        // We only accept user/pass loged in with the Administrator account 
        String account;
        String password;
        System.out.println("authenticateAdmin");
        String authHeader = req.getHeader("Authorization");
        if (authHeader != null && authHeader.startsWith("Basic "))
        {
            String b64 = authHeader.substring("Basic ".length()).trim();

            Base64Decoder bd = new Base64Decoder(b64, "UTF-8");
            String userIdPassword;
            try
            {
                userIdPassword = bd.processString();
            } catch (Base64FormatException ex)
            {
                System.out.println("JWTServlet: problem parsing basic auth header");
                ex.printStackTrace();
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return false;
            }

            // Split at the first colon, so a password may contain colons: "admin:pa:ss" gives
            // account admin and password pa:ss.
            int colonIndex = userIdPassword.indexOf(':');

            if (colonIndex < 0)
            {
                System.out.println("JWTServlet: problem parsing basic auth header");
                res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return false;
            }
            
            account = userIdPassword.substring(0, colonIndex);
            password = userIdPassword.substring(colonIndex + 1);
                        
        } else
        {
            System.out.println("JWTServlet: required authentication not provided");
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        
        // Exact, case-sensitive comparisons; a wrong account and a wrong password both answer 401
        // but log different messages.
        if (!account.equals(myJWTManager.getAdminAccount()))
        {
            System.out.println("JWTServlet: not authorized - used not admin account " + account);
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        if (!password.equals(myJWTManager.getAdminPassword()))
        {
            System.out.println("JWTServlet: not authorized - incorrect password for admin account " + account);
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        return true;
    }


    /**
     * Returns the text after paramName= in pathInfo, up to the next slash or the end, or null when
     * pathInfo is null or lacks paramName anywhere. (paramName+"=").indexOf('=') equals
     * paramName's length when the name has no '='. For "/id=abc/x" and "id": index 1, idSubstr
     * "id=abc/x", index1 6, value "abc".
     */
    protected String getParam(String pathInfo, String paramName)
    {
        String paramValue=null;
        
        // The expected pathInfo format is: /paramName=paramValue
        int index = -1;
        if (pathInfo == null ||  (index=pathInfo.indexOf(paramName))<0)
            return paramValue;
        
        String idSubstr = pathInfo.substring(index);
        int index1 = idSubstr.indexOf('/');
        
        if (index1<=0)
            paramValue = idSubstr.substring((paramName+"=").indexOf('=')+1);
        else
            paramValue = idSubstr.substring((paramName+"=").indexOf('=')+1,index1);
        
        return paramValue;
    }
}
