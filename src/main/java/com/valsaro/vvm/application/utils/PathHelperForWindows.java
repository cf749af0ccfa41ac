package com.valsaro.vvm.application.utils;

import com.valsaro.vvm.application.VVMLog;

import java.io.File;

/**
 * Debug builds also run on development machines (JVM tests). On Windows the device paths the app
 * builds (for example /data/data/&lt;package&gt;/databases/&lt;uuid&gt;.db) cannot be created, so
 * they are moved under the JVM's temporary directory, keeping their structure so the database and
 * its attachment directory stay side by side. On any other system the paths are returned unchanged.
 */
public final class PathHelperForWindows {

    private static final String TAG = "PathHelperForWindows";
    private static final String ALTERNATE_ROOT_NAME = "vvm";

    private PathHelperForWindows() {
    }

    /**
     * @param filename database file path
     * @return the path to open the database at; its parent directory exists on Windows
     */
    public static String alternateDBFilePath(String filename) {
        if (filename == null || !isWindows()) {
            return filename;
        }
        final File alternate = alternateFile(filename);
        final File parent = alternate.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            VVMLog.w(TAG, "Cannot create directory " + parent);
        }
        VVMLog.d(TAG, "Database path " + filename + " -> " + alternate.getPath());
        return alternate.getPath();
    }

    /**
     * @param attachmentsDir attachment directory
     * @return the directory to use; it is created when missing
     */
    public static File alternateAttachmentsPathAndCreateIt(File attachmentsDir) {
        if (attachmentsDir == null) {
            return null;
        }
        final File result = isWindows() ? alternateFile(attachmentsDir.getPath()) : attachmentsDir;
        if (!result.exists() && !result.mkdirs()) {
            VVMLog.w(TAG, "Cannot create directory " + result);
        }
        return result;
    }

    private static boolean isWindows() {
        final String osName = System.getProperty("os.name");
        return osName != null && osName.toLowerCase().startsWith("windows");
    }

    /**
     * Drops a drive letter and leading separators, replaces the characters Windows forbids in
     * names, and places the rest under &lt;java.io.tmpdir&gt;/vvm. A path already there is kept.
     */
    private static File alternateFile(String path) {
        final File root = new File(System.getProperty("java.io.tmpdir"), ALTERNATE_ROOT_NAME);
        if (new File(path).getAbsolutePath().startsWith(root.getAbsolutePath())) {
            return new File(path);
        }
        String relative = path.replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "");
        relative = relative.replaceAll("[:*?\"<>|]", "_");
        return new File(root, relative.replace('/', File.separatorChar));
    }
}
