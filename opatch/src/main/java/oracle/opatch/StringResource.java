package oracle.opatch;

import java.io.File;

/**
 * Fixed names used across OPatch.
 */
public class StringResource
{
    /**
     * Path of crsctl relative to a home, without the platform suffix (.bin or .exe).
     */
    public static final String CRSCTL_COMMAND = "bin" + File.separator + "crsctl";
}
