package oracle.sysman.nextgen.clone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The manifest of a clone archive.
 */
public class CloneManifest
{
    /**
     * Writes META-INF/MANIFEST.MF under the folder.
     * @param tmpFolder the folder the archive's extra files are prepared in
     * @throws IOException
     */
    public void createManifestForCloneInTmpFolder(File tmpFolder) throws IOException
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(new Attributes.Name("Created-By"), "NextGen Create Clone Archive");
        File metaInf = new File(tmpFolder, "META-INF");
        metaInf.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(metaInf, "MANIFEST.MF")))
        {
            manifest.write(out);
        }
    }
}
