// Stand-in for the installer's Unix operations: runs a shell command line in the C locale.
package oracle.sysman.oii.oiip.osd.unix;

import java.io.IOException;

import oracle.sysman.oii.oiil.OiilNativeException;

public class OiipuUnixOps {
    /** Runs the command line with /bin/sh; fails when it cannot start or exits non-zero. */
    public static void sysFunctionEnglish(String command) throws OiilNativeException {
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
        builder.environment().put("LC_ALL", "C");
        builder.environment().put("LANG", "C");
        builder.redirectErrorStream(false);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            int exit = builder.start().waitFor();
            if (exit != 0) {
                throw new OiilNativeException("'" + command + "' exited with " + exit);
            }
        } catch (IOException e) {
            throw new OiilNativeException("Cannot run '" + command + "': " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OiilNativeException("Interrupted: " + command);
        }
    }
}
