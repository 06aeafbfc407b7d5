package nlk.resio;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import java.security.Key;
import java.security.Principal;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import nlk.acl.directory.ldap.LDAPPrincipalImpl;
import nlk.base.Authentication;
import nlk.base.ObjectId;

/**
 * Issues and verifies RS256-signed JWTs for this server and keeps refresh tokens in the refresh
 * token store. One instance is shared through getInstance; keys can only be supplied before the
 * first creation.
 */
public class JWTManager
{
    // the aud we set for the JWT in CmS
    public final String CMAP_SERVER_Audience = "CmapServer";

    private String adminAccount;
    private String adminPassword;
    
    private String JWTIssuer = "cmap.quadenia.us";
    /**
     * Default token lifetime in seconds, 86400 being 24 hours. It is used when a caller passes a
     * negative expiration.
     */
    private int DefaultExp = 86400;
    private Algorithm algorithm;
    private JWTVerifier verifier;
    
    private static JWTManager myJWTManager = null;

    /**
     * Refresh tokens are stored here. refreshJWT looks a token up in this store and generateJWT
     * adds new ones to it.
     */
    private RefreshTokenDB _refreshTokenDB;

    /**
     * To get the singleton instance, this method lazily creates the instance if it doesn't exist yet.
     * Need to pass in privateKey and publicKey during this call in order to have the instance
     * actually being created.
     * @param cmapPrivateKey
     * @param cmapPublicKey
     * @param systemAdminAccount
     * @param systemAdminPassword
     * @return the singleton instance, or null if either key is null
     */
    public static JWTManager getInstance(Key cmapPrivateKey, PublicKey cmapPublicKey, String systemAdminAccount, String systemAdminPassword)
    {
        // Null keys return null without creating the instance. A later call with real keys can
        // still create it.
        if ((cmapPrivateKey == null) || (cmapPublicKey == null))
            return null;
            
        // Lazy creation is not synchronized, so two first calls made at the same time could each
        // build an instance. The arguments are ignored once the instance exists.
        if (myJWTManager == null)
            myJWTManager = new JWTManager(cmapPrivateKey, cmapPublicKey, systemAdminAccount, systemAdminPassword);
        return myJWTManager;
    }
    
    /**
     * To get the singleton instance, when the private & publickey have been previously passed in through the
     * other getInstance call.  This method is used in other classes to get access to the instance.
     * @return the singleton instance, or null if it has not been created yet
     */
    public static JWTManager getInstance()
    {
        return myJWTManager;
    }
    
    public JWTManager(Key cmapPrivateKey, PublicKey cmapPublicKey, String systemAdminAccount, String systemAdminPassword)
    {
        adminAccount = systemAdminAccount;
        adminPassword = systemAdminPassword;
        // These casts throw ClassCastException for non-RSA keys, because Algorithm.RSA256 needs
        // RSA key types.
        RSAPublicKey publicKey = (RSAPublicKey) cmapPublicKey;
        RSAPrivateKey privateKey = (RSAPrivateKey) cmapPrivateKey;
        algorithm = Algorithm.RSA256(publicKey, privateKey);
        
        // The verifier checks the signature and the issuer only. Expiry and audience are checked
        // again in verifyJWT.
        verifier = JWT.require(algorithm)
        .withIssuer(JWTIssuer)
        .build();
        
        _refreshTokenDB = DerbyRefreshTokenDB.getInstance();
    }

    public String getJWTIssuer()
    {
        return JWTIssuer;
    }

    public String getAdminAccount()
    {
        return adminAccount;
    }

    public String getAdminPassword()
    {
        return adminPassword;
    }

    public String generateJWT(String username, String email, String fullName)
    {
        return generateJWT(username, email, fullName, DefaultExp);
    }

    /**
     * Builds a token without folder claims or a refresh token. Returns null if signing fails.
     */
    public String generateJWT(String username, String email, String fullName, long expirationSecs)
    {
        String jwtToken = null;
        try
        {
            JWTCreator.Builder builder = JWT.create()
                    .withIssuer(JWTIssuer)
                    .withSubject(username)
                    .withAudience(new String[]{"CMAP_SERVER_Audience"})
                    .withClaim("email", email)
                    .withClaim("fullName", fullName);

            // Use the default expiration time if a negative time is given
            if (expirationSecs < 0)
                expirationSecs = DefaultExp;

            // 0 value means no expiration date
            if (expirationSecs > 0)
                builder = builder.withExpiresAt(Instant.now().plusSeconds(expirationSecs));

            // The signing failure is caught below and leaves jwtToken null, so callers must handle
            // a null result.
            jwtToken = builder.sign(algorithm);
        } catch (JWTCreationException myJWTCreationException)
        {
            //Invalid Signing configuration / Couldn't convert Claims.
        }
        return jwtToken;
    }
    
    public String generateJWT(String username, String email, String fullName, String folderId,
                              List<String> folderPerms)
    {
        return generateJWT(username, email, fullName, folderId, folderPerms, DefaultExp);
    }

    public String generateJWT(String username, String email, String fullName, String folderId,
                              List<String> folderPerms, long expirationSecs)
    {
        return generateJWT(username, email, fullName, folderId, folderPerms, expirationSecs, false);
    }

    /**
     * Reads the refreshToken claim without checking the signature. Returns null if the token
     * cannot be decoded.
     */
    public static String getRefreshToken(String jwt)
    {
        try
        {
            DecodedJWT decoded = JWT.decode(jwt);
            Claim claim = decoded.getClaim("refreshToken");
            if (claim == null)
                return null;
            else
                return claim.asString();
        }
        catch (JWTDecodeException xcp)
        {
            xcp.printStackTrace();
        }
        return null;
    }

    /**
     * Issues a new token from the stored info for a refresh token. A lookup that returns null
     * raises AuthTokenNotFoundException.
     */
    public String refreshJWT(String username, String refreshToken)
            throws Authentication.AuthTokenNotFoundException, SQLException
    {
        RefreshTokenDB.AuthTokenInfo info = _refreshTokenDB.useRefreshToken(username, refreshToken);
        if (info == null)
            throw new Authentication.AuthTokenNotFoundException(refreshToken);

        List<String> folderPerms = null;
        // Perms are stored as a comma-joined string. Splitting restores the list, so "read,write"
        // becomes [read, write].
        if (info.folderPerms != null)
            folderPerms = Arrays.asList(info.folderPerms.split(","));

        // Passes true, so every refresh stores new info and puts a new refreshToken claim in the
        // token it returns.
        return generateJWT(info.userId, info.email, info.fullName, info.folderId, folderPerms, info.expirationSecs, true);
    }

    /**
     * Main builder. A null folderId or null folderPerms is passed through to withClaim as given.
     */
    public String generateJWT(String username, String email, String fullName, String folderId,
                              List<String> folderPerms, long expirationSecs, boolean includeRefreshToken)
    {
        String jwtToken = null;
        try
        {
            JWTCreator.Builder builder = JWT.create()
                    .withIssuer(JWTIssuer)
                    .withSubject(username)
                    .withAudience(new String[]{"CMAP_SERVER_Audience"})
                    .withClaim("email", email)
                    .withClaim("fullName", fullName)
                    .withClaim("folderId", folderId)
                    .withClaim("folderPerms",folderPerms);

            // Use the default expiration time if a negative time is given
            if (expirationSecs < 0)
                expirationSecs = DefaultExp;

            // 0 value means no expiration date
            if (expirationSecs > 0)
                builder = builder.withExpiresAt(Instant.now().plusSeconds(expirationSecs));

            // Store the token info and add a refresh token claim
            if (includeRefreshToken)
            {
                RefreshTokenDB.AuthTokenInfo info = new RefreshTokenDB.AuthTokenInfo();
                info.userId = username;
                info.email = email;
                info.fullName = fullName;
                info.folderId = folderId;
                info.expirationSecs = expirationSecs;
                // Comma separated list
                String folderPermsStr = null;
                if (folderPerms != null)
                {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < folderPerms.size(); i++)
                    {
                        sb.append(folderPerms.get(i));
                        // The comma is only added between items. The list [a,b] is stored as
                        // "a,b", and an empty list is stored as "".
                        if ((i + 1) < folderPerms.size())
                            sb.append(",");
                    }
                    folderPermsStr = sb.toString();
                }
                info.folderPerms = folderPermsStr;

                // If storing fails, the error is only printed and the token is still signed
                // without a refreshToken claim.
                try
                {
                    String refreshToken = _refreshTokenDB.createRefreshToken(username, info);
                    builder = builder.withClaim("refreshToken", refreshToken);
                }
                catch (SQLException xcp) { xcp.printStackTrace(); }
            }
            
            jwtToken = builder.sign(algorithm);
        } catch (JWTCreationException myJWTCreationException)
        {
            //Invalid Signing configuration / Couldn't convert Claims.
        }
        return jwtToken;
    }

    /**
     * Checks signature, issuer, expiry and audience. The token is returned only if its audience
     * list contains the same literal that generateJWT writes.
     */
    private DecodedJWT verifyJWT(String jwtToken) throws TokenExpiredException, JWTVerificationException
    {
        DecodedJWT jwt = verifier.verify(jwtToken);
        Instant expirationJWT = jwt.getExpiresAtAsInstant();
        if (expirationJWT != null)
        {
            Instant now = Instant.now();
            // Tokens issued with an expiration of 0 have no exp claim and skip this check.
            if (now.isAfter(expirationJWT))
            {
                throw new TokenExpiredException("JWT Token is expired", expirationJWT);
            }
        }
        //Verify that this JWT was indeed generated for the CmapServer
        List<String> jwtAudience = jwt.getAudience();
        if (jwtAudience != null)
            if (jwtAudience.contains("CMAP_SERVER_Audience"))
            {
                return jwt;
            }
            else
            {
                throw new JWTVerificationException("JWT Token Audience is not "+"CmapServer");
            }
        else
        {
            throw new JWTVerificationException("JWT Token Audience is not "+"CmapServer");
        }
    }
    /**
     *
     * @param jwtToken
     * @param username
     * @return true if the jwtToken matches the username and is still valid, false it does not match or the jwt token is not valid
     * @throws nlk.base.Authentication.AuthTokenExpiredException if the jwtToken is expired
     */
    public boolean validateJWT(String jwtToken, String username) throws Authentication.AuthTokenExpiredException
    {
        try
        {
            // If verifyJWT returns a token that has no subject claim, the equals call below throws
            // NullPointerException.
            DecodedJWT jwt = verifyJWT(jwtToken);
            String jwtUsername = jwt.getSubject();
            if (jwtUsername.equals(username))
                return true;

        } catch (TokenExpiredException myTokenExpiredException)
        {
            throw new Authentication.AuthTokenExpiredException(jwtToken);
        } catch (JWTVerificationException exception)
        {
            //Invalid signature/claims
        }
        return false;
    }

    /**
     * Returns the JWT subject of the given jwtToken
     *
     * @param jwtToken
     * @return the JWT subject of the given jwtToken or null if the token is not valid
     * @throws nlk.base.Authentication.AuthTokenExpiredException if the jwtToken is expired
     */
    public String getJWTSubject(String jwtToken) throws Authentication.AuthTokenExpiredException
    {
        try
        {
            DecodedJWT jwt = verifyJWT(jwtToken);
            return jwt.getSubject();

        } catch (TokenExpiredException myTokenExpiredException)
        {
            throw new Authentication.AuthTokenExpiredException(jwtToken);
        } catch (JWTVerificationException exception)
        {
            //Invalid signature/claims
        }
        return null;
    }

    /**
     * Returns the JWT subject of the given jwtToken without verifying it
     * @param jwtToken
     * @return the JWT subject, or null if the token cannot be decoded
     */
    public static String getJWTSubjectNoVerify(String jwtToken)
    {
        try
        {
            DecodedJWT jwt = JWT.decode(jwtToken);
            return jwt.getSubject();

        } catch (JWTDecodeException exception)
        {
            //Token could not be decoded
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the principal from the verified claims and marks it as both activated and a JWT user.
     */
    private Principal getJWTPrincipal(DecodedJWT jwt)
    {
        String userDN = jwt.getSubject();
        String email = jwt.getClaim("email").asString();
        String fullName = jwt.getClaim("fullName").asString();

        LDAPPrincipalImpl p = new LDAPPrincipalImpl(userDN, email, fullName);

        // We need to set activated and jwt attributes here so that ACLEntry.java passes
        Attributes attrs = new BasicAttributes(true);

        // activated attribute always set to true for JWT users
        BasicAttribute attr = new BasicAttribute("activated");
        attr.add(0, true);
        attrs.put(attr);

        attr = new BasicAttribute("jwt");
        attr.add(0, true);
        attrs.put(attr);

        try {
            p.setExtraAttributes(attrs);
        } catch (NamingException e) { e.printStackTrace(); }

        return p;
    }
    
    /**
     * 
     * @param jwtToken
     * @return Principal for jwtToken or null if it is not a valid token
     * @throws nlk.base.Authentication.AuthTokenExpiredException if the jwtToken is expired
     */
    public Principal getJWTPrincipal(String jwtToken) throws Authentication.AuthTokenExpiredException
    {
        try
        {
            DecodedJWT jwt = verifyJWT(jwtToken);
            return getJWTPrincipal(jwt);

        } catch (TokenExpiredException myTokenExpiredException)
        {
            throw new Authentication.AuthTokenExpiredException(jwtToken);
        } catch (JWTVerificationException exception)
        {
            //Invalid signature/claims
        }
        return null;
    }

    /**
     * Returns null for an invalid token. Expired tokens are rethrown as AuthTokenExpiredException.
     */
    public Authentication.ValidatedAuthToken validateJWTForFolder(String jwtToken, ObjectId folderId)
            throws Authentication.AuthTokenExpiredException
    {
        System.out.println("Start validateJWTForFolder");
        try
        {
            DecodedJWT jwt = verifyJWT(jwtToken);
            Principal user = getJWTPrincipal(jwt);
            Claim jwtFolderClaim = jwt.getClaim("folderId");
            String jwtFolderId = jwtFolderClaim.asString();
            List<String> jwtFolderPerms = null;
            // The folderId argument is an ObjectId, so its string form is compared with
            // jwtFolderId. Perms are read when the folder matches or the claim is
            // "All".
            if (folderId.toString().equals(jwtFolderId) || (jwtFolderId!=null && jwtFolderId.equals("All")))
            {
                Claim jwtFolderPermsClaim = jwt.getClaim("folderPerms");
                jwtFolderPerms = jwtFolderPermsClaim.asList(String.class);
            }
            if (jwtFolderId == null)
            {
                // No folderId in the JWT: folder access is not determined here
                System.out.println("validateJWTForFolder: No folder access determined for user " + user.getName() +
                                    " (folderId is not in jwt token)");
                return new Authentication.ValidatedAuthToken(user, folderId, null);
            }
            else if (jwtFolderId.equals("All"))
            {
                // folderId="All" grants admin access to any folder
                System.out.println("validateJWTForFolder: All folder admin access for user " + user.getName());
                // For "All" the result has null folder and null perms.
                return new Authentication.ValidatedAuthToken(user, null, null);
            }
            else
                return new Authentication.ValidatedAuthToken(user, folderId, jwtFolderPerms);
        } catch (TokenExpiredException myTokenExpiredException)
        {
            throw new Authentication.AuthTokenExpiredException(jwtToken);
        } catch (JWTVerificationException exception)
        {
            //Invalid signature/claims
        }
        return null;
    }

    public void clearRefreshTokens(String userId) throws SQLException
    {
        _refreshTokenDB.clearRefreshTokens(userId);
    }
}
