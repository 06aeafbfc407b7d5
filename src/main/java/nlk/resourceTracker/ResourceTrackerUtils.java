package nlk.resourceTracker;

import core.base.Core;
import core.base.CoreWnd;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Date;
import java.util.Vector;

/**
 * Contains static methods and constants for use by other
 * resourceTracker classes
 */
public abstract class ResourceTrackerUtils
{
    /** Determines if output should be sent to the debug console. */
    public static boolean DEBUG = false;
     
    /** Light blue background color. */
    public static final Color BLUE_BACKGROUND_COLOR = new Color(225, 231, 237);
      
    /** 0 */
    public static final int ZERO = 0;
    
    /** x-nlk-alias */
    public static final String ALIAS_MAJOR_MIMETYPE = "x-nlk-alias";
    
    /** x-cmap */
    public static final String CMAP_MAJOR_MIMETYPE = "x-cmap";
    
    /** Hyphen */
    public static final String DASH = "-";
    
    /** Empty string, "" */
    public static final String EMPTY = "";
    
    /** FolderBrowserWnd */
    public static final String FOLDER_BROWSER_WND = "FolderBrowserWnd";
    
    /** FolderBrowserWndPopup */
    public static final String FOLDER_BROWSER_WND_POPUP = "FolderBrowserWndPopup";
    
    /** x-nlk-knowledgemodel */
    public static final String KNOWLEDGE_MODEL_MAJOR_MIMETYPE = "x-nlk-knowledgemodel";
    
    /** Name with which the LinkValidator module is referenced. */
    public static final String LINK_VALIDATOR_MODULE_NAME = "LinkValidatorMod";
    
    /** x-nlk-project */
    public static final String PROJECT_MAJOR_MIMETYPE = "x-nlk-project";
    
    /** Normal Space key character. */
    public static final String SPACE = " ";
    
    /** Normal TAB key character. */
    public static final String TAB = "\t";
    
     /** x-url */
    public static final String URL_MINOR_MIMETYPE = "x-url";
         
    /** A vector with size 0. */
    public static final Vector EMPTY_VECTOR = new Vector(0);

    /**
    * Outputs a message to the debug console if 
    * <code>ResourceTrackerUtils.DEBUG</code> is set to <code>true</code>.
    *
    * @param className = Name of the class used in the message.
    * @param funcname = Name of the function used in the message.
    * @param msg = The body of the message.
    */ 
    public static void debug(String className, String funcname, String msg)
    {
        // Static and not final, so it can be turned on at run time for every caller at once.
        if (DEBUG)
        {
            System.out.println("\t//=== " + new Date(System.currentTimeMillis()) + " ===");
            System.out.println("\t// " + className + "::" + funcname);
            System.out.println("\t// " + msg);
            System.out.println("\t//=== ");
        }
    }
    
    /**
     * Positions the given window so it's centered on the screen.
     *
     * @param cwnd = The CoreWnd to be centered.
     * @param wWidth = The width of the window to be centered.
     * @param wHeight = The height of the window to be centered.
     */
    public static void centerOnScreen(CoreWnd cwnd, int wWidth, int wHeight)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Half the screen minus half the window; for example 1920 wide and a 600 window gives x =
        // 660. A window larger than the screen gets a negative offset.
        int width = screenSize.width/2 - wWidth/2;
        int height = screenSize.height/2 - wHeight/2;
        cwnd.setLocation(width, height);
    }

    /**
     * Determines if the LinkValidator module is available.
     *
     * @param core = The core interface to the system.
     * @return True if the LinkValidator is available from the core; false
     *         otherwise.
     */
    public static boolean isLinkValidatorModuleAvailable(Core core)
    {
        String [] modNames = core.getModuleList();
        for (int i = 0; i < modNames.length; ++i)
        {
            String name = modNames[i];
            // Matches by name suffix, so a module name with a package or other prefix still
            // counts.
            if (name.endsWith("LinkValidatorMod"))
                return true; 
        }
        return false;
    }

    /**
     * Removes leading spaces and trims surrounding white space. 
     *
     * @param s = String to have the leading white space removed if there is
     *            any left.
     * @return String with the given one's leading white space removed.
     */
    public static String eliminateWhiteSpace(String s)
    {
        // Loops because one substring call removes only one leading blank; trim then drops the
        // rest, including tabs, at both ends.
        while(s.startsWith(SPACE))
            s = s.substring(1);
        s = s.trim();
        return s;
    }
    
}
