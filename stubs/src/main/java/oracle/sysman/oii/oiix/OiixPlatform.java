// Stand-in for the installer's platform facts, read from the running JVM. Platform ids are this
// stand-in's own numbering.
package oracle.sysman.oii.oiix;

import java.io.File;

public class OiixPlatform {
    public static final int LINUX = 226;
    public static final int MACOS = 912;
    public static final int WINDOWS = 233;
    public static final int OTHER = 0;

    public static int getCurrentPlatform() {
        String name = getCurrentPlatformOSName().toLowerCase();
        if (name.startsWith("linux")) {
            return LINUX;
        }
        if (name.startsWith("mac")) {
            return MACOS;
        }
        return name.startsWith("windows") ? WINDOWS : OTHER;
    }

    public static String getCurrentPlatformOSName() {
        return System.getProperty("os.name");
    }

    public static String getCurrentPlatformArch() {
        return System.getProperty("os.arch");
    }

    public static boolean isUnix() {
        return File.separatorChar == '/';
    }
}
