package nlk.resourceViewers.externalViewer;

import core.base.Core;
import core.base.CoreDialog;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.ProgressReporter;
import core.util.SysUtils;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.net.proxy.URLProxyConn;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.swing.JComponent;

import nlk.base.MIMEType;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;
import nlk.util.CMapSettings;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.URLModifier;

/**
*	<p>
*	This class opens a new window using the native web browser.
*	</p>
*
*
*/
public class ExternalViewer implements ResourceViewer
{
    /**
     * Launcher for the current platform, chosen in the constructor. It stays null when the OS
     * matches none of the values tested there.
     */
    protected ExternalViewerInterface trueEv = null;
    protected Core _core=null;

    /**
     * Remembers the last ResourceInfo the user was asked about, compared by reference, and the
     * answer given. A repeat request for the same object then gets that answer without a second
     * dialog.
     */
    protected ResourceInfo _lastCheckedResource = null;
    protected boolean _lastResCheckResult = false;
    protected I18N _i18N = new I18N("nlk.resourceViewers.encodings.ResourceViewers");

    /**
     * Each list is upper case, with a comma before and after every entry, including the first and
     * last. A lookup for ",EXT," therefore matches whole entries only: ",HT," does not match
     * inside ",HTM,".
     */
    public static final String executableFileExtensions = ",386,3GR,ADD,API,APP,ASP,BAT,BIN,CAB,CHM," +
        "CMD,COM,CPL,DBX,DLL,DMD,DOT,DRV,EML,EXE,FLT,FON,FOT,HLP,HT,I13,IFS,INI," +
        "JS,JSE,LNK,MOD,MPD,MPP,MPT,MSO,NWS,OCX,OV,PDR,PIF,PL,POT,PRC,SCR,SH,SHB,SHS," +
        "SRC,SWF,SYS,VBA,VBE,VBS,VXD,WBK,X16,X32,XLM,XLT,XLV,";

    /**
     * Executable types that cannot run on the named platform. A match selects a different warning
     * text.
     */
    public static final String notWinExecutables= ",APP,BIN,SH,";
    public static final String notLinuxExecutables = ",APP,BAT,CMD,COM,EXE,";
    public static final String notSolarisExecutables = ",APP,BAT,CMD,COM,EXE,";
    public static final String notMacExecutables = ",BAT,CMD,COM,EXE,";
    public static final String trustedFileExtensions = ",URL,HTM,HTML,CHTM,PDF,TXT," +
        "DOC,PPT,PPS,XLS,PICT,DOCX,DOCM,DOTX,DOTM,XLSX,XLSM,XLTX,XLTM,XLSB,XLAM,PPTX,PPTM,POTX,POTM,PPAM,PPSX,PPSM," +
        "BMP,GIF,JPEG,JPG,PNG,TIF,TIFF,ASF,ASX,AVI,MOV," +
        "MPEG,MPG,WMV,WVX,MIDI,MP3,MP4,M4V,RAM,RMI,WAV," +
        "WMA,RTF,XML,XSL,ZIP,ODT,ODS,ODP,ODG,ODC,ODF,ODB," +
        "ODI,ODM,OTT,OTS,OTP,OTG,";


    public ExternalViewer(Core core)
    {
      _core=core;
      int currentOS = SysUtils.currentOS();
        if(currentOS==SysUtils.WIN_OS_9X || currentOS==SysUtils.WIN_OS_NT_2K)
        {
            trueEv = new Win32ExternalViewer();
        }else if(currentOS==SysUtils.SUN_OS || currentOS==SysUtils.LIN_OS){
            trueEv = new UnixExternalViewer();
        }else if(currentOS==SysUtils.MAC_OS || currentOS==SysUtils.MAC_OS_X){
            trueEv = new MacExternalViewer();
        }
    }

    /**
     * Asks the user whether to open the resource outside the application. Types accepted by
     * isTrustedResourceType return true at once, and their result is not cached.
     */
    protected boolean UserApprovedOpenResource(ResourceInfo ri, ProgressReporter progressReporter) {
      if (isTrustedResourceType(ri)) {
        return true;
      }
      if (_lastCheckedResource == ri) {
        // The answer for the last checked resource is cached.
        return _lastResCheckResult;
      }
      // The resource is recorded here, and the matching answer is stored after the dialog closes.
      _lastCheckedResource = ri;
      CoreDialog progressDlg = null;
      if((progressReporter != null) && (progressReporter instanceof CoreDialog)) {
        progressDlg = (CoreDialog) progressReporter;
      }
      CoreOptionPane optPane = null;
      String titleStr = _i18N.getString("externalViewer");
      String []resourceName = new String[1];
      resourceName[0] = ri.getFilename();
      String []options = new String[2];
      options[0] = _i18N.getString("yes");
      options[1] = _i18N.getString("no");
      // The last constructor argument is the preselected option. It is "no" for executable types
      // and "yes" for all other types.
      if(isExecutableResourceType(ri)) {
        String messageStr = _i18N.getString("openExternalViewerStrong", resourceName);
        if(isExecutableWrongForOS(ri)) {
          messageStr = _i18N.getString("wrongOSforFileType", resourceName);
        }
        if(progressDlg != null) {
          optPane = new CoreOptionPane(titleStr, messageStr,
          progressDlg, options, _i18N.getString("no"));
        } else{
          optPane = new CoreOptionPane(titleStr, messageStr, options, _i18N.getString("no"));
        }
      }
      else {
        String messageStr = _i18N.getString("openExternalViewerWeak", resourceName);
        if(progressDlg != null) {
          optPane = new CoreOptionPane(titleStr, messageStr,
          progressDlg, options, _i18N.getString("yes"));
        } else {
          optPane = new CoreOptionPane(titleStr, messageStr, options, _i18N.getString("yes"));
        }
      }
      /** Hide the progress dialog, if any */
      if (progressDlg != null) {
        progressDlg.setVisible(false);
      }
      // Keep delayed progress dialogs from popping up while the option pane is shown
      CoreProgressDialog.setEnableDelayedDialogs(false);
      int result=optPane.showMessage();
      // The option pane is gone, so delayed progress dialogs are allowed again.
      CoreProgressDialog.setEnableDelayedDialogs(true);
      boolean boolResult = false;
      // Index 0 is options[0], the "yes" entry. Any other result counts as a refusal.
      if(result == 0) {
        boolResult = true;
        _lastResCheckResult = true;
      } else {
        _lastResCheckResult = false;
      }
      return  boolResult;
  }

  protected boolean isExecutableResourceType(ResourceInfo ri) {
    return isFileExtensionInList(ri, executableFileExtensions);
  }

  /**
   * Picks the list for the current OS. Any value not named in a case falls through to the Windows
   * list.
   */
  protected boolean isExecutableWrongForOS(ResourceInfo ri) {
    String executableExtensions = null;
    int os = SysUtils.currentOS();
    switch(os) {
        case SysUtils.MAC_OS:
        case SysUtils.MAC_OS_X:
            executableExtensions = notMacExecutables;
            break;
        case SysUtils.SUN_OS:
            executableExtensions = notLinuxExecutables;
            break;
        case SysUtils.LIN_OS:
            executableExtensions = notSolarisExecutables;
            break;
        default:
            executableExtensions = notWinExecutables;
            break;
    }
    return isFileExtensionInList(ri, executableExtensions);
  }

  /**
   * Two fixed name and owner pairs pass whatever their extension. For everything else, the
   * extension decides.
   */
  protected boolean isTrustedResourceType(ResourceInfo ri) {
    if (ri.getResourceName().equals("MenuActionFiredPreviewWebPage")
    && ri.getResourceOwner().equals("Acme")) {
      return true;
    }
    if (ri.getResourceName().equals("CMapWebSite")
    && ri.getResourceOwner().equals("IHMC")) {
      return true;
    }
    return isFileExtensionInList(ri, trustedFileExtensions);
  }

  /**
   * Only the text after the last dot counts, upper-cased. For example, "report.tar.gz" is looked
   * up as ",GZ,". A name without a dot never matches, and a name ending in a dot becomes ",,",
   * which no list contains.
   */
  protected boolean isFileExtensionInList(ResourceInfo ri, String extensionList) {
    String filename = ri.getFilename();
    int dotIndex = filename.lastIndexOf('.');
    if(dotIndex == -1) {
      return false;
    }
    String upCaseFileExt = "," + filename.substring(dotIndex + 1).toUpperCase() + ",";
    if(extensionList.indexOf(upCaseFileExt) == -1) {
      return false;
    }
    return true;

  }

    /**
     * Not supported by the external viewer.
     *
     * @param url URL to be displayed.
     * @param mt MIME Type of the resource to display.
     * @return always null.
     */
    @Override
    public JComponent getComponentWithDisplayedResource(URL url, MIMEType mt, ProgressReporter progressListener,
    String viewHint, Hashtable viewObjects){
        return null;
    }

    /**
     * Not supported by the external viewer.
     *
     * @param rsrc Resource to be displayed.
     * @return always null.
     */
    @Override
    public JComponent getComponentWithDisplayedResource(Resource rsrc,
    ResourceInfo resInfo, ProgressReporter progressReporter,
    String viewHint, Hashtable viewObjects){
        return null;
    }

    /**
     * Not supported by the external viewer.
     *
     * @param reader ResourceReader pointing to the resource content to
     *               display.
     * @return always null.
     */
    @Override
    public JComponent getComponentWithDisplayedResource(ResourceReader reader,
    ProgressReporter progressReporter, String viewHint, Hashtable viewObjects){
        return null;
    }

    /**
     * Not supported by the external viewer.
     *
     * @param rsrc Resource to be displayed.
     * @param mt MIME Type of the resource to display.
     * @return always null.
     */
    @Override
    public JComponent getComponentWithDisplayedResource(Resource rsrc,
    MIMEType mt, ProgressReporter progressReporter,
    String viewHint, Hashtable viewObjects){
        return null;
    }

    /**
     * Not supported by the external viewer.
     *
     * @param url URL to be displayed.
     * @param resInfo Information about the resource to display.
     * @return always null.
     */
    @Override
    public JComponent getComponentWithDisplayedResource(URL url,
    ResourceInfo resInfo, ProgressReporter progressReporter,
                    String viewHint, Hashtable viewObjects){
        return null;
    }

      /**
     * Shows the provided URL in the external browser.
     *
     * @param url URL to be displayed.
     * @param resInfo Information about the resource to display.
     * @return always null; the resource is shown outside the application.
     */
    @Override
    public ResourceWnd getWindowWithDisplayedResource(URL url,
    ResourceInfo resInfo,
    ProgressReporter progressReporter, String viewHint, Hashtable viewObjects)
    throws GenericXcp{
        // External browser
        if (!UserApprovedOpenResource(resInfo, progressReporter)) {
          return null;
        }

        // Errors from rewriting the URL are logged and rethrown to the outer handler. That handler
        // passes a GenericXcp through unchanged and wraps anything else in one.
        try {
            try {
                url = URLModifier.addExternalQueryParam(url);
                url = URLModifier.fixResourceURL(url);
                url = URLModifier.replaceIPWithHostnameIfKnown(url, resInfo);
            } catch (Exception xcp) {
                System.out.println("External Viewer: " +
                    "Error getting url for resource." + xcp);
                throw xcp;
            }

            MIMEType mt = resInfo.getResourceMIMETypeRef();

            // A text/x-url resource is a link file. Its content is read and the URL written inside
            // it is opened, rather than the file's own URL.
            if (mt.toString().equalsIgnoreCase("text/x-url")){
                URLConnection urlcon = URLProxyConn.openConnection(url);

                BufferedInputStream bis = new BufferedInputStream(
                    urlcon.getInputStream());

                String sURL = SysUtils.getURLInURLFile(new InputStreamReader(bis));
                // Strip the "http://" prefix from links to the resource server
                if(sURL.startsWith("http://server.example:")){
                    sURL = sURL.substring(7);
                }

                trueEv.showURL(sURL);
                return null;
            } else {
                // The abort check happens just before the browser is launched, after the user has
                // already agreed.
                if(progressReporter != null) {
                  if(progressReporter.checkAbort()) {
                    return null;
                  }
                }
                trueEv.showURL(url.toString());
            }

        } catch (Exception xcp) {
            xcp.printStackTrace();
            if (xcp instanceof GenericXcp){
                throw (GenericXcp) xcp;
            } else{
                throw new GenericXcp(xcp);
            }
        }
        return null;
    }

    /**
     * Not supported by the external viewer.
     *
     * @param rsrc Resource to be displayed.
     * @return always null.
     */
    @Override
    public ResourceWnd getWindowWithDisplayedResource(Resource rsrc,
    ResourceInfo resInfo,
    ProgressReporter progressReporter, String viewHint, Hashtable viewObjects){
        return null;

    }

    /**
     * Shows the resource of the provided Resource Reader in the
     * external browser.
     *
     * @param reader ResourceReader pointing to the resource content to
     *               display.
     * @return always null; the resource is shown outside the application.
     */
    @Override
    public ResourceWnd getWindowWithDisplayedResource(ResourceReader reader,
    ProgressReporter progressReporter, String viewHint, Hashtable viewObjects)
    throws GenericXcp{
        // Asks here first. The URL overload called below asks again with a ResourceInfo from the
        // reader; the cache answers that second check without a dialog when it is the same object.
        if (!UserApprovedOpenResource(reader.getResourceInfo(), progressReporter)) {
          return null;
        }

        try {
            ResourceInfo resInfo;
            URL url;
            MIMEType mt;

            resInfo = reader.getResourceInfo();
            url = reader.getURLToResource();
            mt = resInfo.getResourceMIMETypeRef();

            // if the URL is not from a local "file://" and the MIMEType of
            // the remote document is not suported by this viewer
            // we download the document to a temp location and pass the
            // new URL to getWindowWithDisplayedResource

            if (!url.getProtocol().equalsIgnoreCase("file") &&
                mt.toString().indexOf("html") == -1 &&
                mt.toString().indexOf("video") == -1 &&
                mt.toString().indexOf("audio") == -1 &&
                mt.toString().indexOf("image") == -1 &&
                mt.toString().indexOf("xml") == -1 &&
                mt.toString().indexOf("flash") == -1 &&
                mt.toString().indexOf("pdf") == -1){
                // A remote resource whose MIME type contains none of the listed substrings is
                // first copied to a local file, so the browser receives a file URL. The test is by
                // substring, so a type such as "application/xhtml+xml" still counts as html and is
                // opened remotely.
                url = downloadToTempFile(reader, progressReporter);
            }

            return getWindowWithDisplayedResource(url, resInfo, progressReporter, viewHint, viewObjects);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            if (xcp instanceof GenericXcp){
                throw (GenericXcp) xcp;
            }else{
                throw new GenericXcp(xcp);
            }
        }
    }

    /**
     * This method downloads a resource from a ResourceReader to a temp
     * location in the local file system. It returns the URL to the temp
     * file having the downloaded resource.
     *
     * @param reader The ResourceReader from which the resource will be
     * downloaded to a local temp location.
     * @return Returns a URL to the temp file that contains the resource,
     * or null if the user aborted.
     * @throws MalformedURLException
     * @throws ResioXcp
     */
    private URL downloadToTempFile(ResourceReader reader, ProgressReporter progressReporter)
        throws MalformedURLException, ResioXcp {

        // Copies the resource into <workingDirectory>/rvTmp. The copy is marked read-only and is
        // removed when the VM exits.
        ResourceInfo resInfo = reader.getResourceInfo();
        URL localTempFileURL = null;

        // Get the working directory from the application's settings
        CMapSettings cmapsettings = (CMapSettings) _core.getAppSettings();
        String workingDir = cmapsettings.getWorkingDirectory();

        // Build up the file name this way: <workingDirectory>/rvTmp/<fileName>
        workingDir = workingDir + File.separator + "rvTmp";
        // getName() keeps only the last name component, so a filename that contains separators
        // still lands directly inside rvTmp.
        String fileName = workingDir + File.separator + new File(resInfo.getFilename()).getName();
        File file = new File(workingDir);
        //make sure the directory exists
        //if the directory does not exist, it will attempt to create it
        try {
            file.mkdirs();
        } catch (Exception xcp){
            System.out.println("Error: Unable to Create the temp folder in the working directory:");
            System.out.println("      " + workingDir);
            throw new ResioXcp(xcp);
        }

        // Check to see if there is already a file with the same file name
        file = new File(fileName);

        int iTry = 1;

        // An existing file is deleted if possible. If deletion fails, the next candidate
        // "<resourceName> (n)<extension>" is tried, with n counting up from 1 until a name is
        // free. Exceptions from delete are only logged.
        while(file.exists()) {
            try{
                if (!file.delete()) {
                    fileName = workingDir + File.separator + resInfo.getResourceName() + " (" + iTry + ")" +
                    MIMETypeFileInfoMapper.getFileExtension(resInfo.getResourceMIMETypeRef());
                    file = new File(fileName);
                    iTry++;
                }
            } catch (Exception xcp){
                xcp.printStackTrace();
            }
        }

        try {
            // The URL is built before the abort check. On abort, nothing is written and null is
            // returned.
            localTempFileURL = new URL("file://" + file.getAbsolutePath());
            if(progressReporter != null) {
              if(progressReporter.checkAbort()) {
                return null;
              }
            }
            //Download resource to local temp file
            reader.readResource(fileName);
        } catch(Exception xcp){
            System.out.println("Error: Unable to download the resource to the following file:");
            System.out.println("      " + fileName);
            throw new ResioXcp(xcp);
        }

        // Set file read-only to make it clear that this is a temporary file
        // that will not be saved.
        file.setReadOnly();
        // Let the VM delete the temporary file on exit.
        file.deleteOnExit();

        return localTempFileURL;
    }

}
