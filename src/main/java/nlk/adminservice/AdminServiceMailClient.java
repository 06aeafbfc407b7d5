/*
 * Sends server email through CmapMailer and adds a footer that identifies this server.
 * sendEmailToAdmin sends at once and returns the mailer's result. sendEmail instead starts a
 * MailerTask on a new thread and returns without waiting. The task zips the given log files into a
 * temporary folder under the working directory, attaches the archive, sends, and then deletes it.
 * Its outcomes are only printed.
 */
package nlk.adminservice;

import java.io.File;
import java.util.Arrays;

import nlk.resio.PrivServer;
import nlk.util.CmapMailer;

import us.quadenia.admintool.util.FileUtils;

public class AdminServiceMailClient 
{
    private PrivServer _privServer;
    
    /**
     * Holds the working directory read at construction, which is the base for the .astemp folder
     * that holds the zip.
     */
    private String _tmpDir;
    
    public AdminServiceMailClient()
    {
        _privServer = PrivServer.getPrivServer();
        _tmpDir = PrivServer.getWorkingDirectory();
    }

    public void sendEmail(String[] to, String subject, String message, File[] logFiles)
    {
        MailerTask task = new MailerTask(to,subject,message,logFiles);
        (new Thread(task)).start();        
    }
    
    public boolean sendEmailToAdmin(String subject, String message)
    {
        // Need to include a footnote to the message...
        message += createMessageFootNote();
        
        // Use CmapMailer to send the email
        return CmapMailer.sendCmapServerStatusEmail(subject,message);
    }
    
    //
    // Private helper functions...
    //

    private String serverEmailAddress()
    {
        String addr =  _privServer.getSetting("mail.cmapserver.email.address");
        // Falls back to a fixed no-reply address when the setting is absent.
        if(addr == null)
            addr = "noreply@mailhost.example";
        return addr;
    }
    
    private String createMessageFootNote() 
    {
        String ipAddr = _privServer.getServerIPAddr();

        String hostname = null;
        // If the host name lookup fails or returns null, the IP address is used instead. If the
        // web server port lookup fails, "0" is used. Either way the footer is still built.
        try { hostname = _privServer.getHostname(); } catch(Exception xcp){}
        if (hostname == null) hostname = ipAddr;

        String wsPort = null;
        try { wsPort = _privServer.getWebServerPortNumber(); } catch(Exception xcp) {}
        if (wsPort == null) wsPort = "0";
        
        StringBuffer msg = new StringBuffer();
        msg.append("\n\n--------------------------------------------------------------------------------");
        msg.append("\n").append("Server Name: ").append(_privServer.getServerName());
        msg.append("\n").append("Version: ").append(_privServer.getSetting("serverVersion"));
        msg.append("\n").append("IP Address: ").append(ipAddr);
        msg.append("\n").append("Host Name: ").append(hostname);
        msg.append("\n").append("Port Number: ").append(_privServer.getServerPort());
        msg.append("\n").append("Web Server Port Number: ").append(wsPort);
        msg.append("\n").append("Server ID: ").append(_privServer.getServerId().toString());
        msg.append("\n\n--------------------------------------------------------------------------------");
        msg.append("\n").append("This is a generated email so please do not reply.");
        msg.append("\n");
        return msg.toString();        
    }
    
    //
    // Private inner classes...
    //
    
    private class MailerTask implements Runnable
    {
        private String[] _to;
        private String _subject;
        private String _message;
        private File[] _logFiles;

        public MailerTask(String[] to, String subject, String message, File[] logFiles)
        {
            _to = to;
            _subject = subject;
            _message = message;
            _logFiles = logFiles;
        }
        
        public void run()
        {
            String funcname = "AdminServiceMailClient::MailerTask::run: ";
            System.out.println(funcname+"Starting mailing task.");

            // The caller's message is copied into a buffer so that failure notes and the footer
            // can be appended.
            StringBuffer msg = new StringBuffer(_message);
            String[] attach = null;
            
            // get the temp directory...
            String tempDir = checkTempDir();
            String zipFile = tempDir+File.separator+"logs.zip";
    
            // Compress the log files into a zip file placed in the temp directory
            if(_logFiles.length>0) {
                System.out.println(funcname+"Compressing log files.");
                
                boolean ok = FileUtils.compressFiles(zipFile,_logFiles);
                System.out.println(funcname+"Compressing done!");
                if(ok)
                    attach = new String[]{zipFile};
                else
                    msg.append("\n\nLog files could not be attached.\n");
            }
            
            // The outer instance builds the footer here, so it reflects the server state at send
            // time rather than when the task was created.
            msg.append(AdminServiceMailClient.this.createMessageFootNote());
            
            System.out.println(funcname+"Sending message with logfiles to "+ Arrays.toString(_to));
            // attach stays null when nothing was zipped. The result is only logged and never
            // returned to the caller.
            if(CmapMailer.sendMailWithAttachments(_to,_subject,msg.toString(),attach)) {
                System.out.println(funcname + "Call to CmapMailer.sendMailWithAttachments apparently succeeded.");
            }
            else {
                System.out.println(funcname+"Call to CmapMailer.sendMailWithAttachments apparently failed.");
            }

            // Now delete the temp zip file
            if(attach != null) {
                // The archive is deleted only when it was attached, that is, only when compression
                // succeeded.
                System.out.println(funcname+"Deleting " + zipFile);
                File f = new File(zipFile);
                f.delete();
            }
            
            System.out.println(funcname+"Mailing task finished.");
        }
        private String checkTempDir()
        {
            // Get the working directory...
            String workingDir = _tmpDir;
            // if the temporary directory can't be used then we're going to use
            // the working directory...
            String tempDir = workingDir+File.separator+".astemp";
            File f = new File(tempDir);
            // Uses .astemp under the working directory, e.g. /srv/app/.astemp, and creates it if
            // it is absent. If a file has that name or creation fails, the working directory
            // itself is used.
            if(f.exists() && f.isDirectory())
                return tempDir;
            else if(!f.exists() && f.mkdir())
                return tempDir;
            
            return workingDir; // something went wrong, use the working dir...
        }
    }    
}
