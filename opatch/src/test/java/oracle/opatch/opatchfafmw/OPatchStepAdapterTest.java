/*
 * Checks how OPatchStepAdapter formats a list of steps and reports a failure. Marking a step
 * unsuccessful sets the shared state manager's error code to OPatchFAStepErrorCode's command-line
 * code for that step, and the step's own code is that number prefixed with OPATCH-FA-.
 */
package oracle.opatch.opatchfafmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.opatchsdk.OPatchFAStep;

import org.junit.Test;

public class OPatchStepAdapterTest
{
    @Test
    public void reportListsStepsAndAFailedStepSetsItsErrorCode()
    {
        OPatchStepAdapter prereq = new OPatchStepAdapter(OPatchFAStep.PREREQ);
        prereq.setStepDescription("check conflicts");
        prereq.setSuccess(true);
        // A successful step leaves the shared error code at 0.
        assertEquals(0, OPatchStateManagerFactory.getInstance().getErrorCode());

        OPatchStepAdapter apply = new OPatchStepAdapter(OPatchFAStep.APPLY);
        apply.setStepDescription("copy files");
        apply.setErrorMessage("disk full");
        apply.setSuccess(false);

        String report = OPatchStepAdapter.getStepString(Arrays.asList(prereq, apply));
        // Steps are numbered from 0 in list order, and the error message appears only on the
        // failed step.
        assertTrue(report.startsWith("Report Steps:\n   [Execution Step 0:\n   [ Step: PREREQ, Description: check conflicts, Operation Status: true]"));
        assertTrue(report.contains("[Execution Step 1:\n   [ Step: APPLY, Description: copy files, Operation Status: false, Error Message: disk full]"));
        assertEquals(OPatchFAStepErrorCode.getCmdlineErrorCode(OPatchFAStep.APPLY), OPatchStateManagerFactory.getInstance().getErrorCode());
        assertEquals("OPATCH-FA-" + OPatchStateManagerFactory.getInstance().getErrorCode(), apply.getOPatchStepErrorCode());
        // A null list gives a fixed placeholder report instead of an exception.
        assertEquals("Report Steps:\n [No execution steps available]", OPatchStepAdapter.getStepString(null));
    }
}
