package oracle.opatch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A ZipInputStream that also knows the Unix mode of every entry, read from the zip's central
 * directory.
 */
public class OPatchZipInputStream extends ZipInputStream
{
    private final HashMap<String, Integer> permissionInfo = new HashMap<String, Integer>();

    public OPatchZipInputStream(InputStream in, String zipFile) throws IOException
    {
        super(in);
        ZipFile zip = new ZipFile(zipFile);
        try
        {
            for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements();)
            {
                ZipArchiveEntry entry = entries.nextElement();
                int mode = entry.getUnixMode() & 0777;
                // An entry stored without a mode gets the usual one of its kind.
                if (mode == 0)
                    mode = entry.isDirectory() ? 0755 : 0644;
                permissionInfo.put(entry.getName(), mode);
            }
        }
        finally
        {
            zip.close();
        }
    }

    /**
     * Entry name to its Unix permission bits.
     */
    public HashMap<String, Integer> getPermissionInfo()
    {
        return permissionInfo;
    }
}
