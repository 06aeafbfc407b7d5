/*
 * Registers help menu items with the core and handles them when they are chosen. initialize stores
 * the core and loads a localized string bundle. Its language is copied into a static field that
 * the static file-locating helpers read. Choosing the application-level Help item opens a
 * localized help URL in the system browser, or posts an event to show it in an internal window
 * when browsing is unsupported. The Print and Close items on help windows act on the window
 * carried by the event. The static helpers find help files on disk and build file URLs with an
 * OS-dependent prefix, and locateHTMLIndexFile stores the folder it found in HELP_FILES_PATH,
 * which IndexPanel prepends to every link.
 */
package nlk.help;

import core.base.Core;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.net.URL;

import javax.swing.KeyStroke;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_URL_ResInfoEvt;

public class HelpMod implements core.base.Module
{

    protected static final String HELP_MUDULE                 = "help";
    protected static final String HELP_INDEX_NAME             = "index.html";
    protected static final String HELP_INDEX_FILE             = "indexinfo.txt";
    protected static final String HELP_FILES_FOLDER           = "help_files";
    protected static final String HELP_FILES_FOLDER_APP       = "help";
    /**
     * Set only by locateHTMLIndexFile, to the folder holding the located index page. It stays null
     * until then, and IndexPanel.getLines concatenates it into each link path, so that call has to
     * happen first.
     */
    protected static String HELP_FILES_PATH          	   = null;
    protected static final String HELP_ICON		          = "TutorialHeader.gif";
    protected static final String HELP_PROTOCOL_FILE_LINUX = "file://";
    protected static final String HELP_PROTOCOL_FILE_MAC   = "file://";
    protected static final String HELP_PROTOCOL_FILE_WIN   = "file:/";

    public void initialize(Core core)
        throws Exception
    {
        if(core == null)
            throw new NullPointerException("core");

        // Must be set before addMenus and addEvtHandlers run, because both call into _core and
        // _i18n without checking them.
        _core = core;
        initI18N();
        _i18n = new I18N("nlk.help.encodings.HelpMod");
        // Writes the static _language shared by every instance, so locateFile searches with the
        // language of the most recently initialized module.
        _language = _i18n.getLanguage();
    }

    /**
     * Creates the bundle lazily, so getName and getDescription work even if the core asks for them
     * before initialize.
     */
    public void initI18N()
    {
        if(_i18n == null)
            _i18n = new I18N("nlk.help.encodings.HelpMod");
    }

    public String getName()
    {
        initI18N();
        return _i18n.getString("moduleName");
    }

    public String getVersion()
    {
        String version = "$Revision$";
        // An unexpanded "$Revision$" is too short to cut and is returned as it is. A
        // keyword-expanded value such as "$Revision: 1.4 $" yields "1.4".
        if (version.length() >= 13)
            version = version.substring(11, version.length() - 2);
        return version;
    }

    public String getDescription()
    {
        initI18N();
        return _i18n.getString("moduleDescription");
    }


    public void registerDSTypes()
        throws Exception
    {

    }


    public void registerPopupTypes()
        throws Exception
    {

    }


    public void addMenus()
        throws Exception
    {
        // Help-Help
        MenuItemParams mip = new MenuItemParams(_i18n.getString("cmapTools_Help"),
                                               30, KeyEvent.VK_H);
        // The localized path string is the key for this item. addEvtHandlers registers the handler
        // and the enable vote under the same bundle entry, so the entries have to stay identical
        // for them to match.
        _core.addApplicationMenuItem(this, _i18n.getString("Help/Help"), mip);

        // HelpWnd-Print

        KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_P, SysUtils.metaMask());
        mip = new MenuItemParams(_i18n.getString("Print"), 20,
                                    KeyEvent.VK_P, shortcut);
        _core.addWndMenuItem(this, HelpWnd.getStaticWndType(),
                                _i18n.getString("File/Print"), mip);

        // HelpWnd-Close

        mip = new MenuItemParams(_i18n.getString("Close"), 10);
        _core.addWndMenuItem(this, HelpWnd.getStaticWndType(),
                                _i18n.getString("File/Close"), mip);
    }


    public void addEvtHandlers()
        throws Exception
    {
        int execType = 18;

        // Help-Help
        MenuItemChosenEvt mice = new MenuItemChosenEvt();
        // Handlers are passed by method name as strings. Renaming handleCMapHelp,
        // handleCMapHelpPrint or handleCMapHelpClose means changing these strings too, and the
        // compiler will not catch a mismatch.
        _core.registerForApplicationMenuItemEvt(this, _i18n.getString("Help/Help"),
                                               new MenuItemChosenEvt(), this,
                                                "handleCMapHelp", execType);

        // HelpWnd-Print
        _core.registerForWndMenuItemEvt(this, HelpWnd.getStaticWndType(),
                                        _i18n.getString("File/Print"), mice, this,
                                        "handleCMapHelpPrint", execType);

        // HelpWnd-Close
        _core.registerForWndMenuItemEvt(this, HelpWnd.getStaticWndType(),
                                        _i18n.getString("File/Close"), mice, this,
                                        "handleCMapHelpClose", execType);

        // HelpWnd-HelpDisabler
        _core.registerForWndMenuItemEnableVoting(this, HelpWnd.getStaticWndType(),
                                                _i18n.getString("Help/Help"), false);
    }


    public void addDSInstances()
        throws Exception
    {

    }

    public void getFromCore()
        throws Exception
    {

    }


    public void initCompleted()
    {

    }

    public boolean okToTerminate()
    {
        return true;
    }

    public void preliminaryCleanup()
        throws Exception
    {

    }

    public void finalCleanup()
    {

    }

    public String getAuthorAddress()
    {
        return "help-dev@mail.example";
    }

    /**
     * This builds a printable view from the help pane's current page and its current pixel size.
     * It takes _wnd from the event, and its pane must have a page loaded.
     */
    public void handleCMapHelpPrint(MenuItemChosenEvt mie)
    {
        // Overwrites the shared _wnd with the window that raised this event, so the field always
        // holds the last window handled.
        _wnd = (HelpWnd)mie.menuContainer;
        JFramePrintable prt =
                new JFramePrintable(_wnd.getEditorPane().getPage().toString(),
                             _wnd.getEditorPane().getWidth(),
                             _wnd.getEditorPane().getHeight());
    }

    public void handleCMapHelpClose(MenuItemChosenEvt mie)
    {
        try
        {
            // Any exception from the cast or from destroying the window is swallowed, so a failed
            // close leaves no message.
            _wnd = (HelpWnd)mie.menuContainer;
            _core.destroyWnd(_wnd);
        }
        catch(Exception e) { }
    }

    public void handleCMapHelp(MenuItemChosenEvt mie)
    {        
        // Get help URL
        String helpUrl = null;
        // A missing bundle or key leaves helpUrl null, and the check below replaces it with the
        // default address.
        try {
            if (_i18n != null) {
                helpUrl = _i18n.getString("cmapTools_Help_URL");
            }
        } catch (Exception e) {}

        // The null test comes first so startsWith and trim are never called on null. A value
        // starting with "!" or made only of whitespace is treated the same as a missing one.
        if (helpUrl == null || helpUrl.startsWith("!") || helpUrl.trim().isEmpty()) {
            helpUrl = "https://docs.example/support/";
        }

        System.out.println("HelpMod >>> Opening CmapTools Help URL: " + helpUrl);
        
        // Try to open in external browser
        try {
            // The internal window is used only when browsing is unsupported. An exception from URI
            // parsing or from browse is printed and does not fall back to the internal window.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(helpUrl));
            } else {
                // Fallback to internal viewer
                ShowResourceInWnd_URL_ResInfoEvt srurl = new ShowResourceInWnd_URL_ResInfoEvt(this);
                srurl.url = new URL(helpUrl);
                srurl.resInfo =
                        new ResourceInfo("CMapHelp", "CMapTools Help",
                                            "Example Org", "Example Org",
                                            new MIMEType("x-unknown", "x-unknown"));
                _core.postModuleEvt(srurl);
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }
    
    /**
    *
    * This method was created to locate the index.html using the corresponding editor language
    * @return - returns URL file
    */
   public static URL locateHTMLIndexFile()
   {
   	URL resURL = null;
		// Getting the indexpath
		String pathIndex = locateFile( HELP_INDEX_NAME );
		
		System.out.println("The pathIndex ORIGINAL is: " + pathIndex);
		// Getting the full path, without the index name so we can find the corresponding folder
		HELP_FILES_PATH = new File( pathIndex ).getParentFile().getAbsolutePath();
		
		System.out.println("The FULL PATH IS: " + HELP_FILES_PATH);
		//Prepare the pathIndex to use in the resource info
		String urlS = getProtocol() + pathIndex;
		System.out.println("the urlS -- getProtocol + pathIndex is: " + urlS);
		try{
			resURL = new URL(urlS);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		System.out.println("HelpMod :: locateHTMLIndexFile >> the file is [" + resURL.toString() + "]");
		return resURL;
	}
    
    /**
    * Return the absolute adderss for the indexs file
    */
    public static String locateIndexsFile()
    {
		// Same search as for the index page, applied to the tab-separated topic list that
		// IndexPanel reads.
		return locateFile( HELP_INDEX_FILE );
	}
	
	
	/**
    * 	VALUES could be: index.html, indexinfo.txt...
    * This method was created to locate the index.html using the corresponding editor language
    */
   public static String locateFile(String file){	   
		// The search root is the parent of the working directory, not the working directory
		// itself.
		String dir = System.getProperty("user.dir");
	    String sep = System.getProperty("file.separator");
	    String sAux = null;
	    File fileAux = new File( dir ).getParentFile();
	    File fileAuxEng = fileAux;
	   
	    System.out.println("The INITIAL value of -fileAux- is: " + fileAux);
	    if( _language != null && !_language.equals("")){
	    	// Example with user.dir "/opt/app/bin", language "es" and file "index.html": this
	    	// tries "/opt/app/help/CmapHelp_es/index.html", then the next step tries
	    	// "/opt/app/help/index.html".
	    	fileAux = new File( fileAux.getAbsolutePath() + sep +	HELP_FILES_FOLDER_APP + sep+ "CmapHelp_" + _language + sep + file );	    	
	    	if( fileAux.exists() ){
	    		sAux = fileAux.getAbsolutePath();
	    		System.out.println("The sAux exists in NON English section " + sAux.toString());
	    		return sAux;
	    	}
	    }	    
	     fileAuxEng = new File( fileAuxEng.getAbsolutePath() + sep + HELP_FILES_FOLDER_APP + sep + file );
	     	     
	     if ( fileAuxEng.exists() ){
	    	sAux = fileAuxEng.getAbsolutePath();
	    	System.out.println("The sAux exists: " + sAux.toString());
	    	return sAux;
	     }
	   
		//If we didnt find the file we are going to search using the source code
		if( sAux == null ){
			// Reached only when neither disk location exists. It falls back to the class's
			// resources, where a relative name such as "help_files/index.html" is resolved against
			// the nlk/help package.
			Class c = HelpMod.class;
			sAux = "help_files" + sep +  file;
			File fileCVS = new File( dir ).getParentFile();
			System.out.println( "The fileCVS value is: " + fileCVS.toString());
			if( _language != null && !_language.equals("")){
				String temp = sep + "nlk" + sep + "help" + sep;
				String sAux2 = "help_files" + sep + "CmapHelp_"+ _language + sep  + file;
				System.out.println("the TEMP + sAux2 is: " + temp + sAux2);
				fileCVS = new File( fileAux.getAbsolutePath() + temp + sAux2 );
				System.out.println("the fileCVS value mas temp msa sAux2 is: " + fileCVS.toString());			
				if (fileCVS.exists()){
					sAux = fileCVS.getAbsolutePath();
				}
			}
			System.out.println( "The _language var is: " + _language);
			// The file part of the resource URL becomes the returned absolute path. If that file
			// does not exist, only a message is printed and the path is still returned.
			URL urlAux = c.getResource( sAux );
			fileAux =  new File( urlAux.getFile() );
			sAux = fileAux.getAbsolutePath();
			if( !fileAux.exists() ){
				System.out.println(">>ERROR finding the file: " + file);
			}
		}

	return sAux;	
   }
   
   protected void printPage( ){
   	
   }
   
   /**
	 * 
	 * Return the protocol the application should use in order to find the html pages to load
	 * @return String with the protocol
	 */
	public static String getProtocol(){
	     String file = "";
	     switch (SysUtils.currentOS()) {
	         case SysUtils.SUN_OS: {
	             file = HELP_PROTOCOL_FILE_LINUX;
	             break;
	         }
	         case SysUtils.LIN_OS: {
                file = HELP_PROTOCOL_FILE_MAC;
	             break;
	         }
	         case SysUtils.MAC_OS_X: {
	             file = HELP_PROTOCOL_FILE_LINUX;
	             break;
	         }
	         default: {
	             file = HELP_PROTOCOL_FILE_WIN;	
	             break;
	        	}
	     }	
		return file;
	}
	

    protected HelpMod _thisMod = this;
    private HelpWnd   _wnd;
    /**
     * Static, so it is shared with the static helpers and set by whichever instance initialized
     * last.
     */
    private static String _language; 
    private I18N     _i18n;
    private Core     _core;    

}
