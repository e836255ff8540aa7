package oracle.opatch.opatchfafmw;

import java.util.EnumMap;
import java.util.Map;

import oracle.opatch.opatchsdk.OPatchFAStep;

/**
 * The error code of a failed step: the number the command line exits with, and its text form.
 */
public class OPatchFAStepErrorCode
{
    private static final Map<OPatchFAStep, Integer> codes = new EnumMap<OPatchFAStep, Integer>(OPatchFAStep.class);

    static
    {
        codes.put(OPatchFAStep.APPLY, 31);
        codes.put(OPatchFAStep.ROLLBACK, 32);
        codes.put(OPatchFAStep.NAPPLY, 33);
        codes.put(OPatchFAStep.NROLLBACK, 34);
        codes.put(OPatchFAStep.PREREQ, 35);
        codes.put(OPatchFAStep.UTIL, 36);
    }

    public static int getCmdlineErrorCode(OPatchFAStep step)
    {
        return codes.get(step);
    }

    public static String getErrorCode(OPatchFAStep step)
    {
        return "OPATCH-FA-" + getCmdlineErrorCode(step);
    }
}
