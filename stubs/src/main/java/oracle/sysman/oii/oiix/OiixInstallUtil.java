// Stand-in for the installer's session options.
package oracle.sysman.oii.oiix;

import java.util.HashSet;
import java.util.Set;

public class OiixInstallUtil {
    private static final Set<String> options = new HashSet<String>();

    public static void setOption(String option) {
        options.add(option);
    }
}
