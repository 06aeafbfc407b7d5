package nlk.resourceViewers.externalViewer;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

import nlk.exception.resourceViewer.ExternalViewerFailedXcp;
import nlk.util.AccentComposer;

/**
 *	<p>
 *	Implementation of the ExternalViewerInterface for the MACOS platform
 *	</p>
 *
 */
public class MacExternalViewer implements ExternalViewerInterface {

    /**
     * Method to call the external web browser.
     *
     * @param urlStr URL to be displayed.
     */
    @Override
    public void showURL(String urlStr)
    throws ExternalViewerFailedXcp {
        Runtime rt = Runtime.getRuntime();
        Process p = null;
        // Fix a composed Accent in URL
        urlStr = AccentComposer.composeAccents(urlStr);
        // Replace any spaces with %20
        urlStr = urlStr.replaceAll(" ", "%20");

        // A file URL is opened by running "open" on the bare file name, with the file's parent
        // directory as working directory and an empty environment. Any other URL is passed to
        // "open" as is.
        try {
            if (urlStr.toLowerCase().startsWith("file:")){
                //we have a file
                if ((urlStr.startsWith("file://")) && (!urlStr.startsWith("file:///"))) {
                    // make sure the file URL starts with "file:///"
                    urlStr = urlStr.replaceFirst("file://", "file:///");
                }
                File localFile;
                localFile = new File(new URI(urlStr));

                if (!localFile.exists())
                    throw new ExternalViewerFailedXcp("Temp file missing.");
                String[] cmds = new String[2];
                cmds[0] = "open";
                cmds[1] = localFile.getName();
                String[] envVars = new String[0];
                System.out.println("file exec:" + cmds[0] + " " + cmds[1] +" "+ localFile.getParentFile());
                p = rt.exec(cmds,envVars,localFile.getParentFile());
            } else{
                //we have an URL
                String[] cmds = new String[2];
                cmds[0] = "open";
                cmds[1] = urlStr;
                System.out.println("url exec: " + cmds[0] + " " + cmds[1]);
                p = rt.exec(cmds);
            }
            String resultStr="",errStr="";
            InputStream is = null;

            // Waits for "open" to exit before reading its streams. The exit code and output are
            // only logged and never cause a failure.
            int r = p.waitFor();
            // any error message?
            is = p.getErrorStream();
            int c;
            while ( (c = is.read()) != -1){
                errStr += (char)c;
            }
            // any output?
            is = p.getInputStream();
            while ( (c = is.read()) != -1){
                resultStr += (char)c;
            }
            // report the result
            System.out.println("Result:"+r+" "+resultStr);
            System.out.println("Error:"+r+" "+errStr);

        } catch (Exception xcp){
            xcp.printStackTrace();
            throw new ExternalViewerFailedXcp(xcp);
        }
    }
}
