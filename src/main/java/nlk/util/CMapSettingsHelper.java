/*
 * Works out per-platform default locations for a settings store: the working (profile) directory,
 * the names of the serialized and XML profile files, the default root folder for maps and a
 * desktop directory. The constructor does all the work once, switching on the OS code from
 * SysUtils.currentOS(); a non-empty working directory from the caller is kept, otherwise a
 * platform default is chosen. The getters then only return fields, and the two pathname getters
 * join the working directory to a profile file name. On an OS code no case matches, every field
 * but the working directory stays null.
 */
package nlk.util;

import core.util.SysUtils;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileSystemView;

/**
 * This class is needed to translate some of the platform-dependent
 * default settings/values used in CMapsettings.
 */
public class CMapSettingsHelper 
{
	public CMapSettingsHelper() {
		// Passing null makes the constructor choose the platform's default working directory.
		this(null);
	}

	public CMapSettingsHelper(String workingDirectory)
	{
		String funcname = "CMapSettingsHelper <init>: ";
		String userName = System.getProperty("user.name");
		String userHomeDir = System.getProperty("user.home");
		int userOS = SysUtils.currentOS();

		_workingDirectory = workingDirectory;

		switch (userOS)
		{
	    	
            case SysUtils.WIN_OS_NT_2K:
            {
			// Windows

			if ( _workingDirectory == null ||
				 _workingDirectory.equals("") ) {

				boolean setWorkDir = false;
				// The APPDATA variable is preferred; if it is unset or empty the directory becomes
				// home + "Application Data" + "CmapTools". For example, APPDATA of
				// C:\Users\ann\AppData\Roaming gives C:\Users\ann\AppData\Roaming\CmapTools.
				String appDataPath = System.getenv("APPDATA");
				
				if ( appDataPath != null &&
					 appDataPath.length() > 0 ) {
					_workingDirectory = appDataPath + File.separator + APPLICATION_NAME;
					setWorkDir = true;
				}
				
				if ( ! setWorkDir ) {
					_workingDirectory = userHomeDir + File.separator + APPLICATION_DATA + 
						                File.separator + APPLICATION_NAME;
				}
			}

			_profileName = PROFILE_NAME + PROFILE_EXT;
			_xmlProfileName = PROFILE_NAME + XML_PROFILE_EXT;

			Locale.getDefault();

			FileSystemView fsv = FileSystemView.getFileSystemView();

			// Both checks end construction with a NullPointerException, so no helper exists when
			// the file system view or its default directory is unavailable.
			if ( fsv == null ) {
				System.out.println(funcname + "ERROR: FileSystemView.getFileSystemView failed. If your CmapServer is running as a service, make sure it is NOT running under with the user \"Local System Account\"");
				throw (new NullPointerException("FileSystemView.getFileSystemView() failed. Are you running with user \"Local System Account\"?"));
			}

			if ( fsv.getDefaultDirectory() == null ) {
				System.out.println(funcname + "ERROR: FileSystemView.getDefaultDirectory failed. If your CmapServer is running as a service, make sure it is NOT running under with the user \"Local System Account\"");
				throw (new NullPointerException("FileSystemView.getDefaultDirectory() failed. Are you running with user \"Local System Account\"?"));
			}

			// The default directory of the Swing file chooser is usually the user's documents
			// folder, so the root becomes "My Cmaps" inside it.
			_rootDir = fsv.getDefaultDirectory().getPath() + File.separator + CMAPS;

            // Only the Windows and Mac cases set the desktop directory; on Solaris and Linux
            // getDesktopDir() returns null.
            _desktopDir = userHomeDir + File.separator + "Desktop";
            
            break;
            }

		// Solaris and Linux share one branch.
		case SysUtils.SUN_OS:
		case SysUtils.LIN_OS:

			if ( _workingDirectory == null ||
				 _workingDirectory.equals("") ) {

				// The preferences directory is .cmaptools in the user's home directory.

				_workingDirectory = userHomeDir + File.separator + UNIX_PROFILE_DIR;

				boolean invalidWorkingDirectory = false;

				File workingDir = new File(_workingDirectory);

				// The default directory is created here. When it cannot be made, or a plain file
				// sits at that path, the working directory is set back to null and nothing is
				// moved.
				if ( ! workingDir.exists() ) {
					if ( ! workingDir.mkdirs() ) {
						System.out.println(funcname + "The profile directory (working directory) " + _workingDirectory + " does not exist and cannot be created.");
						invalidWorkingDirectory = true;
					}
				}
				else if ( ! workingDir.isDirectory() ) {
					System.out.println(funcname + "The profile directory (working directory) " + 
									   _workingDirectory + 
									   " exists but it is not a directory. It is probably a file.");
					invalidWorkingDirectory = true;
				}

				if ( invalidWorkingDirectory ) {
					System.out.println(funcname + "The entry for profile.dir in cmaptools.cfg is " +
										"invalid, so we will use a heuristic to determine " + 
										" some other directory for the profile, etc.");
					_workingDirectory = null;
				} else {
					// Move files left in the home directory into the profile directory.

					moveToNewDir("DTs", userHomeDir, _workingDirectory);
					moveToNewDir("htmlImport", userHomeDir, _workingDirectory);
					moveToNewDir("rvTmp", userHomeDir, _workingDirectory);
					moveToNewDir("wsServerCache.txt", userHomeDir, _workingDirectory);
					moveToNewDir("xmlconfig.xml", userHomeDir, _workingDirectory);
					moveToNewDir("servers.xml", userHomeDir, _workingDirectory);
					moveToNewDir("private.places", userHomeDir, _workingDirectory);
					moveToNewDir("public.places", userHomeDir, _workingDirectory);
					moveToNewDir(".cmaptools.lock", userHomeDir, _workingDirectory);
					// The hidden profiles in the home directory are renamed to profile.prf and
					// profile.xml inside the profile directory, the names the getters later build.
					moveFile(userHomeDir + File.separator + UNIX_PROFILE_NAME, _workingDirectory + File.separator + PROFILE_NAME + PROFILE_EXT);
					moveFile(userHomeDir + File.separator + XML_UNIX_PROFILE_NAME, _workingDirectory + File.separator + PROFILE_NAME + XML_PROFILE_EXT);
				}
			}

			_profileName = PROFILE_NAME + PROFILE_EXT;
			_xmlProfileName = PROFILE_NAME + XML_PROFILE_EXT;
			// Unlike the other platforms, the Unix root folder name uses an underscore instead of
			// a space.
			_rootDir = userHomeDir + File.separator + CMAPS_UNIX;
            break;
		
            case SysUtils.MAC_OS_X:

			// The preferences directory is Library/Preferences.

			if ( _workingDirectory == null ||
				 _workingDirectory.equals("") ) {
                _workingDirectory =  userHomeDir + File.separator + "Library" + File.separator + "Preferences" + File.separator + APPLICATION_NAME;
			}

			_profileName = PROFILE_NAME + PROFILE_EXT;
			_xmlProfileName = PROFILE_NAME + XML_PROFILE_EXT;
			_desktopDir = userHomeDir + File.separator + "Library" + File.separator + "Desktop" + File.separator + APPLICATION_NAME;
			_rootDir = userHomeDir + File.separator + "Documents" + File.separator + CMAPS;
            break;

		case SysUtils.WIN_OS_9X:
		{

			if ( _workingDirectory == null ||
				 _workingDirectory.equals("") ) {
                _workingDirectory = userHomeDir + File.separator + APPLICATION_DATA + File.separator + APPLICATION_NAME;
			}

			// Windows 9x names the profiles after the login name; user "ann" gets ann.prf and
			// ann.xml.
			_profileName = userName + PROFILE_EXT;
			_xmlProfileName = userName + XML_PROFILE_EXT;

			FileSystemView fsv = FileSystemView.getFileSystemView();
            _rootDir = fsv.getDefaultDirectory().getPath() + 
                       File.separator + CMAPS;
            _desktopDir = userHomeDir + File.separator + "Desktop";
            break;
		}
		}
	}

	/**
	 * Returns true only when the rename happened; a missing source, an existing target or a failed
	 * rename all give false.
	 */
	public static boolean moveFile(String oldFilename, String newFilename)
	{
		File oldFile = new File(oldFilename);
		File newFile = new File(newFilename);

		if ( oldFile.exists() &&
		     ! newFile.exists() ) {
			return oldFile.renameTo(newFile);
		}

		return false;
	}

	/**
	 * Applies the moveFile rule to a file of the same name in two directories.
	 */
	public static boolean moveToNewDir(String filename, String oldDir, String newDir)
	{
		File oldFile = new File(oldDir + File.separator + filename);
		File newFile = new File(newDir + File.separator + filename);

		if ( oldFile.exists() &&
			 ! newFile.exists() ) {
			return oldFile.renameTo(newFile);
		}

		return false;
	}

	public String getWorkingDirectory() {
		return _workingDirectory;
	}

	public String getProfileName() {
		return _profileName;
	}

	/**
	 * With working directory /home/ann/.cmaptools this yields /home/ann/.cmaptools/profile.prf.
	 */
	public String getProfilePathname() {
		return (getWorkingDirectory() + File.separator + getProfileName());
	}
	
	public String getDefaultRootDir() {
		return(_rootDir);
	}

	public String getDesktopDir() {
		return(_desktopDir);
	}

	public String getXmlProfileName() {
		return _xmlProfileName;
	}

	public String getXmlProfilePathname() {
		return (getWorkingDirectory() + File.separator + getXmlProfileName());
	}

	/**
	 * Working directory may be null after a failed Linux setup, and then both pathname getters
	 * begin with the text "null".
	 */
	private String _workingDirectory;
	private String _profileName;
	private String _rootDir;
	private String _desktopDir;
	private String _xmlProfileName;

	private static final String APPLICATION_DATA = "Application Data";
	private static final String APPLICATION_NAME = "CmapTools";
	private static final String PROFILE_NAME = "profile";
	private static final String PROFILE_EXT = ".prf";
	private static final String UNIX_PROFILE_NAME = ".cmapprofile";
	private static final String UNIX_PROFILE_DIR = ".cmaptools";
	private static final String CMAPS = "My Cmaps";
	private static final String CMAPS_UNIX = "My_Cmaps";
	private static final String XML_PROFILE_EXT = ".xml";
	private static final String XML_UNIX_PROFILE_NAME = ".profile.xml";

}
