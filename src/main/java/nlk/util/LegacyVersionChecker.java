/*
 * Detects an older installation of the application left on the machine, offers to launch its
 * uninstaller, and deletes leftover folders that hold nothing but logs and installer data.
 * checkAndPrompt is the entry point: if the settings already hold the done flag, it only runs the
 * silent sweep. Otherwise it queues work on the Swing event thread that calls
 * findLegacyInstallDirectory, shows a two-button dialog and records the flag. The finder and the
 * sweep both build an ordered set of candidate paths from installer registry files, per-OS folder
 * names and, for the finder on Windows, the system registry. They skip any path that holds or lies
 * inside the running code, or that holds the Java home or working directory. Folders judged
 * residual are deleted along the way, and after an uninstaller starts, a daemon thread polls its
 * folder and removes it once only residue is left.
 */
package nlk.util;

import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * All members are static and the class keeps no fields of its own besides the key, so the settings
 * object passed to checkAndPrompt is the only place the prompt's outcome is remembered between
 * starts.
 */
public class LegacyVersionChecker {

    /**
     * Settings key whose value "true", in any letter case, suppresses the dialog on later starts;
     * checkAndPrompt writes it only after a handled choice.
     */
    private static final String PREF_KEY_LEGACY_CHECK_DONE = "legacy_version_check_done";

    /**
     * Returns at once: the search, dialog and launch all run later on the event dispatch thread
     * through invokeLater, so disk and registry scanning happen on that thread. With null settings
     * nothing is read or written, so the dialog can appear on every start; with a null i18n the
     * string lookup starts at the first fixed bundle.
     */
    public static void checkAndPrompt(final CoreWnd parentWnd,
                                      final I18N i18n,
                                      final CMapSettings settings) {
        if (settings != null) {
            // When the flag is set, only the silent sweep of residual folders runs, with no dialog
            // and no search for a full install.
            String done = (String) settings.get(PREF_KEY_LEGACY_CHECK_DONE);
            if ("true".equalsIgnoreCase(done)) {
                cleanResidualLegacyDirectoriesSilently();
                return;
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // This search can itself delete residual folders it passes, before any dialog
                    // is shown.
                    File legacyPath = findLegacyInstallDirectory();
                    // With no install found, only the silent sweep runs, which on macOS also
                    // triggers the Dock cleanup.
                    if (legacyPath == null || !legacyPath.exists()) {
                        cleanResidualLegacyDirectoriesSilently();
                        return;
                    }

                    // Looked up before the dialog and may be null; for an .app candidate with no
                    // inner match, the bundle itself comes back.
                    File uninstaller = findLegacyUninstaller(legacyPath);

                    String title = null;
                    String message = null;
                    String openUninstallerBtn = null;
                    String ignoreBtn = null;

                    // Strings are resolved through up to three bundles in turn: the caller's, then
                    // two fixed bundle names. A later bundle is tried only while the title still
                    // looks unresolved, and it replaces all four strings at once; a constructor or
                    // lookup failure leaves the strings from the previous step.
                    if (i18n != null) {
                        try {
                            title = i18n.getString("Legacy_Version_Detected_Title");
                            message = i18n.getString("Legacy_Version_Detected_Message");
                            openUninstallerBtn = i18n.getString("Legacy_Version_Open_Uninstaller");
                            ignoreBtn = i18n.getString("Legacy_Version_Ignore");
                        } catch (Exception ignored) {}
                    }

                    // Only the title decides whether to move to the next bundle, so a bundle that
                    // has the title but lacks the message still wins, and the message then falls
                    // back to the built-in English text below.
                    if (isRawKey(title, "Legacy_Version_Detected_Title")) {
                        try {
                            I18N fbI18N = new I18N("nlk.folderBrowser.encodings.FolderBrowserMod");
                            title = fbI18N.getString("Legacy_Version_Detected_Title");
                            message = fbI18N.getString("Legacy_Version_Detected_Message");
                            openUninstallerBtn = fbI18N.getString("Legacy_Version_Open_Uninstaller");
                            ignoreBtn = fbI18N.getString("Legacy_Version_Ignore");
                        } catch (Exception ignored) {}
                    }

                    if (isRawKey(title, "Legacy_Version_Detected_Title")) {
                        try {
                            I18N resI18N = new I18N("nlk.basic.encodings.Resources");
                            title = resI18N.getString("Legacy_Version_Detected_Title");
                            message = resI18N.getString("Legacy_Version_Detected_Message");
                            openUninstallerBtn = resI18N.getString("Legacy_Version_Open_Uninstaller");
                            ignoreBtn = resI18N.getString("Legacy_Version_Ignore");
                        } catch (Exception ignored) {}
                    }

                    // Last resort: each string that is still null, blank, starts with '!' or
                    // equals its key gets an English default on its own, independently of the
                    // other three.
                    if (isRawKey(title, "Legacy_Version_Detected_Title")) {
                        title = "Previous Version of CmapTools Detected";
                    }
                    if (isRawKey(message, "Legacy_Version_Detected_Message")) {
                        message = "A previous version of CmapTools was detected at:\n" +
                                legacyPath.getAbsolutePath() +
                                "\n\nWould you like to run the uninstaller to remove the previous version?";
                    } else {
                        // A translated message carries a {0} placeholder that receives the install
                        // path, e.g. "Found at {0}" becomes "Found at /opt/X"; the English default
                        // has the path built in directly.
                        message = message.replace("{0}", legacyPath.getAbsolutePath());
                    }
                    if (isRawKey(openUninstallerBtn, "Legacy_Version_Open_Uninstaller")) {
                        openUninstallerBtn = "Open Uninstaller";
                    }
                    if (isRawKey(ignoreBtn, "Legacy_Version_Ignore")) {
                        ignoreBtn = "Don't Ask Again";
                    }

                    // Index 0 is the open button and is passed as the initial choice; only a
                    // return of 0 can launch anything.
                    String[] options = new String[]{openUninstallerBtn, ignoreBtn};
                    int choice = CoreOptionPane.showMessage(parentWnd, title, message, options, options[0]);

                    boolean handled = true;
                    if (choice == 0) {
                        // When no uninstaller file is found, the install directory itself is
                        // passed on macOS, where it is opened in Finder; elsewhere nothing is
                        // launched and the prompt is kept for a later start.
                        if (uninstaller != null && uninstaller.exists()) {
                            launchUninstaller(uninstaller);
                        } else if (SysUtils.currentOS() == SysUtils.MAC_OS_X) {
                            launchUninstaller(legacyPath);
                        } else {
                            handled = false;
                        }
                    }

                    // The flag is written whichever button was chosen, and also when the dialog is
                    // closed, unless there was nothing to launch, so the prompt appears at most
                    // once per settings store; it is not written when no legacy install is found,
                    // so the search repeats on later starts.
                    if (settings != null && handled) {
                        settings.put(PREF_KEY_LEGACY_CHECK_DONE, "true");
                    }
                } catch (Throwable t) {
                    // Any failure, including errors from the dialog or the file checks, is only
                    // printed; the flag is then not written, so the prompt can return on the next
                    // start.
                    System.out.println("LegacyVersionChecker exception: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Decides whether a bundle lookup failed. For example, isRawKey("!Legacy_Version_Ignore!",
     * "Legacy_Version_Ignore") is true because of the leading '!', isRawKey("  ", key) is true
     * because it trims to empty, and isRawKey("Ignore", "Legacy_Version_Ignore") is false.
     */
    private static boolean isRawKey(String value, String key) {
        if (value == null) return true;
        String trimmed = value.trim();
        return trimmed.isEmpty() || trimmed.startsWith("!") || trimmed.equals(key);
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved first. Path.startsWith
     * matches whole name elements, so /opt/Cmap is not treated as a parent of /opt/CmapTools. Any
     * I/O error yields false, meaning the two paths are treated as unrelated.
     */
    private static boolean isSameOrParentPath(File parentOrSame, File target) {
        if (parentOrSame == null || target == null) return false;
        try {
            java.nio.file.Path parentPath = parentOrSame.getCanonicalFile().toPath();
            java.nio.file.Path targetPath = target.getCanonicalFile().toPath();
            return targetPath.equals(parentPath) || targetPath.startsWith(parentPath);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Guards both the prompt and the deletions: it returns true when the candidate holds or sits
     * inside this class's code location, or holds the Java home or the working directory. Both the
     * finder and the sweep use it to step over the running install and its bundled runtime.
     */
    private static boolean isCurrentRunningApp(File file) {
        if (file == null) return false;
        try {
            // 1. 检查保护域
            try {
                if (LegacyVersionChecker.class.getProtectionDomain() != null &&
                    LegacyVersionChecker.class.getProtectionDomain().getCodeSource() != null &&
                    LegacyVersionChecker.class.getProtectionDomain().getCodeSource().getLocation() != null) {
                    // The code source is a jar or a classes folder. Checking both directions
                    // catches a candidate that contains that location as well as a candidate lying
                    // inside a code folder; toURI errors fall into the inner catch and the later
                    // checks still run.
                    File codeSourceFile = new File(LegacyVersionChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                    if (isSameOrParentPath(file, codeSourceFile) || isSameOrParentPath(codeSourceFile, file)) {
                        return true;
                    }
                }
            } catch (Exception ignored) {}

            // 2. 检查 java.home
            String javaHome = System.getProperty("java.home");
            // A candidate that contains java.home is kept out, e.g. an install folder whose
            // bundled jre is the runtime currently executing.
            if (javaHome != null) {
                File javaHomeFile = new File(javaHome);
                if (isSameOrParentPath(file, javaHomeFile)) {
                    return true;
                }
            }

            // 3. 检查工作目录
            File userDir = new File(System.getProperty("user.dir", "."));
            // Falls back to "." when user.dir is unset, which canonicalizes to the current
            // directory.
            if (isSameOrParentPath(file, userDir)) {
                return true;
            }

            return false;
        } catch (Exception e) {
            // An unexpected error counts as not running, so the candidate stays eligible.
            return false;
        }
    }

    /**
     * Returns the first existing candidate that passes isLegacyInstallDir, or null. Order matters:
     * the LinkedHashSet keeps insertion order and drops equal File values, so registry-file
     * locations come first, then fixed per-OS folders, then on Windows the system registry.
     * Residual-only candidates met during the scan are deleted as a side effect.
     */
    public static File findLegacyInstallDirectory() {
        java.util.Set<File> candidates = new java.util.LinkedHashSet<File>();

        candidates.addAll(findLocationsFromZeroGRegistry());

        int os = SysUtils.currentOS();
        String userHome = System.getProperty("user.home", "");

        // Each Windows name is tried under the ProgramFiles variables, fixed C: paths and
        // LOCALAPPDATA\Programs; when an environment path equals a literal one, the set keeps just
        // one entry.
        if (os == SysUtils.WIN_OS_NT_2K || os == SysUtils.WIN_OS_9X) {
            String progFiles = System.getenv("ProgramFiles");
            String progFilesX86 = System.getenv("ProgramFiles(x86)");
            String localAppData = System.getenv("LOCALAPPDATA");

            String[] winSubDirs = new String[]{
                "IHMC CmapTools",
                "CmapTools",
                "IHMC CmapTools v6",
                "CmapTools v6",
                "IHMC CmapTools 6.04",
                "CmapTools 6.04",
                "IHMC CmapTools 6",
                "CmapTools 6"
            };

            for (String sub : winSubDirs) {
                if (progFiles != null) candidates.add(new File(progFiles, sub));
                if (progFilesX86 != null) candidates.add(new File(progFilesX86, sub));
                candidates.add(new File("C:\\" + sub));
                candidates.add(new File("C:\\Program Files\\" + sub));
                candidates.add(new File("C:\\Program Files (x86)\\" + sub));
                if (localAppData != null) {
                    candidates.add(new File(localAppData, "Programs" + File.separator + sub));
                }
            }

            // Registry results are added after the fixed folders, so a fixed folder that qualifies
            // is returned first.
            candidates.addAll(findLocationsFromWindowsRegistry());
        } else if (os == SysUtils.MAC_OS_X) {
            // Each macOS name is tried in /Applications and in ~/Applications, both as given and
            // with an inner app bundle of a fixed name appended.
            String[] macNames = new String[]{
                "IHMC CmapTools",
                "IHMC CmapTools.app",
                "CmapTools",
                "CmapTools.app",
                "IHMC CmapTools v6.app",
                "CmapTools v6.app",
                "IHMC CmapTools 6.04.app",
                "CmapTools 6.04.app"
            };

            for (String name : macNames) {
                candidates.add(new File("/Applications", name));
                candidates.add(new File("/Applications/" + name + "/CmapTools.app"));
                if (!userHome.isEmpty()) {
                    candidates.add(new File(userHome + "/Applications", name));
                    candidates.add(new File(userHome + "/Applications/" + name + "/CmapTools.app"));
                }
            }
        } else if (os == SysUtils.LIN_OS || os == SysUtils.SUN_OS) {
            String[] linSubDirs = new String[]{
                "IHMC CmapTools",
                "IHMC_CmapTools",
                "ihmc-cmaptools",
                "CmapTools",
                "cmaptools",
                "IHMC CmapTools v6",
                "CmapTools v6"
            };
            for (String sub : linSubDirs) {
                candidates.add(new File("/opt/" + sub));
                candidates.add(new File("/usr/local/" + sub));
                if (!userHome.isEmpty()) {
                    candidates.add(new File(userHome, sub));
                }
            }
        }

        // A residual candidate is deleted before the install test is reached, because a folder
        // holding only UninstallerData would also pass isLegacyInstallDir and would otherwise be
        // offered for uninstall instead of removed.
        for (File candidate : candidates) {
            if (candidate != null && candidate.exists()) {
                if (isCurrentRunningApp(candidate)) {
                    continue;
                }
                if (isResidualLegacyDirOnly(candidate)) {
                    System.out.println("[Legacy Cleanup] Deleting residual legacy directory: " + candidate.getAbsolutePath());
                    deleteRecursively(candidate);
                    continue;
                }
                if (isLegacyInstallDir(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Runs the same kind of candidate sweep as findLegacyInstallDirectory, with shorter name
     * lists, no system registry query and no return value: it only deletes residual folders and
     * then asks for Dock cleanup. Every throwable is swallowed, so callers need no error handling.
     */
    public static void cleanResidualLegacyDirectoriesSilently() {
        try {
            java.util.Set<File> candidates = new java.util.LinkedHashSet<File>();
            candidates.addAll(findLocationsFromZeroGRegistry());

            int os = SysUtils.currentOS();
            String userHome = System.getProperty("user.home", "");

            // Uses fewer Windows names than the finder, so folders under the versioned names are
            // removed only when the finder passes over them.
            if (os == SysUtils.WIN_OS_NT_2K || os == SysUtils.WIN_OS_9X) {
                String progFiles = System.getenv("ProgramFiles");
                String progFilesX86 = System.getenv("ProgramFiles(x86)");
                String localAppData = System.getenv("LOCALAPPDATA");

                String[] winSubDirs = new String[]{
                    "IHMC CmapTools",
                    "CmapTools",
                    "IHMC CmapTools v6",
                    "CmapTools v6"
                };

                for (String sub : winSubDirs) {
                    if (progFiles != null) candidates.add(new File(progFiles, sub));
                    if (progFilesX86 != null) candidates.add(new File(progFilesX86, sub));
                    candidates.add(new File("C:\\" + sub));
                    candidates.add(new File("C:\\Program Files\\" + sub));
                    candidates.add(new File("C:\\Program Files (x86)\\" + sub));
                    if (localAppData != null) {
                        candidates.add(new File(localAppData, "Programs" + File.separator + sub));
                    }
                }
            } else if (os == SysUtils.MAC_OS_X) {
                // Only plain folder names here; .app bundles would be refused by
                // isResidualLegacyDirOnly anyway.
                String[] macNames = new String[]{
                    "IHMC CmapTools",
                    "CmapTools",
                    "IHMC_CmapTools"
                };

                for (String name : macNames) {
                    candidates.add(new File("/Applications", name));
                    if (!userHome.isEmpty()) {
                        candidates.add(new File(userHome + "/Applications", name));
                    }
                }
            } else if (os == SysUtils.LIN_OS || os == SysUtils.SUN_OS) {
                String[] linSubDirs = new String[]{
                    "IHMC CmapTools",
                    "IHMC_CmapTools",
                    "CmapTools",
                    "cmaptools"
                };
                for (String sub : linSubDirs) {
                    candidates.add(new File("/opt/" + sub));
                    candidates.add(new File("/usr/local/" + sub));
                    if (!userHome.isEmpty()) {
                        candidates.add(new File(userHome, sub));
                    }
                }
            }

            // Applies the same skip rule as the finder, but a candidate that looks installed is
            // simply left alone.
            for (File candidate : candidates) {
                if (candidate != null && candidate.exists()) {
                    if (isCurrentRunningApp(candidate)) {
                        continue;
                    }
                    if (isResidualLegacyDirOnly(candidate)) {
                        System.out.println("[Legacy Cleanup] Silently deleting residual empty legacy directory: " + candidate.getAbsolutePath());
                        deleteRecursively(candidate);
                    }
                }
            }
            // Called after the sweep on each run, whether or not anything was deleted; it returns
            // at once when not on macOS.
            cleanLegacyMacDockIcons();
        } catch (Throwable t) {
        }
    }

    /**
     * A plain directory counts when any of the launcher config, installer data folder, inner app
     * bundle, exe, bin, jre or an uninstaller exists. Because findLegacyUninstaller also searches
     * the parent, a directory can qualify through its parent's uninstaller. A bundle counts when a
     * launcher config is at its top or in Contents/Resources, or when its name contains the short
     * name but not the prefixed one. A plain file not ending in .app falls through both branches
     * and returns false.
     */
    private static boolean isLegacyInstallDir(File dir) {
        if (dir == null || !dir.exists()) return false;

        if (dir.isDirectory() && !dir.getName().endsWith(".app")) {
            File lax = new File(dir, "CmapTools.lax");
            File uninstallerData = new File(dir, "UninstallerData");
            File appInside = new File(dir, "CmapTools.app");
            File oldExe = new File(dir, "CmapTools.exe");
            File binInside = new File(dir, "bin");
            File jreInside = new File(dir, "jre");

            File uninstaller = findLegacyUninstaller(dir);

            if (lax.exists() || uninstallerData.exists() || appInside.exists() || oldExe.exists() ||
                uninstaller != null || binInside.exists() || jreInside.exists()) {
                return true;
            }
        } else if (dir.getName().endsWith(".app")) {
            File contents = new File(dir, "Contents");
            File lax = new File(dir, "CmapTools.lax");
            File laxInside = new File(contents, "Resources/CmapTools.lax");
            if (lax.exists() || laxInside.exists()) return true;
            
            // Allow residual legacy macOS app bundles (e.g. /Applications/CmapTools.app)
            if (dir.getName().contains("CmapTools") && !dir.getName().contains("IHMC CmapTools")) {
                 return true;
            }
        }
        return false;
    }

    /**
     * Scans installer registry XML files at fixed Windows, home, Unix and macOS paths. For each
     * line containing location= and, ignoring case, one of the two markers, the text between
     * location=" and the next quote becomes a File, kept only if it exists. For example, with
     * location=" found at index 5, start is 15, just past the opening quote, since that pattern is
     * 10 characters long.
     */
    private static java.util.List<File> findLocationsFromZeroGRegistry() {
        java.util.List<File> result = new java.util.ArrayList<File>();
        java.util.List<File> regFiles = new java.util.ArrayList<File>();
        String userHome = System.getProperty("user.home", "");
        String progFilesX86 = System.getenv("ProgramFiles(x86)");
        String progFiles = System.getenv("ProgramFiles");

        if (progFilesX86 != null) {
            regFiles.add(new File(progFilesX86, "Zero G Registry" + File.separator + ".com.zerog.registry.xml"));
        }
        if (progFiles != null) {
            regFiles.add(new File(progFiles, "Zero G Registry" + File.separator + ".com.zerog.registry.xml"));
        }
        regFiles.add(new File("C:\\ProgramData\\Zero G Registry\\.com.zerog.registry.xml"));
        regFiles.add(new File("C:\\Program Files (x86)\\Zero G Registry\\.com.zerog.registry.xml"));
        regFiles.add(new File("C:\\Program Files\\Zero G Registry\\.com.zerog.registry.xml"));

        if (!userHome.isEmpty()) {
            regFiles.add(new File(userHome, ".com.zerog.registry.xml"));
        }
        regFiles.add(new File("/var/.com.zerog.registry.xml"));
        regFiles.add(new File("/etc/.com.zerog.registry.xml"));
        regFiles.add(new File("/Library/Preferences/.com.zerog.registry.xml"));

        regFiles.add(new File("/Applications/IHMC CmapTools/UninstallerData/.com.zerog.registry.xml"));
        regFiles.add(new File("/Applications/CmapTools/UninstallerData/.com.zerog.registry.xml"));

        for (File regFile : regFiles) {
            // Missing files are skipped, and a read error partway through a file keeps the entries
            // already added from it.
            if (regFile.exists() && regFile.isFile()) {
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(regFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("location=")) {
                            if (line.toLowerCase().contains("cmap") || line.toLowerCase().contains("ihmc")) {
                                int locIdx = line.indexOf("location=\"");
                                if (locIdx != -1) {
                                    int start = locIdx + 10;
                                    int end = line.indexOf("\"", start);
                                    // end > start drops empty values such as location="" and lines
                                    // with no closing quote, where end is -1.
                                    if (end > start) {
                                        String locPath = line.substring(start, end);
                                        File f = new File(locPath);
                                        if (f.exists()) {
                                            result.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Windows only: runs reg query with a recursive search for the product name under three
     * Uninstall roots and reads the output. For each InstallLocation or UninstallString line, the
     * third column is taken as a path: an existing directory is kept as it is, and an existing
     * file contributes its parent.
     */
    private static java.util.List<File> findLocationsFromWindowsRegistry() {
        java.util.List<File> result = new java.util.ArrayList<File>();
        if (SysUtils.currentOS() != SysUtils.WIN_OS_NT_2K && SysUtils.currentOS() != SysUtils.WIN_OS_9X) return result;

        String[] regRoots = new String[]{
            "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
        };

        for (String root : regRoots) {
            try {
                ProcessBuilder pb = new ProcessBuilder("reg", "query", root, "/s", "/f", "CmapTools");
                Process process = pb.start();
                try (java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("InstallLocation") || line.contains("UninstallString")) {
                            // Columns are split on runs of two or more spaces, e.g. "
                            // InstallLocation    REG_SZ    C:\Apps\X" gives [InstallLocation,
                            // REG_SZ, C:\Apps\X]. A quoted UninstallString with arguments does not
                            // form an existing path and is dropped.
                            String[] parts = line.trim().split("\\s{2,}");
                            if (parts.length >= 3) {
                                String val = parts[2];
                                File f = new File(val);
                                if (f.isDirectory() && f.exists()) {
                                    result.add(f);
                                } else if (f.isFile() && f.getParentFile() != null && f.getParentFile().exists()) {
                                    result.add(f.getParentFile());
                                }
                            }
                        }
                    }
                }
                // Standard output is read to the end before waiting; a root that fails to run or
                // query is skipped, and the next root is still queried.
                process.waitFor();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Tries a fixed list of relative paths, first inside installDir and then in its parent, and
     * returns the first that exists in list order. The list runs from Windows executables to
     * nested uninstaller folders, UninstallerData entries, macOS bundles and bare names. Some
     * entries name folders, so the result can be a directory.
     */
    public static File findLegacyUninstaller(File installDir) {
        if (installDir == null || !installDir.exists()) return null;

        String[] relativePaths = new String[] {
            "Uninstall IHMC CmapTools.exe",
            "Uninstall CmapTools.exe",
            "Uninstall_IHMC_CmapTools.exe",
            "Uninstall_CmapTools.exe",
            "uninstall.exe",
            
            "Uninstall IHMC CmapTools" + File.separator + "Uninstall IHMC CmapTools.exe",
            "Uninstall CmapTools" + File.separator + "Uninstall CmapTools.exe",
            "Uninstall_IHMC_CmapTools" + File.separator + "Uninstall_IHMC_CmapTools.exe",
            "Uninstall_CmapTools" + File.separator + "Uninstall_CmapTools.exe",

            "UninstallerData" + File.separator + "Uninstall IHMC CmapTools.exe",
            "UninstallerData" + File.separator + "Uninstall CmapTools.exe",
            "UninstallerData" + File.separator + "Change CmapTools Installation.app",
            "UninstallerData" + File.separator + "Change IHMC CmapTools Installation.app",
            
            "Uninstall IHMC CmapTools.app",
            "Uninstall CmapTools.app",
            "Uninstall_IHMC_CmapTools.app",
            "Uninstall_CmapTools.app",
            "Uninstall IHMC CmapTools",
            "Uninstall CmapTools",
            "Uninstall IHMC CmapTools" + File.separator + "Uninstall IHMC CmapTools.app",
            "Uninstall CmapTools" + File.separator + "Uninstall CmapTools.app",
            "Uninstall_IHMC_CmapTools" + File.separator + "Uninstall_IHMC_CmapTools",
            "Uninstall_CmapTools" + File.separator + "Uninstall_CmapTools",
            "Uninstall IHMC CmapTools" + File.separator + "Uninstall IHMC CmapTools",
            "Uninstall CmapTools" + File.separator + "Uninstall CmapTools"
        };

        for (String rel : relativePaths) {
            File u = new File(installDir, rel);
            if (u.exists()) return u;
        }

        // The parent pass finds an uninstaller stored beside the install, e.g. /Applications/X.app
        // with its uninstaller directly in /Applications, so sibling candidates can resolve to the
        // same file.
        if (installDir.getParentFile() != null) {
            File parent = installDir.getParentFile();
            for (String rel : relativePaths) {
                File u = new File(parent, rel);
                if (u.exists()) return u;
            }
        }

        // If the legacy directory itself is a macOS application bundle (ends with .app),
        // launch it directly instead of requiring an inner uninstaller file!
        if (installDir.getName().endsWith(".app")) {
            return installDir;
        }

        return null;
    }

    /**
     * True only for an existing plain directory, not an .app, that holds none of the install
     * markers and whose children all have ignorable names: .DS_Store, desktop.ini,
     * UninstallerData, logs, the installer log prefix, or *.log. An empty directory is true. The
     * test is by name only, so an UninstallerData folder counts as residue whatever it contains.
     */
    private static boolean isResidualLegacyDirOnly(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return false;
        }
        if (dir.getName().endsWith(".app")) {
            return false;
        }
        // If it has an actual installed app, exe, or binaries, it's an installed legacy version, not residual.
        File appInside = new File(dir, "CmapTools.app");
        File binAppInside = new File(dir, "bin" + File.separator + "CmapTools.app");
        File lax = new File(dir, "CmapTools.lax");
        File classes = new File(dir, "classes");
        File jre = new File(dir, "jre");
        File oldExe = new File(dir, "CmapTools.exe");
        
        if (appInside.exists() || binAppInside.exists() || lax.exists() || classes.exists() || jre.exists() || oldExe.exists()) {
            return false;
        }
        
        // e.g. a folder holding only UninstallerData and install.log is residual, while adding
        // readme.txt makes the loop return false at that child.
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) {
            return true;
        }
        for (File child : children) {
            String name = child.getName();
            if (name.equalsIgnoreCase(".DS_Store") ||
                name.equalsIgnoreCase("desktop.ini") ||
                name.equalsIgnoreCase("UninstallerData") ||
                name.equalsIgnoreCase("logs") ||
                name.startsWith("IHMC_CmapTools_") ||
                name.endsWith(".log")) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Deletes depth-first: walkFileTree removes each file, then removes each directory in
     * postVisitDirectory once its entries are gone. Links are not followed by default, so a
     * symlink is removed itself rather than its target. If the walk throws, e.g. on a locked
     * entry, the whole path is handed to rm -rf or rmdir /s /q and awaited; all errors end
     * silently.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        try {
            java.nio.file.Path path = file.toPath();
            java.nio.file.Files.walkFileTree(path, new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
                @Override
                public java.nio.file.FileVisitResult visitFile(java.nio.file.Path f, java.nio.file.attribute.BasicFileAttributes attrs) throws java.io.IOException {
                    java.nio.file.Files.deleteIfExists(f);
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
                @Override
                public java.nio.file.FileVisitResult postVisitDirectory(java.nio.file.Path d, java.io.IOException exc) throws java.io.IOException {
                    java.nio.file.Files.deleteIfExists(d);
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            try {
                int os = SysUtils.currentOS();
                // Other OS values get no fallback, so whatever the walk left stays in place.
                if (os == SysUtils.MAC_OS_X || os == SysUtils.LIN_OS || os == SysUtils.SUN_OS) {
                    new ProcessBuilder("rm", "-rf", file.getAbsolutePath()).start().waitFor();
                } else if (os == SysUtils.WIN_OS_NT_2K || os == SysUtils.WIN_OS_9X) {
                    new ProcessBuilder("cmd.exe", "/c", "rmdir", "/s", "/q", file.getAbsolutePath()).start().waitFor();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Starts the uninstaller without waiting for it. Windows runs it directly. On macOS a bundle
     * or folder is opened, while a plain file is only revealed in Finder with open -R. On Linux or
     * Solaris a .sh or non-executable file runs under /bin/sh. It then sets up a watcher for the
     * folder left behind.
     */
    private static void launchUninstaller(File uninstaller) {
        try {
            System.out.println("Launching legacy uninstaller: " + uninstaller.getAbsolutePath());
            Process p = null;
            int os = SysUtils.currentOS();
            if (os == SysUtils.WIN_OS_NT_2K || os == SysUtils.WIN_OS_9X) {
                // A direct start only works for a file; if the result is a directory, start
                // throws, the catch below prints it, and no watcher is started.
                p = new ProcessBuilder(uninstaller.getAbsolutePath()).start();
            } else if (os == SysUtils.MAC_OS_X) {
                if (uninstaller.getName().endsWith(".app") || uninstaller.isDirectory()) {
                    p = new ProcessBuilder("open", uninstaller.getAbsolutePath()).start();
                } else {
                    p = new ProcessBuilder("open", "-R", uninstaller.getAbsolutePath()).start();
                }
            } else if (os == SysUtils.LIN_OS || os == SysUtils.SUN_OS) {
                if (uninstaller.getName().endsWith(".sh") || !uninstaller.canExecute()) {
                    p = new ProcessBuilder("/bin/sh", uninstaller.getAbsolutePath()).start();
                } else {
                    p = new ProcessBuilder(uninstaller.getAbsolutePath()).start();
                }
            }

            // Trigger a watcher thread that waits for the uninstaller to complete and delete the empty folder left behind.
            File parentDir = uninstaller.isDirectory() ? uninstaller : uninstaller.getParentFile();
            if (parentDir != null && parentDir.getName().equals("UninstallerData")) {
                parentDir = parentDir.getParentFile();
            }
            final File targetDir = parentDir;
            if (targetDir != null && targetDir.isDirectory()) {
                Thread cleanupWatcher = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Wait a maximum of 180 seconds to allow the uninstaller to clean up and be completed by the user.
                            for (int i = 0; i < 60; i++) {
                                Thread.sleep(3000);
                                // Each poll re-tests for residue, so the folder is deleted as soon
                                // as only logs or installer data remain; if that does not happen
                                // within the 60 polls, the thread ends with nothing deleted.
                                if (targetDir.exists() && isResidualLegacyDirOnly(targetDir)) {
                                    System.out.println("[Legacy Cleanup Watcher] Deleting residual folder left by uninstaller: " + targetDir.getAbsolutePath());
                                    deleteRecursively(targetDir);
                                    cleanLegacyMacDockIcons();
                                    return;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
                // Daemon, so a pending watcher does not keep the JVM alive at exit; the deletion
                // is then skipped.
                cleanupWatcher.setDaemon(true);
                cleanupWatcher.start();
            }
        } catch (Exception e) {
            System.out.println("Failed to launch uninstaller: " + e.getMessage());
        }
    }

    /**
     * macOS only: runs an inline python3 script that loads the user's Dock plist and drops tiles
     * in three sections whose URL, label or bundle id matches the leftover installer or
     * uninstaller markers. Only when something was removed does it kill Dock and cfprefsd, write
     * the file back, and kill cfprefsd and Dock again, so the restarted Dock reads the edited
     * file. The script swallows its own errors, and a missing python3 is swallowed here.
     */
    public static void cleanLegacyMacDockIcons() {
        if (SysUtils.currentOS() != SysUtils.MAC_OS_X) return;
        try {
            String pyScript =
                "import plistlib, os, subprocess\n" +
                "dock_plist = os.path.expanduser('~/Library/Preferences/com.apple.dock.plist')\n" +
                "if os.path.exists(dock_plist):\n" +
                "    try:\n" +
                "        with open(dock_plist, 'rb') as f:\n" +
                "            d = plistlib.load(f)\n" +
                "        changed = False\n" +
                "        for key in ['persistent-apps', 'recent-apps', 'persistent-others']:\n" +
                "            if key in d:\n" +
                "                new_list = []\n" +
                "                for item in d[key]:\n" +
                "                    td = item.get('tile-data', {})\n" +
                "                    url = td.get('file-data', {}).get('_CFURLString', '')\n" +
                "                    bid = td.get('bundle-identifier', '')\n" +
                "                    label = td.get('file-label', '')\n" +
                "                    is_legacy = (\n" +
                "                        'IHMC%20CmapTools/bin/CmapTools.app' in url or\n" +
                "                        'IHMC%20CmapTools/UninstallerData' in url or\n" +
                "                        'Change%20CmapTools%20Installation' in url or\n" +
                "                        'Uninstall%20CmapTools' in url or\n" +
                "                        'Change CmapTools Installation' in label or\n" +
                "                        'Uninstall CmapTools' in label or\n" +
                "                        bid.startswith('iainstall.')\n" +
                "                    )\n" +
                "                    if is_legacy:\n" +
                "                        changed = True\n" +
                "                    else:\n" +
                "                        new_list.append(item)\n" +
                "                d[key] = new_list\n" +
                "        if changed:\n" +
                "            user = os.environ.get('USER', '')\n" +
                "            subprocess.run(['killall', '-9', 'Dock'], stderr=subprocess.DEVNULL)\n" +
                "            if user:\n" +
                "                subprocess.run(['killall', '-u', user, '-9', 'cfprefsd'], stderr=subprocess.DEVNULL)\n" +
                "            with open(dock_plist, 'wb') as f:\n" +
                "                plistlib.dump(d, f)\n" +
                "            if user:\n" +
                "                subprocess.run(['killall', '-u', user, '-9', 'cfprefsd'], stderr=subprocess.DEVNULL)\n" +
                "            subprocess.run(['killall', 'Dock'], stderr=subprocess.DEVNULL)\n" +
                "    except Exception:\n" +
                "        pass\n";
            // The script is not awaited and its output is never read, so this returns while the
            // plist may still be changing.
            new ProcessBuilder("python3", "-c", pyScript).start();
        } catch (Throwable t) {
        }
    }
}
