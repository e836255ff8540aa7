// Stand-in for the installer's delete: a file, or a folder with everything below it.
package com.oracle.cie.common.util;

import java.io.File;
import java.nio.file.Files;

public class Delete {
    public static boolean delete(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
