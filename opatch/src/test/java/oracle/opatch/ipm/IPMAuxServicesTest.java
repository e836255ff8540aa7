/*
 * Drives IPMAuxServices attach and detach through installer scripts. setUp points
 * OPatch.OUI_LOCATION at a stub installer, sets OPatch.DELAY to 0 and clears OPatch.NEXTGEN, so
 * every test starts on the non-NextGen path. The tests check four things: an attach writes the
 * home name into the central inventory that oraInst.loc names, and a detach removes it; a refused
 * attach is tried OPatch.RETRY plus one times; a read-write lock held across both calls is still
 * held afterward; and a language list is joined as the installer expects.
 */
package oracle.opatch.ipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import oracle.opatch.TestHomes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPMAuxServicesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File home;
    private File centralInventory;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        centralInventory = tmp.newFolder("oraInventory");
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
        // The path is relative to the working directory, so these tests expect the stub installer
        // at ../stubs/target/oui when run from this module.
        System.setProperty("OPatch.OUI_LOCATION", new File("../stubs/target/oui").getAbsolutePath());
        System.setProperty("OPatch.DELAY", "0");
        // The first test sets NEXTGEN, and the property stays set for the rest of the run, so it
        // is cleared here.
        System.clearProperty("OPatch.NEXTGEN");
    }

    @Test
    public void homeIsAttachedAndDetachedInTheCentralInventory() throws Exception
    {
        // oraInst.loc names the central inventory, and the attach writes the home entry into
        // ContentsXML/inventory.xml under it.
        TestHomes.write(new File(home, "oraInst.loc"), "inventory_loc=" + centralInventory + "\n");
        IPMAuxServices.getInstance().attachHome(home.getPath(), "OraHome1", "");
        File inventoryXml = new File(centralInventory, "ContentsXML/inventory.xml");
        assertTrue(TestHomes.read(inventoryXml).contains("NAME=\"OraHome1\""));
        assertEquals("OraHome1", new IPMReadServices().getOracleHomeName());

        // A NextGen home is detached through the launcher jar.
        System.setProperty("OPatch.NEXTGEN", "true");
        IPMAuxServices.getInstance().detachHome(home.getPath(), "OraHome1", "");
        assertFalse(TestHomes.read(inventoryXml).contains("OraHome1"));
    }

    @Test
    public void failingAttachIsTriedRetryPlusOneTimes() throws Exception
    {
        // RETRY 2 means three attempts in total, so the log must show round 3 and no round 4.
        System.setProperty("OPatch.RETRY", "2");
        try
        {
            // The home has no oraInst.loc, so the installer refuses.
            IPMAuxServices.getInstance().attachHome(home.getPath(), "OraHome1", "");
            fail("attach without an inventory pointer succeeded");
        }
        catch (RuntimeException e)
        {
            assertEquals("OPatch failed to attach shadow home.", e.getMessage());
        }
        // The installer's own refusal line is expected in the OPatch log, so its output is logged
        // even when the attach fails.
        String log = TestHomes.readLog(home);
        assertTrue(log.contains("try round # 3"));
        assertFalse(log.contains("try round # 4"));
        assertTrue(log.contains("Installer: no inventory_loc in " + new File(home, "oraInst.loc")));
    }

    /**
     * If reading the installer output ever blocks, the timeout makes the test fail instead of
     * hanging.
     */
    @Test(timeout = 60000)
    public void longInstallerOutputIsReadAndTheLockIsTakenAgain() throws Exception
    {
        // An installer that fills its output pipe before it closes standard error.
        File runInstaller = TestHomes.write(new File(tmp.getRoot(), "oui/bin/runInstaller"),
            "#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' x\necho done >&2\n");
        // The script writes 200000 bytes to standard output before its line on standard error,
        // more than a typical pipe buffer holds.
        runInstaller.setExecutable(true);
        // OUI_LOCATION is the directory above bin/runInstaller, which is the grandparent of the
        // script.
        System.setProperty("OPatch.OUI_LOCATION", runInstaller.getParentFile().getParent());
        IPMRWServices rwServices = IPMRWServices.getInstance();
        // The lock is taken before attach and detach, and the assert afterward checks that it is
        // held again after both.
        rwServices.lock(home.getPath());
        try
        {
            IPMAuxServices.getInstance().attachHome(home.getPath(), "OraHome1", "");
            IPMAuxServices.getInstance().detachHome(home.getPath(), "OraHome1", "");
            assertTrue(rwServices.isLockedAsRW());
        }
        finally
        {
            // Releasing in finally means a failed assert leaves no lock behind for later tests.
            rwServices.release();
        }
    }

    @Test
    public void languagesAreWrittenAsTheInstallerListsThem()
    {
        // Spaces after commas are dropped, and an empty list stays empty.
        assertEquals("en,fr", IPMAuxServices.getInstance().convertToOUIPatchLanguage("en, fr"));
        assertEquals("", IPMAuxServices.getInstance().convertToOUIPatchLanguage(""));
    }
}
