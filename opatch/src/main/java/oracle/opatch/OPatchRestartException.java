/*
 * Carries the staged Oracle home, OPatch home and Java home from the out-of-place flow to the
 * entry point, which relaunches OPatch with them.
 */
package oracle.opatch;

import java.io.File;

/**
 * Asks the entry point to restart OPatch from the given staged homes.
 */
public class OPatchRestartException extends RuntimeException
{
    private final File oracleHome;
    private final File opatchHome;
    private final File javaHome;

    public OPatchRestartException(File oracleHome, File opatchHome, File javaHome)
    {
        super("Restart OPatch from " + oracleHome);
        this.oracleHome = oracleHome;
        this.opatchHome = opatchHome;
        this.javaHome = javaHome;
    }

    public File getOracleHome()
    {
        return oracleHome;
    }

    public File getOPatchHome()
    {
        return opatchHome;
    }

    public File getJavaHome()
    {
        return javaHome;
    }
}
