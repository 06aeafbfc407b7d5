/*
 * Carries out admin requests for the running server: checking whether an address belongs to this
 * machine, mailing chosen log files or the admin account details, redoing SLP registration,
 * exiting, attaching remote log listeners and listing log files. Mail goes through one
 * AdminServiceMailClient. Settings come from the PrivServer taken at construction. Remote log
 * handlers are tracked in a Vector and also registered with LogAdmin as "remoteLogger". A closed
 * handler is either given a new connection or purged once the list grows past ten.
 */
package nlk.adminservice;

import edu.cyverix.io.CommHelper;
import edu.cyverix.utils.logger.LogAdmin;
import edu.cyverix.utils.logger.RemoteHandler;
import edu.cyverix.utils.logger.SystemConsoleFormater;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerLocationManager;
import nlk.resio.CMapServerShell;
import nlk.resio.PrivServer;
import nlk.util.ServerRegistrar;

import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.common.FileInfo;

/**
 * AdminServiceHelper does the actual work of handling incoming requests for the AdminService.
 */
class AdminServiceHelper 
{
    //
    // Private members
    //
    private PrivServer _privServer;
    private AdminServiceMailClient _mClient;
    /**
     * Holds the RemoteHandlers added to LogAdmin. A closed entry stays until it is reused or
     * purged by cleanRemoteHandlers.
     */
    private Vector _remoteHandlers = null;
    
    public AdminServiceHelper()
    {
        _privServer = PrivServer.getPrivServer();
        _mClient = new AdminServiceMailClient();
        _remoteHandlers = new Vector();
    }

    /**
     * Returns true if the given address belongs to one of this machine's network interfaces.
     */
    public boolean checkLocal(String ipAddress)
    {
        // are we localhost?
        try {
            // Compares the text form of every address on every interface with the argument. The
            // match is exact string equality, and any exception ends in false.
            Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
            while(ifaces.hasMoreElements()) {
                NetworkInterface netif = (NetworkInterface) ifaces.nextElement();
                Enumeration addresses = netif.getInetAddresses();
                while(addresses.hasMoreElements()) {
                    InetAddress inetAddr = (InetAddress) addresses.nextElement();
                    if(inetAddr.getHostAddress().equals(ipAddress)) {
                        return true;
                    }
                }
            }            
        }   
        catch(Exception xcp) {
            xcp.printStackTrace();
        }
        return false;
    }
    
    /**
     * Sends the requested email message with the selected log files attached.
     */
    public void sendEmail(AdminServiceRequest evt)
    {
        if(evt instanceof SendMailRequest) {
            SendMailRequest smReq = (SendMailRequest)evt;
            File[] logFiles = logFiles(smReq._logFiles);
            // Returns at once, because the mail client sends on its own thread, so send errors
            // never reach this method.
            _mClient.sendEmail(smReq._to, smReq._subject, smReq._message, logFiles);            
        }
    }

    public boolean sendAdminAccountInfo(String email)
    {
        try {
            // The account name and password come from the app settings. Any exception while
            // building or sending is printed and returned as false.
            String message = "Administrator's account information for "+_privServer.getServerName() +
                "\r\n\r\n" + 
                "Username: "+(String)PrivServer.getAppSettings().get("admin.account")+"\r\n"+
                "Password: "+(String)PrivServer.getAppSettings().get("admin.password")+"\r\n";
            return _mClient.sendEmailToAdmin("Account Information",message);
        }
        catch(Exception xcp) {
            System.out.println("Error sending email: "+xcp.getMessage());
            return false;
        }
    }

    public void resetSLP() throws Exception
    {
        // Deregistration runs before the parameters are rebuilt and the advertiser is reset, so
        // the old registration is withdrawn before services register again. An exception stops the
        // sequence and leaves the earlier steps applied.
        System.out.println("Deregistering from SLP...");
        ServerRegistrar.deregister();
        System.out.println("Updating registration parameters...");
        CMapServerShell.initRegistrationParameters();
        System.out.println("Resetting SLP Advertiser...");
        ServerLocationManager.getAdvertiser().resetAdvertiser();
        System.out.println("Updating registration info for ALL services...");
        CMapServerShell.registerServices();
        System.out.println("Registration done.");
    }
        
    public void shutdownServer() 
    {
        System.exit(0);
    }
    
    public void startRemoteLogging(CommHelper commHelper)
    {
        // Above ten tracked handlers, closed ones are purged first. For example, 11 handlers with
        // 3 closed leave 8, and the new connection then gets a fresh handler, making 9.
        if(_remoteHandlers.size()>10)
            cleanRemoteHandlers();
        InetAddress remoteHost = commHelper.getSocket().getInetAddress();
        System.out.println("Starting remote logging for: " + remoteHost.getHostAddress() + ":"
                           + commHelper.getSocket().getPort());
        
        try {
            LogAdmin logger = LogAdmin.getLogAdmin();
            boolean recycled = false;
            // Reuses the first closed handler by pointing it at the new connection, so nothing new
            // is registered with LogAdmin.
            for(int i=0;i<_remoteHandlers.size()&&!recycled;i++) {
                RemoteHandler rh = (RemoteHandler)_remoteHandlers.get(i);
                if(rh.isClosed()) {
                    rh.setCommHelper(commHelper);
                    recycled = true;
                }
            }
            if(!recycled) {
                RemoteHandler newrh = new RemoteHandler(commHelper);
                newrh.setFormatter(new SystemConsoleFormater());
                logger.addHandler("remoteLogger",newrh);
                _remoteHandlers.add(newrh);
            }
                
        }
        catch(Exception xcp) {
            xcp.printStackTrace();
        }
        
        
    }

    /**
     * Lists the .log files that start with the configured prefix. They are taken from the folder
     * in logger.file.path, or from the working directory when that setting is unset. A missing
     * folder gives an empty array.
     */
    public File[] logFiles()
    {
        // Get the logger file path from the settings...
        String path = _privServer.getSetting("logger.file.path");
        // if there is no path, get it from the working directory
        if(path == null)
            path = PrivServer.getWorkingDirectory();
        
        String prefix = _privServer.getSetting("logger.file.prefix");
        if(prefix == null)
            prefix = "cmapserver"; // by default go with cmapserver
        
        // String.matches must match the whole name. With the prefix cmapserver, cmapserver-1.log
        // is accepted but cmapserver.log.1 is not. The prefix is used as regex text, so a dot in
        // it matches any character.
        final String regex = prefix+".*\\.log";
        
        FilenameFilter filter =  new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if(name.matches(regex))
                        return true;
                    return false;
                }
            };
        
        // get logs folder files 
        File logsDir = new File(path);
        if(logsDir.exists() && logsDir.isDirectory()) 
            return logsDir.listFiles(filter);
        
        return new File[0];
    }
    
    //
    // Private helper functions
    //
    
    private File[] logFiles(final FileInfo[] files)
    {
        // Get files from the working directory...
        File dir = new File(PrivServer.getWorkingDirectory());
        // Accepts only names equal to some _filename in the request, so an empty array accepts
        // nothing.
        FilenameFilter filter =  new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    for(int i=0;i<files.length;i++) {
                        if(name.equals(files[i]._filename))
                            return true;
                    }
                    return false;
                }
            };
        
        // get logs folder files 
        File logsDir = new File(dir.getParent()+File.separator+"logs");
        // Looks in a logs folder beside the working directory. For a working directory of
        // /srv/app/bin, that folder is /srv/app/logs.
        if(logsDir.exists() && logsDir.isDirectory()) 
            return logsDir.listFiles(filter);
        
        return new File[0];
    }
    
    private void cleanRemoteHandlers()
    {
        try {
            LogAdmin logger = LogAdmin.getLogAdmin();
            
            for(int i=0;i<_remoteHandlers.size();i++) {
                RemoteHandler rh = (RemoteHandler)_remoteHandlers.get(i);
                if(rh.isClosed()) {
                    // Vector.remove shifts later entries down one place. Stepping i back
                    // re-examines the entry that moved into this slot, which would otherwise be
                    // skipped.
                    _remoteHandlers.remove(i);
                    logger.removeHandler("remoteLogger",rh);
                    i--;
                }
            }
        }
        catch(Exception xcp) {
            xcp.printStackTrace();
        }
    }
}
