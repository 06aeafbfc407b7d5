package nlk.adminservice;

/**
 * Names shared by the admin service of a server and the admin tool that talks to it: the
 * service's name, the requests it answers and the build kinds it reports.
 */
public interface AdminServiceConsts
{
    /**
     * Server and admin tool both use this name, so changing it on one side only leaves the tool
     * unable to find the service.
     */
    public static final String ADMIN_SERVICE_NAME = "AdminService";

    /**
     * Requests travel as these strings, so a renamed value must reach the server and the tool
     * together.
     */
    public static final String GET_LIST_OF_SERVICES = "getListOfServices";
    public static final String GET_BUILD_VERSION = "getBuildVersion";
    public static final String GET_DEFAULT_PUBLIC_SCOPE = "getDefaultPublicScope";
    public static final String GET_ADMIN_SERVICE_ACCOUNT = "getAdminServiceAccount";
    public static final String GET_LOG_FILE_INFOS = "getLogFileInfos";
    public static final String GET_RF_ADMIN_ACCOUNTS = "getRFAdminAccounts";
    public static final String GET_SETTINGS = "getSettings";
    public static final String SHUTDOWN_SERVER = "shutdownServer";
    public static final String START_SERVICE = "startService";
    public static final String STOP_SERVICE = "stopService";
    public static final String GET_GUI = "getGui";
    public static final String GET_VERSION = "getVersion";

    /** Build kinds answered to getBuildVersion. */
    public static final int INTERNAL_BUILD = 1;
    public static final int PUBLIC_BUILD = 2;
    public static final int COMMERCIAL_BUILD = 3;
}
