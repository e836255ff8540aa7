/*
 * Checks how SEVERE records depend on the state manager. A severe record gains an "Error during
 * <phase> phase" header with a padded Detail only while a phase is set and the user has not asked
 * to exit. Warnings, and severe records outside those conditions, appear without that header.
 */
package oracle.opatch.opatchlogger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.opatch.OPatchState;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.TestHomes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileFormatterTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void severeRecordsNameThePhaseOnlyWhenOneIsUnderWay() throws Exception
    {
        File home = tmp.newFolder("home");
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
        // No state has been set yet, so this severe record carries no phase header.
        OLogger.justlog(OLogger.SEVERE, "before any phase");
        OPatchStateManagerFactory.getInstance().setCurrentState(OPatchState.PATCHING);
        OLogger.justlog(OLogger.SEVERE, "copy failed");
        OLogger.justlog(OLogger.WARNING, "only a warning");
        OPatchStateManagerFactory.getInstance().setExitWithUserReq(true);
        // Once the user asks to exit, the message is still logged but without the Detail header.
        OLogger.justlog(OLogger.SEVERE, "user stopped");

        String log = TestHomes.readLog(home);
        assertTrue(log.contains("[SEVERE]"));
        assertFalse(log.contains("Detail: before any phase"));
        // The detail text follows "Detail: " after 36 spaces of padding.
        assertTrue(log.contains("[ Error during Patching phase ] Detail: " + String.format("%36s", "") + "copy failed"));
        assertFalse(log.contains("Detail: only a warning"));
        assertFalse(log.contains("Detail: user stopped"));
        assertTrue(log.contains("user stopped"));
    }
}
