package nlk.IndexServer;

import edu.cyverix.server.Service;
import edu.cyverix.utils.logger.LogAdmin;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.CMapServer;
import nlk.resio.CMapServerSettings;
import nlk.resio.PrivServer;
import nlk.resio.RemoteServer;
import nlk.serverManager.ServerManager;
import nlk.util.GeneralUtils;
import nlk.util.ServerList;
import nlk.util.ServerRegistrar;

import org.w3c.jigsaw.daemon.ServerHandlerManager;

/**
 * Entry point of the index server. It loads settings, starts the remote server and Jigsaw, then
 * registers with the directory server.
 */
public class IndexServerRHShell implements CMapServer {

	// time between registration updates to the directory server
	private static int _serverUpdate = 900;
	
	private static String _serverIPAddr;
	private static String _serverOrg;
	private static String _serverName;
	private static String _serverHostname;
	private static int    _serverPort;
	private static String _webserverPortStr;

    /**
     * 
     * @param args should be the location of the indexserverconfig.txt file
     * @throws Exception
     */
	public static void main(final String[] args)
	throws Exception {              
                LogAdmin.getLogAdmin("indexserverconfig.txt");
                // Set up the settings database
		_isServerSettings = new CMapServerSettings(args[0]);
		ServerManager.init(_isServerSettings); 
		// The order matters: settings, then registration parameters, then the remote server and
		// server info. Registration needs the _serverInfo built by initServerInfo().
		initRegistrationParameters(); // requires _isServerSettings

		_remoteServer = new RemoteServer(_isServerSettings);
		initServerInfo();  // requires _remoteServer
		_remoteServer.startProjectManager();
		_remoteServer.startServer();

		// start up Jigsaw                
		startJigsawWebServer(args);

		// start advertising service                
		try {
			// A registration failure is only printed, and the server keeps running unregistered.
			registerWithDirectoryServer();
		}catch (Exception xcp) {
                    xcp.printStackTrace();
		}
	}

	/**
	 * Starts a jigsaw server configured as specified in the user's 
	 * jigsaw settings file.
	 */
	private static void startJigsawWebServer(String[] args) {
		String funcname = "IndexServerRSShell::startJigsawWebServer:";
		String myClassName = "nlk.IndexServer.IndexServerRHShell";
		String jigsawPath = null;

		// With no Jigsaw path argument, a default relative path is used. With more than two
		// arguments, only a usage message is logged.
		if(args.length <= 1) {
			jigsawPath = "develop/code/Jigsaw/Jigsaw";
		}
		else if(args.length == 2) {
			jigsawPath = args[1];
		}
		else {
			GeneralUtils.log(
					"Usage: " + "java " + myClassName + 
					"\n   or\n" +
					"java " + myClassName + " <jigsawPath>", 
					funcname);
		}

		String [] jigsawArgs = new String[2];
		jigsawArgs[0] = "-root";
		jigsawArgs[1] = jigsawPath;
		GeneralUtils.log("Starting the Jigsaw server with args '" + jigsawArgs[0] + " " + jigsawArgs[1] + "'", funcname);
		ServerHandlerManager.main(jigsawArgs);  // start up jigsaw
	}

	/*
     * This function places values in the static fields of this class so
     * initServerInfo() can read them.  Since _isServerSettings is set up
     * by the controller (the class that starts up the server) before it can 
     * be used here in initRegistrationParameters(), the controller must call
     * initRegistrationParameters() manually.	
	 */
	public static void initRegistrationParameters()        
	throws Exception {

            String funcname = "IndexServerRSShell::initRegistrationParameters:";
                /* 
                 * Our server may have multiple IP addresses.  If we know which one
		 * to use, it will be in the settings file.  
		 */
            _serverIPAddr = (String) _isServerSettings.get("server.ip.address");
            // When the address is missing from the config, the local host address is used and put
            // back into the settings so later readers see it.
            if (_serverIPAddr == null) {
            _serverIPAddr = java.net.InetAddress.getLocalHost().getHostAddress();
            GeneralUtils.log("Since we didn't find an IP address for this server in the config file, " +
                "we will get it from Java.",funcname);
            _isServerSettings.putTransient("server.ip.address",_serverIPAddr);
		}
		GeneralUtils.log("_serverIPAddr == " + _serverIPAddr,funcname);

		_serverHostname = (String) _isServerSettings.get("server.hostname");
                // The fallback hostname is kept only in this field and is not written back to the
                // settings.
                if (_serverHostname == null) {
                _serverHostname = java.net.InetAddress.getLocalHost().getHostName();
		}
		else {
                GeneralUtils.log("Note that we found the server.hostname=" + _serverHostname + " in the config file.", funcname);
		}

		// getRequired is used only for the name and org.
		_serverName = (String) _isServerSettings.getRequired("server.name");
		_serverOrg = (String) _isServerSettings.getRequired("server.org");
		String serverPortStr = (String) _isServerSettings.get("server.port");
		// server.port has no default. If it is missing or non-numeric, Integer.valueOf throws
		// NumberFormatException and startup aborts.
		_serverPort = (Integer.valueOf(serverPortStr)).intValue();
		_serverIdStr = (String) _isServerSettings.get("server.id");
		_serverId = new ServerId(_serverIdStr);

		_webserverPortStr = (String) _isServerSettings.get("webserver.port");

		// use.slp defaults to false. Boolean.valueOf gives true only for "true", case-insensitive.
		String useSLPStr = (String) _isServerSettings.get("use.slp");
                if (useSLPStr == null) {
                useSLPStr = "false";
		}
               _useSLP = (Boolean.valueOf(useSLPStr)).booleanValue();
	}
	
    /**
     * Merges the attributes of all services into one table, keeping only serializable entries.
     * When two services share a key, the later one wins, and "webserverPortNumber" is added last
     * so it overrides any service value.
     */
    private static void initServerInfo()        
    throws Exception {
        Hashtable attributes = new Hashtable();

        Hashtable servicesHashtable = 
            PrivServer.getPrivServer().getAllServices();
        
        Enumeration services = servicesHashtable.elements();

        // create server attribute list
        while (services.hasMoreElements()) {
            Service service = (Service) services.nextElement();
            Hashtable h = service.getAttributes();
            if (h != null) {
                Enumeration keys = h.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    Object value = h.get(key);
                    if ( (key instanceof Serializable) &&
                         (value instanceof Serializable) &&
                         (value instanceof Serializable) ) {
                        attributes.put(key, value);
                    }
                }
            }
        }
    
        if (_webserverPortStr != null) {
            attributes.put("webserverPortNumber", _webserverPortStr);
        }
        _serverInfo = new ServerInfo(
                _serverName,
                _serverOrg,
                _serverHostname,
                _serverIPAddr,
                _serverPort,
                _serverIdStr,
                _remoteServer.getNamesOfAllServices(),
                "indexer",
                attributes);
        
        _serverList = ServerList.getServerList();
        // Publishes this server's info in the shared ServerList under its id.
        _serverList.setLocalServerInfo(_serverId,_serverInfo);
    }
        
	/* Registers this server with the directory server.
 	 */
	public static void registerWithDirectoryServer() 
	throws Exception {
        // Registers with the update interval in _serverUpdate, which is 900.
        ServerRegistrar.register(_serverInfo, _serverUpdate);
    }
    	
	private static boolean _useSLP = false;
	
    private static CMapServerSettings  _isServerSettings;
    private static RemoteServer  _remoteServer;
    public static String _serverIdStr;
    public static ServerId  _serverId;
    public static ServerInfo _serverInfo;
    public static ServerList _serverList;
}
