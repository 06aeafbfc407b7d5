package nlk.resourceViewers.externalViewer;

import core.util.SysUtils;

import nlk.exception.resourceViewer.ExternalViewerFailedXcp;

/**
 *	<p>
 *	Implementation of the ExternalViewerInterface for the Windows
 *	platforms
 *	</p>
 *
 */
public class Win32ExternalViewer implements ExternalViewerInterface {


    /**
     * Method to call the external web browser.
     *
     * @param url URL to be displayed.
     */
    @Override
    public void showURL(String url) throws ExternalViewerFailedXcp{

        String urlStr = encodeQuoteAndControlChars(url.toString());
        String[] cmds = new String[5];
        //on windows add quotes to the url
        if (SysUtils.currentOS()!=SysUtils.WIN_OS_9X){
            cmds = new String[5];
            cmds[0] = "cmd";
            cmds[1] = "/C";
            cmds[2] = "start";
            cmds[3] = "\"ExternalViewer\"";
            cmds[4] = "\"" + urlStr + "\"";
        }else {
            cmds = new String[2];
            cmds[0] = "start";
            cmds[1] = "\"" + urlStr + "\"";
        }

        Runtime rt = Runtime.getRuntime();
        try {
            String command = "";
            for (int s = 0; s < cmds.length; s++) {
                command += cmds[s];
                command += " ";
            }
            System.out.println("Executing: " + command);
            rt.exec(cmds);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ExternalViewerFailedXcp(e);
        }
    }

    /**
     * Percent-encodes double quotes and control characters so that the
     * URL stays a single quoted argument on the command line.
     */
    private static String encodeQuoteAndControlChars(String urlStr) {
        // For example, a tab (0x09) becomes "%09" and a double quote becomes "%22". All other
        // characters, including non-ASCII ones, are copied unchanged.
        StringBuilder sb = new StringBuilder(urlStr.length());
        for (int i = 0; i < urlStr.length(); i++) {
            char c = urlStr.charAt(i);
            if (c == '"' || c < 0x20 || c == 0x7f) {
                sb.append(String.format("%%%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
