// Stand-in for the installer's path operations.
package oracle.sysman.oii.oiix;

import java.io.File;

public class OiixPathOps {
    public static String concatPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static String getParentDir(String path) {
        return new File(path).getParent();
    }
}
