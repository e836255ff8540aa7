// Stand-in for the installer's session locations, taken from system properties:
// oracle.installer.scratchPath (default: a new temporary folder of this process) and
// oracle.installer.prereqLoc (the folder holding the prerequisite data, such as LinuxVendors.xml).
package oracle.sysman.oii.oiic;

import java.io.IOException;
import java.nio.file.Files;

public class OiicSystemPropertyOps {
    private static String defaultScratchPath;

    public static synchronized String getScratchPath() {
        String path = System.getProperty("oracle.installer.scratchPath");
        if (path != null) {
            return path;
        }
        if (defaultScratchPath == null) {
            try {
                defaultScratchPath = Files.createTempDirectory("OraInstall").toString();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create a scratch folder: " + e.getMessage(), e);
            }
        }
        return defaultScratchPath;
    }

    public static String getPrereqLoc() {
        return System.getProperty("oracle.installer.prereqLoc");
    }
}
