// Stand-in for the installer's jar writer.
package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Writes files into a jar as entries, keeping each file's modification time; call append per file,
 * then close once.
 */
public class JarHelper {
    private final JarOutputStream out;

    /** @param level the compression level, 0 to 9 */
    public JarHelper(String jarFile, int level) throws IOException {
        out = new JarOutputStream(new FileOutputStream(jarFile));
        out.setLevel(level);
    }

    public void append(String entryName, File file) throws IOException {
        JarEntry entry = new JarEntry(entryName);
        entry.setTime(file.lastModified());
        out.putNextEntry(entry);
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot close the jar: " + e.getMessage(), e);
        }
    }
}
