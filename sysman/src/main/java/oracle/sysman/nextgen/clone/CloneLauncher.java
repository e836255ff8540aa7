package oracle.sysman.nextgen.clone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The clone package's classes travel in the clone archive; this one moves entries out of jars.
 */
public class CloneLauncher
{
    /**
     * Writes the content of a jar entry to the file, replacing it.
     */
    public static void extract(JarFile jarFile, JarEntry entry, File file) throws IOException
    {
        try (InputStream in = jarFile.getInputStream(entry))
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
