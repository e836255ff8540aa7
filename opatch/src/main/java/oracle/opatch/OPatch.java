/*
 * Entry point: it records the arguments for OPatchOOPHelper and turns -oh and -jre values into the
 * OPatch.ORACLE_HOME and OPatch.JRE system properties that OPatchEnv reads. With -oop it launches
 * the out-of-place flow. A restart request thrown by that flow, either directly or anywhere in its
 * cause chain, relaunches OPatch from the staged homes. Any other failure is logged. The process
 * exits with the state manager's error code.
 */
package oracle.opatch;

import java.util.Arrays;
import java.util.List;

import oracle.opatch.opatchlogger.OLogger;

/**
 * OPatch's entry point: opatch <command> [-oh <home>] [-jre <dir>] [-oop] ...
 * With -oop the homes are staged for an out-of-place run and the restart script is written.
 */
public class OPatch
{
    public static void main(String[] args)
    {
        OPatchOOPHelper.setArgs(args);
        List<String> argList = Arrays.asList(args);
        // The bound i + 1 < length means a flag without a value is skipped. For example,
        // {"apply","-oh","/u01/h"} sets OPatch.ORACLE_HOME to /u01/h, while a trailing "-oh" sets
        // nothing.
        for (int i = 0; i + 1 < args.length; i++)
        {
            if (args[i].equals("-oh"))
                System.setProperty("OPatch.ORACLE_HOME", args[i + 1]);
            else if (args[i].equals("-jre"))
                System.setProperty("OPatch.JRE", args[i + 1]);
        }
        if (argList.contains("-oop"))
        {
            try
            {
                OPatchOOPHelper.launchOOP();
            }
            catch (Throwable t)
            {
                OPatchRestartException restart = t instanceof OPatchRestartException ? (OPatchRestartException) t
                    : OPatchOOPHelper.getOPatchRestartExceptionFromCauseChain(t);
                try
                {
                    // When there is no restart request, the failure is rethrown so that the
                    // handler below logs it.
                    if (restart == null)
                        throw t;
                    OPatchOOPHelper.invokeOPatch(restart.getOracleHome(), restart.getOPatchHome(),
                        restart.getJavaHome(), argList);
                }
                catch (Throwable failure)
                {
                    OLogger.println("OPatch failed: " + failure.getMessage());
                    OLogger.printStackTrace(failure);
                    // An error code already set by the failed run is kept, and only 0 is raised to
                    // 1, so the exit is never 0 after a failure here.
                    if (OPatchStateManagerFactory.getInstance().getErrorCode() == 0)
                        OPatchStateManagerFactory.getInstance().setErrorCode(1);
                }
            }
        }
        System.exit(OPatchStateManagerFactory.getInstance().getErrorCode());
    }
}
