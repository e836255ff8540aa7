// Stand-in for the installer's file operations.
package oracle.sysman.oii.oiix;

import java.io.File;

public class OiixFileOps {
    public static boolean mkdirs(File dir) {
        return dir.mkdirs() || dir.isDirectory();
    }

    /** Bytes of a file, or of the files in a folder (and, when recursive, below it). */
    public static long getTotalFileSize(File file, boolean recursive) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.isDirectory() || recursive) {
                    total += getTotalFileSize(child, recursive);
                }
            }
        }
        return total;
    }
}
