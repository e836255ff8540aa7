// Stand-in for the installer's platform helper.
package com.oracle.glcm.installer.common.platform;

import java.io.File;

public class PlatformHelper {
    public static boolean isUnix() {
        return File.separatorChar == '/';
    }
}
