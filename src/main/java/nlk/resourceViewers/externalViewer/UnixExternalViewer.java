package nlk.resourceViewers.externalViewer;

import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import nlk.exception.resourceViewer.ExternalViewerFailedXcp;
import nlk.util.CMapSettings;

/**
 * Opens a URL on Linux and Solaris by trying, in order, Desktop.browse, xdg-open, and then each
 * browser from a configurable list.
 */
public class UnixExternalViewer implements ExternalViewerInterface {
    
    
    public static final String LINUX_APP_NAMES_SETTINGS_KEY = 
        "nlk.resourceViewer.externalViewer.linuxAppList";
    
    private I18N _i18n = new I18N("nlk.resourceViewers.encodings.ResourceViewers");
    
    
    @Override
    public void showURL(String url) throws ExternalViewerFailedXcp {
        System.out.println("UnixExternalViewer::URL= "+url);
        
        // Try Java 6 Desktop support
        try {
            if(Desktop.isDesktopSupported() &&  Desktop
            .getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                System.out.println("UnixExternalViewer::showURL - succeeded using Desktop.browse()");
                return;
            }
        } catch(Throwable t) {
            // Any failure here, including an unsupported desktop, falls through to xdg-open.
            System.out.println("UnixExternalViewer::showURL - Desktop.browse() failed: "+t.getMessage());
        }
        
        // Try xdg-open
        try {
            Process proc = new ProcessBuilder("xdg-open", url).start();
            // Blocks until xdg-open exits. Only exit code 0 counts as success; anything else moves
            // on to the browser list.
            int exitCode = proc.waitFor();
            if(exitCode == 0) {
                System.out.println("UnixExternalViewer::showURL - succeeded using xdg-open");
                return;
            }
        } catch (Throwable t) {
            System.out.println("UnixExternalViewer::showURL - xdg-open failed: "+t.getMessage());
        }
        
        // Last resort: use potential browsers as specified in nlk.resourceViewer.externalViewer.linuxAppList
        
        boolean launchSuccess = false;
        CMapSettings mySettings =  CMapSettings.getCMapSettings();
        // get the list of potential Linux Web Browsers to execute
        String appListStr = (String)mySettings.get(LINUX_APP_NAMES_SETTINGS_KEY);
        // Without the setting, this default list is used. Browsers are tried in list order, and
        // the loop stops at the first success.
        if(appListStr == null) {
            appListStr = "firefox,konqueror,mozilla,netscape,opera";
        }
        StringTokenizer strtok = new StringTokenizer(appListStr, ",");
        while(!launchSuccess && strtok.hasMoreTokens()) {
            String appName = strtok.nextToken();
            try {
                launchSuccess = launchBrowser(appName, url);
            
                if (!launchSuccess) {
                    System.out.println("UnixExternalViewer::showURL - "+appName+" failed to open resource.");
                }
                else 
                {
                    System.out.println("UnixExternalViewer::showURL - succeeded using "+appName);
                }
            } catch (Exception xcp) {
                    System.out.println("UnixExternalViewer::showURL - exception "+xcp.getCause().getMessage());
            }
        }
        
        // Every method failed, so the user sees an error dialog. No exception reaches the caller.
        if(!launchSuccess) {
            String dlgTitle = _i18n.getString("failedToOpenURL_Dialog_Title");
            String[] dlgParam;
            dlgParam = new String[] { url };
            String dlgMsg = _i18n.getString("failedToOpenURL_Dialog_Message", dlgParam);
            CoreOptionPane.showMessage(dlgTitle, dlgMsg,
            JOptionPane.ERROR_MESSAGE);
        }
    }
    
    private boolean launchBrowser(String browserName, String urlStr)
    throws ExternalViewerFailedXcp {
        // If we have a file:// we prefer file:///
        if ((urlStr.startsWith("file://")) && (!urlStr.startsWith("file:///")))
            urlStr = urlStr.replaceFirst("file://", "file:///");
        
        // Encode the file name of the URL when it has no query part
        if(urlStr.indexOf('?') == -1) {
            try {
                // To obtain the filename encode that name, lets first obtain the starting index
                int filenamestart = urlStr.lastIndexOf('/');
                filenamestart++;
                String filename = urlStr.substring(filenamestart);
                // Encode it
                filename = URLEncoder.encode(filename, "UTF-8");
                // Fix the Spaces
                filename = filename.replaceAll("\\+","%20");
                // build up the urlStr again
                urlStr = urlStr.substring(0, filenamestart) + filename;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } 
        
        
        urlStr = urlStr.replaceAll(" ","%20"); //replace empty spaces with %20
        
        //for all other mozilla variations, these are compatible with this
        //mechanisum we use, but konqueror isn't
        String commandSuffix = "";
        if( browserName.equals("konqueror")) {
            commandSuffix = "--silent";
        }
        // First try to open the URL in a running browser with the -remote
        // option. If that fails, launch the browser with the URL.
        boolean launchSuccess=false;
        // Browsers that accept the -remote option.
        // Konqueror does not support the -remote option
        String remoteOptionBrowsers = "firefox,netscape,mozilla,opera";
        // This is a substring search in the comma-separated list, not an exact name match.
        if (remoteOptionBrowsers.indexOf(browserName) >= 0) {
            try {
                
                // Asks an already running instance to open the URL in a new tab. If that fails,
                // the plain launch below is tried.
                String commands[] = {browserName, "-remote",
                "openURL(" + urlStr + ",new-tab)", commandSuffix};
                
                launchSuccess = executeCommands(commands);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
        // -remote is either not supported or fails
        // we will simply attempt to launch the browser
        // using the given URL
        if(!launchSuccess) {
            try {
                String commands[] = {browserName,  urlStr, commandSuffix};
                launchSuccess = executeCommands(commands);
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
        return launchSuccess;
    }
    
    private boolean executeCommands(String[] commands)
    throws IOException, InterruptedException {
        String cmdString = "";
        for (int i = 0; i < commands.length; i++)
            cmdString +=" " + commands[i];
        
        boolean execSuccess = false;
        System.out.println("UnixExternalViewer::Executing: " + cmdString);
        Runtime rt = Runtime.getRuntime();
        Process proc = rt.exec(commands);
        // -1 stands for "still running".
        int returncode = -1; //Process.exitValue throws exception until the process has terminated
        //   poll the exit value at most three times
        for (int seconds=0; returncode==-1 && seconds++ < 3;)
        {
            try {
                returncode = proc.exitValue();
                
            } catch (IllegalThreadStateException e) {} // ignore
            
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e){} //ignore
            Thread.sleep(1000);
        }
        if (returncode == -1)
            returncode = 0;
        System.out.println("Returncode = " + returncode);
        //In this error stream, which normally containing all error messages,
        // and searching  keyword "not running" to tell failure to launch.
        InputStream es = proc.getErrorStream();
        int c = 0;
        String s="";
        // Reads only what stderr has already buffered, so the read does not block on a browser
        // that keeps the stream open.
        while (c != -1 && es.available()>0)
        {
            c = es.read();
            if (c != -1) s += (char)c;
        }
        System.out.println(s);
        es.close();
        // A zero return code is not enough on its own. Messages such as "not running" on stderr
        // mark a failure, so the caller falls back to a plain launch.
        if (returncode == 0 && s.indexOf("not running")==-1 &&
        s.indexOf("Error") == -1 && s.indexOf("Unknown") == -1)
        {
            execSuccess = true;
        }
        return execSuccess;
    }
}
