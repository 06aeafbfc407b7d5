package nlk.resio;

import java.sql.SQLException;

/**
 * Interface class for Cloud-Map refresh token SQL database
 *
 */
public interface RefreshTokenDB {


	/**
	 * Info that comes with an authorization token, usually a json token
	 */
	static public class AuthTokenInfo {
		/**
		 * The fields are public and mutable. useRefreshToken fills in only some of them, so any
		 * field may be null.
		 */
		public String userId; // Cmap userId
		public String fullName; // Users full name
		public String email; // Users email address
		public String folderId; // The default folderid
		public String folderPerms; // permission list associated with this folder
		/**
		 * In seconds. A value returned by useRefreshToken may already have passed, so callers must
		 * check it.
		 */
		public long expirationSecs;
	}

	
	/**
	 * Use the appropriate db refresh token to get the userID
	 * <br> The AuthTokenInfo will be partially filled out
	 * @return an AuthTokenInfo object partially filled out, may have expired and may have bad information
	 */
	AuthTokenInfo useRefreshToken(String refreshToken, String passwordHash) throws SQLException;

	
	/**
	 * Create a new refresh token and store it in the database under the userId
	 */
	String createRefreshToken(String userId, AuthTokenInfo tokenInfo) throws SQLException;

	
	
	/**
	 * Clear all refresh tokens associated with the given user
	 * @param userId User account who's refresh tokens will be removed
	 */
	void clearRefreshTokens(String userId) throws SQLException;

	
	/** 
	 * Clear all refresh tokens for all Cmap users
	 */
	void clearAllTokens() throws SQLException;
	
}
