package nlk.resio;

/**
 * 
 * Holds configuration parameters
 *
 */
public class Config {

	// ServerConfig parameters:
	
	/**
	 * Cmap file root folder
	 */
	public static final String ROOT_FOLDER_KEY = "server.rootfolder";
	
	/**
	 * Server port
	 */
	public static final String SERVER_PORT_KEY = "server.port";

	/**
	 * Constant for server organization
	 */
	public static final String SERVER_ORG_KEY = "server.org";
	
	/**
	 * Constant for server Id
	 */
	public static final String SERVER_ID_KEY = "server.id";

	/**
	 * Constant for server bind address
	 */
	public static final String SERVER_BIND_ADDRESS_KEY = "server.bind.address";

	/**
	 * Constant for server ip address
	 */
	public static final String SERVER_IP_ADDRESS_KEY = "server.ip.address";

	/**
	 * server name
	 */
	public static final String SERVER_NAME_KEY = "server.name";
	
	/**
	 * server hostname
	 */
	public static final String SERVER_HOSTNAME_KEY = "server.hostname";
	
	/**
	 * private server list
	 */
	public static final String PRIVATE_SERVER_LIST_KEY = "private.server.list";
	
	/**
	 * delay of the location timer
	 */
	public static final String LOCATION_TIMER_DELAY = "location.timer.delay";
	
	/**
	 * delay of the ping timer
	 */
	public static final String PING_TIMER_DELAY = "ping.timer.delay";
	
	/**
	 * path to folder that will be used to log cxl parsing errors
	 */
	public static final String CXL_PARSE_ERROR_LOG_FOLDER = "logger.cxl.error.file.path";
	
	/**
	 * webserver port key
	 */
	public static final String WEBSERVER_PORT_KEY = "webserver.port";
	
	/**
	 * flag used to disable or enable the use of SLP
	 */
	public static final String USE_SLP_KEY = "use.slp";
	
	
	/**
	 * client ID
	 */
	public static final String CLIENT_ID_KEY = "client.id";
	
	/**
	 * User name
	 */
	public static final String USER_NAME_KEY = "user.name";
	
	/** 
	 * cache of resource info used by client
	 */
	public static final String RESOURCE_INFO_KEY = "resource.info.key";

	/** 
	 * item count for project cache
	 */
	public static final String PROJECT_CACHE_SIZE_KEY = "project.cache.size";

	/**
	 * Generic mode setting for SSL  ("normal" indicating no ssl, or "ssl")
	 */
	public static final String SERVER_CONNECTION_MODE_KEY = "server.connection.mode";
	
	
	/**
	 * Default path (relative to server work directory) of the server work area
	 */
	public static final String WORK_AREA_DEFAULT = "serverWorkArea";

	/**
	 * Default directory name for server root folder
	 */
	public static final String ROOT_FOLDER_DEFAULT = "serverRootFolder";

	/**
	 * Default value for server port
	 */
	public static final String SERVER_PORT_DEFAULT = "4447";
	
	/**
	 * Default value for webserver port
	 */
	public static final String WEBSERVER_PORT_DEFAULT = "8001";

	/**
	 * Default value for server org
	 */
	public static final String SERVER_ORG_DEFAULT = "";
	/**
	 * Default value for the SLP option
	 */
	public static final String USE_SLP_DEFAULT = "false";

	/**
	 * Default location of the server and client configuration files.
	 */	
	public static String DEFAULT_SERVER_CONFIG_FILE_PATH = "serverconfig.txt";
	/**
	 * Not final, unlike most constants here, so code can reassign this path at run time. The same
	 * holds for the server config path above.
	 */
	public static String DEFAULT_CLIENT_CONFIG_FILE_PATH = "clientconfig.txt";

	/**
	 * Default lifespan of a server registration
	 */
	public static final String SERVER_REGISTRATION_LIFETIME_DEFAULT = "900";

	/**
	 * Index server name
	 */
	public static final String INDEX_SERVER_NAME_KEY = "indexserver.hostname";
	
	/**
	 * Index server rmi server port
	 */
	public static final String INDEX_SERVER_RMI_PORT_KEY = "indexserver.rmiport";
	
	/**
	 * Index server tcp server port
	 */
	public static final String INDEX_SERVER_TCP_PORT_KEY = "indexserver.tcpport";
	
	/**
	 * Index server id
	 */
	public static final String INDEX_SERVER_ID_KEY = "indexserver.id";
	
	/**
	 * Index server root
	 */
	public static final String INDEX_SERVER_ROOT_KEY = "indexserver.root";
	
	/**
	 * Index server mininum update interval.
	 */
	public static final String INDEX_SERVER_MIN_UPDATE_INTERVAL = "indexserver.minUpdateInterval";
	
	/** 
	 * Config key used to indicate whether to send index
	 * for search to index server
	 */
	public static final String SEND_INDEX_TO_INDEX_SERVER = "sendtoindexserver";
	
	/** 
	 * timeout when sending to the index server
	 */
	public static final String TIMEOUT_TO_INDEX_SERVER = "sendtoindexserver.timeout";

	/** 
	 * Config key used to indicate whether hidden entries are removed from the index
	 * sent to the index server
	 */
	public static final String REMOVE_HIDDEN_TO_INDEX_SERVER = "sendtoindexserver.removeHidden";
	
	/** 
	 * Config key used to indicate whether incremental updates, rather than the full index,
	 * are sent to the index server
	 */
	public static final String SEND_INCREMENTAL_UPDATES = "sendtoindexserver.incremental";
	
	/**
	 * Config key used to indicate whether to store index in NIOFSDirectory or RAMDirectory
	 */
	public static final String USE_RAM_DIRECTORY = "index.useRamDirectory";
	
	/**
	 * Config key used to indicate whether to create new index
	 */
	public static final String CREATE_INDEX = "index.create";
	
	/**
	 * Config key to indicate whether metadata topology value gets generated.  If set to false,
	 * metadata topology value is not updated.
	 */
	public static final String GENERATE_TOPOLOGY_VALUE = "index.generate.topology.value";

	/**
	 * Config key to get the name of the jar file with web server classes
	 */
	public static final String SERVICE_JAR_KEY = "service.jar.name";
	
	/**
	 * Account to use for getting to the default root folder without
	 * authentication checking
	 */
	public static final String ROOT_FOLDER_ACCOUNT = "root.folder.account";
	
	
	/**
	 * Password for ROOT_FOLDER_ACCOUNT
	 */
	public static final String ROOT_FOLDER_PASSWORD = "root.folder.password";
	
	/**
	 * Account to use for getting to the default ldap root folder when
	 * LDAP authentication is enabled
	 */
	public static final String LDAP_ROOT_FOLDER_ACCOUNT = "ldap.root.folder.account";
	
	
	/**
	 * Password for LDAP_ROOT_FOLDER_ACCOUNT
	 */
	public static final String LDAP_ROOT_FOLDER_PASSWORD = "ldap.root.folder.password";

	/**
	 * Server config option for the max. number of clients in the server socket accept
	 * queue.
	 */
	public static final String SERVER_SOCKET_BACKLOG = "server.socket.backlog";
	
	
	/**
	 * If server concurrent client limit is set, when that limit is
	 * reached, all subsequent requests for new connections will be refused.
	 */
	public static final String CONCURRENT_CLIENT_LIMIT = "concurrent.client.limit";
	
	/**
	 * Read timeout, in millis., for client requests
	 */
	public static final String REQUEST_READ_TIMEOUT = "request.read.timeout";
	
	/**
	 * Life time of persistent client connections, in millis.
	 */
	public static final String PERSISTENT_CONNECTION_LIFETIME = "persistent.connection.lifetime";
	
	/** 
	 * Set this value to automatically delete all passwords for a user before exiting
	 */
	public static final String DELETE_PASSWORDS_ON_EXIT_KEY = "delete.passwords.on.exit";
	
	/** 
	 * Username for admin account
	 */
	public static final String ADMIN_ACCOUNT = "admin.account";

	/** 
	 * Password for admin account
	 */
	public static final String ADMIN_PASSWORD = "admin.password";

	/** 
	 * Cache the table of contents of the root folder
	 */
	public static final String CACHE_ROOT_FOLDER_TOC_KEY = "cache.root.folder.toc";
	
	/**
	 * Generate thumbnail images of resources
	 */
	public static final String GENERATE_THUMBNAILS_KEY = "generate.thumbnails";
	
	/**
	 * Erase thumbnails.
	 */
	public static final String ERASE_THUMBNAILS_KEY = "erase.thumbnails";
	
	/**
	 * Save the metadata file contents refered to by cxl files as plaintext xml.
	 * 
	 */
	public static final String SAVE_AS_XML_KEY = "save.as.xml";

	/**
	 * Run verification of cxl files.
	 * 
	 */
	public static final String VERIFY_XML_KEY = "verify.xml";

	/**
	 * Directory holding the users' home folders
	 */
	public static final String HOME_FOLDERS_DIRECTORY_KEY = "cloud.folders.directory";
	
	
	/**
	 * Specify the ID of the tree of folders for providing home folders
	 */
	public static final String HOME_FOLDERS_DIRECTORY_ID_KEY = "home.folders.directory.id";
	
	/**
	 * Admin username for the home folders directory
	 */
	public static final String HOME_FOLDERS_DIRECTORY_ADMIN_USER_KEY = "home.folders.directory.admin.user";
	
	/**
	 * Admin password for the home folders directory
	 */
	public static final String HOME_FOLDERS_DIRECTORY_ADMIN_PASSWORD_KEY = "home.folders.directory.admin.password";
	
	/**
	 * Permissions to give non-owners in the home folders directory.
	 */
	public static final String HOME_FOLDERS_DIRECTORY_GUEST_PERMISSIONS_KEY = "home.folders.directory.guest.permissions";
	
	/**
	 * Permissions to give to the owner of the home folder for new user accounts.
	 */
	public static final String HOME_FOLDER_OWNER_PERMISSIONS_KEY = "cloud.folder.owner.permissions";
	
	/**
	 * Permissions to give non-owner accounts in a home folder for new user accounts.
	 */
	public static final String HOME_FOLDER_GUEST_PERMISSIONS_KEY = "cloud.folder.guest.permissions";
	
	/**
	 * Cloud server hostname
	 */
	public static final String CLOUD_SERVER_HOSTNAME = "cloud.server.hostname";	

	/**
	 * Cloud server id
	 */
	public static final String CLOUD_SERVER_ID = "cloud.server.id";	

	/**
	 * Cloud email address
	 */
	public static final String CLOUD_EMAIL_ADDRESS = "cloud.email.address";	

	/**
	 * Cloud account activation attribute name
	 */
	public static final String CLOUD_ACCOUNT_ACTIVATION_ATTR = "cloud.account.activation.attribute";

	/**
	 * Cloud user account type to create
	 */
	public static final String CLOUD_ACCOUNT_TYPE = "cloud.account.type";

	/**
	 * Cloud user DN path -- e.g. "ou=Users,dc=example"
	 */
	public static final String CLOUD_USER_DN = "cloud.user.dn";

	/**
	 * Default values for the home folders directory settings.
	 */ 
	public static final String DEFAULT_HOME_FOLDERS_DIRECTORY_ID = "homefoldersdirectory";
	/**
	 * Default for HOME_FOLDERS_DIRECTORY_ADMIN_USER_KEY, paired with the default password below.
	 * Keep the two together when changing either.
	 */
	public static final String DEFAULT_HOME_FOLDERS_DIRECTORY_ADMIN_USER = "homefoldersadmin";
	/**
	 * Default for HOME_FOLDERS_DIRECTORY_ADMIN_PASSWORD_KEY; a configured password replaces it.
	 */
	public static final String DEFAULT_HOME_FOLDERS_DIRECTORY_ADMIN_PASSWORD = "<default-admin-password>";
	
	/**
	 * Does this cloud server support users having home folders?
	 */
	public static final String SUPPORTS_HOME_FOLDERS_DIRECTORY_KEY = "supports.home.folders.directory";
	
	/** 
	 * PKI parameters
	 */

	/**
	 * Key used to specify pki parameters
	 */
	public static final String PKI_PARAMS_KEY = "pki.params";
	
	/**
	 * SSL Keystore filename
	 */
	public static final String KEYSTORE_KEY = "ssl.keystore";
	
	/**
	 * Password for SSL Keystore
	 */
	public static final String KEYSTORE_PASSWORD_KEY = "ssl.keystore.password";

	/** 
	 * Flag to enable automatic generation of the SSL keystore password
	 */
	public static final String KEYSTORE_PASSWORD_AUTO_KEY = "ssl.keystore.password.auto";
	
	/**
	 * The keystore filename used when not specified
	 */
	public static final String DEFAULT_KEYSTORE_FILENAME = ".keystore";
	
	/**
	 * Fullchain file from letsencrypt
	 */
	public static final String LETSENCRYPT_FULLCHAIN_KEY = "letsencryptFullchainFile";
	
	/**
	 * Privkey file from letsencrypt
	 */
	public static final String LETSENCRYPT_PRIVKEY_KEY = "letsencryptPrivateKeyFile";
	
	/**
	 * ACME challenge webroot, for letsencrypt
	 */
	public static final String ACME_CHALLENGE_WEBROOT_KEY = "acmeChallengeWebroot";
	
	
	/**
	 * The list of possible string values for SERVER_CONNECTION_MODE_KEY
	 */
	public static final String SSL_CONN_MODE = "ssl";
	/**
	 * Value of SERVER_CONNECTION_MODE_KEY that means connections without SSL.
	 */
	public static final String NORMAL_CONN_MODE = "normal";
	/**
	 * The comment on SERVER_CONNECTION_MODE_KEY lists only "normal" and "ssl"; this is a third
	 * value for that setting.
	 */
	public static final String PKI_CONN_MODE = "pki";
	
	/**
	 * Lifetime of a server registration
	 */
	public static final String SERVER_REGISTRATION_LIFETIME_KEY = "server.registration.lifetime";

	/**
	 * Web server program, configuration and directories
	 */
	public static final String WEBSERVER_PROGRAM_NAME = "webserver.program.name";
	/**
	 * Configuration file passed to the web server program.
	 */
	public static final String WEBSERVER_CONFIG_FILE = "webserver.config.file";
	/**
	 * Web server names grouped with WEBSERVER_PROGRAM_NAME. They use the same dotted form as the
	 * keys around them but name programs rather than settings.
	 */
	public static final String JIGSAW_WEBSERVER_NAME = "jigsaw.webserver";
	public static final String LITE_WEBSERVER_NAME = "lite.webserver";
	public static final String TOMCAT_WEBSERVER_NAME = "tomcat.webserver";
	public static final String WEBSERVER_HOME_DIRECTORY = "webserver.home.directory";
	/**
	 * Turns web server logging on or off.
	 */
	public static final String WEBSERVER_LOGGING_ENABLED_KEY = "webserver.logging.enabled";
	public static final String WEBSERVER_ROOT_FOLDER_KEY = "webserver.root.folder";
	/**
	 * Tomcat-specific option key for the NIO connector setting.
	 */
	public static final String TOMCAT_WEBSERVER_NIO_KEY = "tomcat.nio";

	/**
	 * Audit log settings
	 */
	public static final String AUDIT_ENABLED = "audit.log.enabled";
	/**
	 * Turns the audit log on or off.
	 */
	public static final String AUDIT_OUTPUT_PATH = "audit.log.output.path";
	/**
	 * Size limit for one audit output file.
	 */
	public static final String AUDIT_OUTPUT_MAXFILESIZE = "audit.log.output.maxfilesize";
	public static final String AUDIT_OUTPUT_READ = "audit.log.output.read";
	/**
	 * Turns on sending audit output to a Subversion repository; the keys below give its trunk URL
	 * and the id and password used to reach it.
	 */
	public static final String AUDIT_SVN_ENABLED = "audit.svn.enabled";
	public static final String AUDIT_SVN_REPOSITORY_TRUNK_URL = "audit.svn.repository.trunk.url";
	public static final String AUDIT_SVN_REPOSITORY_ID = "audit.svn.repository.id";
	public static final String AUDIT_SVN_REPOSITORY_PW = "audit.svn.repository.pw";
	/**
	 * Option for how audit output is placed in the repository.
	 */
	public static final String AUDIT_SVN_USE_MOVEANDEXPORT = "audit.svn.usemoveandexport";

	/**
	 * User authentication mode
	 */
	public static final String USER_AUTHENTICATION_KEY = "user.authentication";

	/**
	 * LDAP user directory settings
	 */
	public static final String LDAP_USER_DIRECTORY_IP_KEY = "ldap.user.directory.ip";
	/**
	 * URL and port of the directory, beside the IP key above.
	 */
	public static final String LDAP_USER_DIRECTORY_URL_KEY = "ldap.user.directory.url";
	public static final String LDAP_USER_DIRECTORY_PORT_KEY = "ldap.user.directory.port";
	/**
	 * Base DNs under which users and groups are looked up.
	 */
	public static final String LDAP_USER_DIRECTORY_USERS_BASE_DN_KEY = "ldap.user.directory.usersBaseDN";
	public static final String LDAP_USER_DIRECTORY_GROUPS_BASE_DN_KEY = "ldap.user.directory.groupsBaseDN";
	/**
	 * Attributes that name a user and a group in directory entries.
	 */
	public static final String LDAP_USER_DIRECTORY_USER_ATTR_KEY = "ldap.user.directory.userAttr";
	public static final String LDAP_USER_DIRECTORY_GROUP_ATTR_KEY = "ldap.user.directory.groupAttr";
	/**
	 * Upper limit on the results taken from one directory search.
	 */
	public static final String LDAP_USER_DIRECTORY_MAX_RESULTS_KEY = "ldap.user.directory.maxResults";
	/**
	 * Connection mode for the LDAP directory, kept apart from the server's own connection mode.
	 */
	public static final String LDAP_USER_DIRECTORY_CONNECTION_MODE_KEY = "ldap.user.directory.connection.mode";
	/**
	 * Switch for LDAP user creation; the createUsers keys below describe the entries it creates.
	 */
	public static final String LDAP_USER_DIRECTORY_ENABLE_USER_CREATION_KEY = "ldap.user.directory.createUsers.enable";
	/**
	 * DN and password the server uses to authenticate to the directory.
	 */
	public static final String LDAP_USER_DIRECTORY_AUTH_ID_KEY = "ldap.user.directory.authUserDN";
	public static final String LDAP_USER_DIRECTORY_AUTH_PWD_KEY = "ldap.user.directory.authUserPwd";
	/**
	 * Attribute and base DN for newly created users, kept separate from the ones used for lookups
	 * above.
	 */
	public static final String LDAP_USER_DIRECTORY_CREATE_USER_ATTR = "ldap.user.directory.createUsers.userAttr";
	public static final String LDAP_USER_DIRECTORY_CREATE_BASE_DN = "ldap.user.directory.createUsers.usersBaseDN";
	/**
	 * Object classes given to newly created user entries.
	 */
	public static final String LDAP_USER_DIRECTORY_CREATE_USER_OBJECT_CLASSES = "ldap.user.directory.createUsers.objectClasses";
	/**
	 * Attribute shown as the user's display name.
	 */
	public static final String LDAP_USER_DIRECTORY_DISPLAY_USER_ATTR_KEY = "ldap.user.directory.displayUserAttr";
	public static final String LDAP_USER_DIRECTORY_DEBUG_KEY = "ldap.user.directory.debug";

	/**
	 * Cmap representation, and its possible values
	 */
	public static final String CMAP_REP_KEY = "cmap.representation";
	/**
	 * Values that CMAP_REP_KEY can take, where "both" stands for the xml and serialized forms
	 * together.
	 */
	public static final String CMAP_REP_BOTH = "both";
	public static final String CMAP_REP_XML = "xml";
	public static final String CMAP_REP_SERIALIZED = "serialized";

	/**
	 * Mail settings
	 */
	public static final String MAIL_CMAPSERVER_EMAIL_ADDRESS_KEY = "mail.cmapserver.email.address";
	/**
	 * Addresses that receive server status emails; the sender address is the key above.
	 */
	public static final String MAIL_CMAPSERVER_STATUS_RECIPIENTS_KEY = "mail.cmapserver.status.recipients";
	/**
	 * Same name as the JavaMail session property for the SMTP host, as are the port and SSL
	 * protocols keys below.
	 */
	public static final String MAIL_SMTP_HOST_KEY = "mail.smtp.host";
	public static final String MAIL_SMTP_PORT_KEY = "mail.smtp.port";
	/**
	 * Second SMTP port setting, kept beside mail.smtp.port.
	 */
	public static final String MAIL_SMTP_FALLBACK_PORT_KEY = "mail.smtp.fallback.port";
	public static final String MAIL_SMTP_TRANSPORT_KEY = "mail.smtp.transport";
	/**
	 * User id and password for SMTP authentication; they are set as a pair.
	 */
	public static final String MAIL_SMTP_AUTHENTICATION_USERID_KEY = "mail.smtp.authentication.userid";
	public static final String MAIL_SMTP_AUTHENTICATION_PASSWORD_KEY = "mail.smtp.authentication.password";
	/**
	 * Takes a list of SSL protocol names in the format of the JavaMail property of the same name.
	 */
	public static final String MAIL_SMTP_SSL_PROTOCOLS = "mail.smtp.ssl.protocols";
	
	/**
	 * URL prefix to use for generating the email confirmation URL
	 */
	public static final String CONFIRM_CLOUD_EMAIL_URL_PREFIX = "cloud.confirmEmail.urlPrefix";

	/**
	 * URL suffix of the URL for email confirmation for a new user
	 */
	public static final String CONFIRM_CLOUD_EMAIL_NEW_SUFFIX = "cloud.confirmEmail.newSuffix";

	/**
	 * URL suffix of the URL for email confirmation for an existing user
	 */
	public static final String CONFIRM_CLOUD_EMAIL_MODIFY_SUFFIX = "cloud.confirmEmail.modifySuffix";

	/** 
	 * URL for user Forgot password link
	 */
	public static final String FORGOT_PASSWORD_URL = "cloud.forgot.password.url";
	
	/**
	 * The relative url to the lookup user servlet
	 */
	public static final String LOOKUP_CLOUD_USER_REL_URL = "cloud.lookupUser.relUrl";
	
	/**
	 * This is the base url of the cloud server for lookups.
	 */
	public static final String CLOUD_BASE_URL = "cloud.base.url";

	/**
	 * The relative url to the social login servlet
	 */
	public static final String CLOUD_SOCIAL_LOGIN_REL_URL = "cloud.socialLogin.relUrl";
	
	/**
	 * The renew token url for social login
	 */
	public static final String CLOUD_SOCIAL_LOGIN_RENEW_URL = "cloud.socialLogin.renew.url";
	
	/**
	 * URL of cmap image generation service
	 */
	public static final String CMAP_IMAGE_SERVICE_URL = "cmap.image.service.url";
	
	/**
	 * Separate URL for large map service (or set to null if large cmaps go through the 
	 * regular image service).
	 */
	public static final String CMAP_IMAGE_SERVICE_LARGE_CMAP_URL = "cmap.image.service.largecmap.url";
	
	/**
	 * Allowed clients in the oauth2 mechanism.
	 */
	public static final String OAUTH_CLIENTS = "oauth.clients";
	
	/**
	 * Whether the OAuth2 mechanism permits password grant login.
	 */
	public static final String OAUTH_ALLOW_PASSWORD_GRANT = "oauth.grant.password.allow";

	/**
	 * Whether OAuth2 is required for login.
	 */
	public static final String OAUTH_REQUIRED = "oauth.required";

	/**
	 * Redirect port for HTTP requests.
	 */
	public static final String REDIRECT_HTTP_PORT = "redirect.http.port";

	/*
	 * Whether to validate server certificates
	 */
	public static String VALIDATE_SERVER_CERTS = "validate.server.certificates";
	
	/**
	 * Check for software updates
	 */
	public static final String UPDATE_CHECK_ENABLED = "update.check.enabled";
	
	/**
	 * URL for checking the latest release
	 */
	public static final String UPDATE_CHECK_URL = "update.check.url";
	
	/**
	 * URL to download updates from
	 */
	public static final String UPDATE_DOWNLOAD_URL = "update.download.url";
	
}
