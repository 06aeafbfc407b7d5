/*
 * Decides whether this process may run by holding an exclusive OS file lock on a lock file for its
 * lifetime. The constructor first probes a fixed list of alternative lock-file paths under
 * LocalAppData, AppData, Library/Preferences and the user home, and refuses to run if any is
 * locked elsewhere. Otherwise it locks the given file, optionally writes data into it, and then
 * also locks those alternative paths so other programs checking them find them held. Acquired
 * locks and their open files are kept in static lists so they stay referenced.
 * isLegacyVersionInstalled is a separate static check that the constructor does not use.
 */
package us.quadenia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

import nlk.util.LegacyVersionChecker;

public class FileMultipleAppInstancesManager {

    /**
     * Locks the whole file and writes no data into it.
     */
    public FileMultipleAppInstancesManager(String lockFilename) {
        this(lockFilename, null);
    }

    public FileMultipleAppInstancesManager(String lockFilename, String lockFileData) {

        System.out.println("MultipleAppInstancesManager: starting up");
        System.out.println("MultipleAppInstancesManager: trying to lock the file [" + lockFilename + "]");

        // Done before touching our own lock file, so that an instance running from a different
        // lock path is detected first.
        if (!checkAlternativeLockFiles(lockFilename)) {
            _isAllowed = false;
            System.out.println("MultipleAppInstancesManager: an alternative lock file was locked by another "
                    + "running version of CmapTools. Application is not allowed to run.");
            return;
        }

        try {
            @SuppressWarnings("resource") // Kept open to hold the lock
            RandomAccessFile rAFile = new RandomAccessFile(lockFilename, "rw");
            FileLock lock = null;

            if (lockFileData == null) {
                lock = rAFile.getChannel().tryLock();
            } else {
                // With data, only a single byte just past the data is locked. For example, 5 data
                // bytes lock position 5 alone. The written bytes therefore lie outside the locked
                // region, and the length is a byte count in the platform charset, not a character
                // count.
                lock = rAFile.getChannel().tryLock(lockFileData.getBytes().length, 1, false);
            }

            // tryLock returns null rather than throwing when another process holds an overlapping
            // lock; that is the normal "already running" case.
            if (lock != null) {
                _isAllowed = true;
                System.out.println("MultipleAppInstancesManager: acquired the lock on the file. Application is "
                        + "allowed to run.");
                if (lockFileData != null) {
                    // Writes from offset 0 of the still-open file, overwriting the start of any
                    // earlier content.
                    rAFile.write(lockFileData.getBytes());
                }
                
                // Keep references so the file stays open and the lock stays held
                _heldLocks.add(lock);
                _heldFiles.add(rAFile);

                // Also lock the clones of the lock file used by legacy versions.
                acquireLegacyLockClones(lockFilename, lockFileData);

            } else {
                _isAllowed = false;
                System.out.println("MultipleAppInstancesManager: could not acquire the lock on the file. "
                        + "Application is not allowed to run.");
            }
        } catch (IOException ioex) {
            // An I/O failure lets the app run. Any other exception blocks it, for example the
            // OverlappingFileLockException thrown when this JVM already holds the lock.
            _isAllowed = true;
            System.out.println("MultipleAppInstancesmanager: there was an IOException trying to acquire the lock. "
                    + "Will allow the application to run anyways.");
            ioex.printStackTrace();
        } catch (Exception ex) {
            _isAllowed = false;
            System.out.println("MultipleAppInstancesManager: could not acquire the lock on the file. Application is "
                    + "not allowed to run.");
            ex.printStackTrace();
        }
    }

    public boolean isAllowedToRun() {
        return _isAllowed;
    }

    /**
     * Detects if a legacy version of CmapTools is installed on the system.
     */
    public static boolean isLegacyVersionInstalled() {
        // Returns at the first hit, checking in order: LegacyVersionChecker, then user-data
        // folders by their content, then install directories by mere existence. Any exception
        // yields false.
        try {
            // 1. Ask LegacyVersionChecker
            if (LegacyVersionChecker.findLegacyInstallDirectory() != null) {
                return true;
            }

            // 2. Look for known legacy files and directories
            String userHome = System.getProperty("user.home", "");
            String appData = System.getenv("APPDATA");
            String localAppData = System.getenv("LOCALAPPDATA");
            String programFiles = System.getenv("ProgramFiles");
            String programFilesX86 = System.getenv("ProgramFiles(x86)");

            // User home entries
            if (!userHome.isEmpty()) {
                // Data folders count only when they hold something other than a lock file, because
                // acquireLegacyLockClones itself creates such folders and lock files.
                if (hasLegacyContent(new File(userHome, ".cmaptools"))) return true;
            }

            // Windows AppData entries
            if (localAppData != null && !localAppData.isEmpty()) {
                if (hasLegacyContent(new File(localAppData, "CmapTools"))) return true;
            }
            if (appData != null && !appData.isEmpty()) {
                if (hasLegacyContent(new File(appData, "CmapTools"))) return true;
            }

            // Linux system-level directories
            String[] linuxPaths = {
                "/opt/IHMC CmapTools",
                "/opt/IHMC_CmapTools",
                "/opt/CmapTools",
                "/opt/cmaptools",
                "/usr/bin/CmapTools",
                "/usr/local/bin/CmapTools"
            };
            // Linux, Windows and macOS paths are all checked on every platform; paths foreign to
            // the running system normally don't exist.
            for (String path : linuxPaths) {
                if (new File(path).exists()) {
                    return true;
                }
            }

            // Windows Program Files directories
            if (programFiles != null && !programFiles.isEmpty()) {
                if (new File(programFiles, "IHMC CmapTools").exists()) return true;
                if (new File(programFiles, "CmapTools").exists()) return true;
            }
            if (programFilesX86 != null && !programFilesX86.isEmpty()) {
                if (new File(programFilesX86, "IHMC CmapTools").exists()) return true;
                if (new File(programFilesX86, "CmapTools").exists()) return true;
            }

            // Root C: directories
            if (new File("C:\\IHMC CmapTools").exists()) return true;
            if (new File("C:\\CmapTools").exists()) return true;

            // macOS Applications folder
            if (new File("/Applications/IHMC CmapTools").exists()) return true;
            if (new File("/Applications/CmapTools.app").exists()) return true;

            return false;
        } catch (Exception e) {
            System.out.println("FileMultipleAppInstancesManager.isLegacyVersionInstalled error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true if the directory holds anything besides a lock file.
     */
    private static boolean hasLegacyContent(File dir) {
        // list returns null when the path is missing, is not a directory or can't be read, and
        // that counts as no content; an empty directory also gives false.
        String[] names = dir.list();
        if (names == null) return false;
        for (String name : names) {
            if (!name.equals(".cmaptools.lock")) return true;
        }
        return false;
    }

    /**
     * Locks the known legacy lock file paths in AppData, Library/Preferences
     * and the user home so that a legacy CmapTools instance cannot start.
     */
    private void acquireLegacyLockClones(String currentLockFilename, String lockFileData) {
        try {
            String userHome = System.getProperty("user.home", "");
            String appData = System.getenv("APPDATA");
            String localAppData = System.getenv("LOCALAPPDATA");

            List<File> legacyCandidates = new ArrayList<File>();

            // Windows AppData locations
            if (localAppData != null && !localAppData.isEmpty()) {
                // This candidate list mirrors the one in checkAlternativeLockFiles. Keep both in
                // step, or a path probed there would not be held here.
                legacyCandidates.add(new File(localAppData + File.separator + "CmapTools" + File.separator + ".cmaptools.lock"));
                legacyCandidates.add(new File(localAppData + File.separator + "IHMC CmapTools" + File.separator + ".cmaptools.lock"));
            }
            if (appData != null && !appData.isEmpty()) {
                legacyCandidates.add(new File(appData + File.separator + "CmapTools" + File.separator + ".cmaptools.lock"));
                legacyCandidates.add(new File(appData + File.separator + "IHMC CmapTools" + File.separator + ".cmaptools.lock"));
            }

            // User home locations
            if (!userHome.isEmpty()) {
                // macOS Library/Preferences
                legacyCandidates.add(new File(userHome + File.separator + "Library" + File.separator + "Preferences" + File.separator + "CmapTools" + File.separator + ".cmaptools.lock"));
                legacyCandidates.add(new File(userHome + File.separator + "Library" + File.separator + "Preferences" + File.separator + "IHMC CmapTools" + File.separator + ".cmaptools.lock"));
                
                // Top level hidden lock file folder
                legacyCandidates.add(new File(userHome + File.separator + ".cmaptools" + File.separator + ".cmaptools.lock"));
                
                // Direct lock file (.cmaptools.lock directly in home directory)
                legacyCandidates.add(new File(userHome + File.separator + ".cmaptools.lock"));
            }

            // Comparing canonical paths makes the skip work across symlinks and relative names.
            // This keeps our own lock file from being locked a second time, which would throw
            // OverlappingFileLockException.
            File currentFile = new File(currentLockFilename).getCanonicalFile();

            for (File candidate : legacyCandidates) {
                try {
                    File canonicalCandidate = candidate.getCanonicalFile();
                    if (canonicalCandidate.equals(currentFile)) {
                        continue; // Already locked by us
                    }

                    if (candidate.getParentFile() != null && !candidate.getParentFile().exists()) {
                        // Parent folders are created so a lock can be held even where no install
                        // exists. If the file still can't be created, the RandomAccessFile open
                        // throws and the catch below logs it.
                        candidate.getParentFile().mkdirs();
                    }

                    @SuppressWarnings("resource") // Kept open to hold the lock
                    RandomAccessFile cRaf = new RandomAccessFile(candidate, "rw");
                    // Each candidate is tried on its own, and a failure is logged before the loop
                    // moves on. As a result some paths may end up held and others not.
                    FileLock altLock = cRaf.getChannel().tryLock();

                    if (altLock != null) {
                        System.out.println("MultipleAppInstancesManager: successfully acquired and holding legacy lock clone on ["
                                + candidate.getAbsolutePath() + "]");
                        if (lockFileData != null) {
                            cRaf.write(lockFileData.getBytes());
                        }
                        // Added to the same static lists as the main lock so these stay held as
                        // well.
                        _heldLocks.add(altLock);
                        _heldFiles.add(cRaf);
                    } else {
                        // Could not acquire lock here, another process holds it. Let it close.
                        try { cRaf.close(); } catch (Exception ex) { /* ignore */ }
                    }
                } catch (Exception e) {
                    System.out.println("MultipleAppInstancesManager: Notice - Could not lock legacy file ["
                            + candidate.getAbsolutePath() + "]: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if any alternative lock file path is currently locked by another
     * running CmapTools instance.
     * Returns true if this instance can proceed, or false if another instance is locking an alternative path.
     */
    private boolean checkAlternativeLockFiles(String currentLockFilename) {
        // Files that don't exist are skipped, so a machine without them passes. An existing file
        // is opened, lock-tested and closed again.
        try {
            String userHome = System.getProperty("user.home", "");
            String appData = System.getenv("APPDATA");
            String localAppData = System.getenv("LOCALAPPDATA");

            List<File> candidates = new ArrayList<File>();

            // Windows AppData locations
            if (localAppData != null && !localAppData.isEmpty()) {
                candidates.add(new File(localAppData + File.separator + "CmapTools" + File.separator + ".cmaptools.lock"));
                candidates.add(new File(localAppData + File.separator + "IHMC CmapTools" + File.separator + ".cmaptools.lock"));
            }
            if (appData != null && !appData.isEmpty()) {
                candidates.add(new File(appData + File.separator + "CmapTools" + File.separator + ".cmaptools.lock"));
                candidates.add(new File(appData + File.separator + "IHMC CmapTools" + File.separator + ".cmaptools.lock"));
            }

            // User home locations
            if (!userHome.isEmpty()) {
                // macOS Library/Preferences
                candidates.add(new File(userHome + File.separator + "Library" + File.separator + "Preferences" + File.separator + "CmapTools" + File.separator + ".cmaptools.lock"));
                candidates.add(new File(userHome + File.separator + "Library" + File.separator + "Preferences" + File.separator + "IHMC CmapTools" + File.separator + ".cmaptools.lock"));
                
                // Top level hidden lock file folder
                candidates.add(new File(userHome + File.separator + ".cmaptools" + File.separator + ".cmaptools.lock"));
                
                // Direct lock file (.cmaptools.lock directly in home directory)
                candidates.add(new File(userHome + File.separator + ".cmaptools.lock"));
            }

            File currentFile = new File(currentLockFilename).getCanonicalFile();

            for (File candidate : candidates) {
                if (candidate.exists()) {
                    try {
                        File canonicalCandidate = candidate.getCanonicalFile();
                        // Our own path is skipped because the constructor is about to lock it; if
                        // canonicalization fails, the file is still tested.
                        if (canonicalCandidate.equals(currentFile)) {
                            continue; // Exclude the current path
                        }
                    } catch (Exception ignored) {
                    }

                    // Path exists, try to lock it
                    try (RandomAccessFile raf = new RandomAccessFile(candidate, "rw")) {
                        // try-with-resources closes the file after the test, which also drops the
                        // test lock; the explicit release only frees it earlier.
                        FileLock altLock = raf.getChannel().tryLock();
                        if (altLock == null) {
                            // Another instance holds the lock on this alternative file
                            System.out.println("MultipleAppInstancesManager: Alternative lock file [" + candidate.getAbsolutePath() + "] is locked by another running instance!");
                            return false;
                        } else {
                            altLock.release(); // Release our temporary test lock
                        }
                    } catch (Exception e) {
                        // Any failure to open or lock the file, such as a read-only file, is
                        // treated as a running instance and blocks startup.
                        System.out.println("MultipleAppInstancesManager: Could not lock alternative file [" + candidate.getAbsolutePath() + "], assuming instance is running.");
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Setup errors, such as an unresolvable current path, let the app run.
            return true;
        }
    }

    /**
     * Stays false unless the constructor wins the lock or reaches the IOException branch.
     */
    private boolean _isAllowed = false;

    // Static registers that keep all acquired file channels and locks referenced
    // so the files stay open and the locks stay held.
    private static final List<FileLock> _heldLocks = new ArrayList<FileLock>();
    /**
     * Static so the references outlive the manager object. Nothing in this class removes entries,
     * so the locks last until the JVM exits.
     */
    private static final List<RandomAccessFile> _heldFiles = new ArrayList<RandomAccessFile>();
}
