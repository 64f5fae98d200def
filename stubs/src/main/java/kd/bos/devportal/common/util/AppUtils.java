// Stand-in for the host platform's class: the developer portal's file clean-up.
package kd.bos.devportal.common.util;

import java.io.File;

public class AppUtils {
    private AppUtils() {
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteKd(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        file.delete();
    }

    /** Deletes the file or folder at the path, if any. */
    public static void deleteFile(String path) {
        deleteKd(new File(path));
    }

    /** Deletes the folders in the folder at the path (what was written there), keeping the files directly in it. */
    public static void deleteFiles(String path) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteKd(child);
                }
            }
        }
    }
}
