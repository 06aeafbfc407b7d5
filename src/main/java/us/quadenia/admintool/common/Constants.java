package us.quadenia.admintool.common;

/**
 * Values shared by the admin tool and the services it administers.
 */
public interface Constants
{
    /** AdminXcp code: the service has no settings window to send. */
    public static final int NO_SETTINGS_WINDOW = 17;

    /** Folder, under the tool's working directory, holding the downloaded settings windows. */
    public static final String SERVICES_GUI_DIR = "services";

    /** File, in the tool's working directory, mapping downloaded jars to their main classes. */
    public static final String GUI_CLASS_LIST_FILE = "classList.htb";
}
