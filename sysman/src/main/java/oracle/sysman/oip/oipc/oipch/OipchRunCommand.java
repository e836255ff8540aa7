package oracle.sysman.oip.oipc.oipch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import oracle.sysman.oii.oiic.OiicSystemPropertyOps;
import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiip.osd.unix.OiipuUnixOps;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixPathOps;

/**
 * Runs commands on this host.
 */
public class OipchRunCommand {
    private static final Logger _logger = Logger.getLogger(OipchRunCommand.class.getName());

    private OipchRunCommand() {}

    /**
     * Runs the command with its standard output in sOutFile under the scratch path, and returns
     * the lines of that output; no output gives one empty line. A failing command is logged and its
     * output, if any, still returned.
     */
    static String[] runLocalUnixCommand(String sCommand, String sOutFile) {
        File oOut = new File(OiixPathOps.concatPath(OiicSystemPropertyOps.getScratchPath(), sOutFile));
        OiixFileOps.mkdirs(oOut.getParentFile());
        try {
            OiipuUnixOps.sysFunctionEnglish(sCommand + " > " + oOut.getPath());
        } catch (OiilNativeException e) {
            _logger.fine(e.getMessage());
        }
        try {
            return new String(Files.readAllBytes(oOut.toPath()), StandardCharsets.UTF_8).split("\\r?\\n");
        } catch (IOException e) {
            _logger.fine("No output of " + sCommand + ": " + e.getMessage());
            return new String[] { "" };
        }
    }
}
