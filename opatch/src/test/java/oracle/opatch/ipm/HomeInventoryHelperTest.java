/*
 * Exercises HomeInventoryHelper against a temporary home: setUp points the OPatch.ORACLE_HOME
 * system property at a fresh folder, and each test builds a patch directory with TestHomes and
 * checks what lands under inventory/oneoffs/<id>. The first test runs the full cycle in order
 * (save, read back as a OneOffEntry, create the extra inventory files, remove), and each step
 * relies on the files the step before it left. The other tests cover the non-rollbackable tag with
 * the patch's own checksum file, and the error text for an id that was never saved.
 */
package oracle.opatch.ipm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import oracle.glcm.opatch.common.api.Utility;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.TestHomes;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HomeInventoryHelperTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File home;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        // A system property outlives the test that set it, so it is set again before every test to
        // this test's own folder.
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
    }

    @Test
    public void patchIsSavedReadBackAndRemoved() throws Exception
    {
        // The patch declares bugs 1 and 2 and one file, lib/libx.so, for oracle.rdbms; em.xml and
        // oext.jar check that these extra files are copied along with the metadata.
        File patch = TestHomes.writePatch(tmp.newFolder("101"), "101", new String[] {"1", "2"}, "oracle.rdbms", "lib/libx.so");
        TestHomes.write(new File(patch, "etc/config/em.xml"), "<em/>");
        TestHomes.write(new File(patch, "jlib/oext.jar"), "jar");
        // The file is placed in the home so that the saved checksum.xml can be matched against the
        // SHA-1 of this exact content.
        File placed = TestHomes.write(new File(home, "lib/libx.so"), "library");

        HomeInventoryHelper.savePatchMetaFileToInventory(home.getPath(), new PatchObject(patch.getPath()));

        File saved = new File(home, "inventory/oneoffs/101");
        assertTrue(new File(saved, "etc/config/em.xml").exists());
        assertTrue(new File(saved, "jlib/oext.jar").exists());
        // actions.xml names the file relative to the home, while getOneOffEntry below reports it
        // with an ORACLE_HOME/ prefix.
        assertTrue(TestHomes.read(new File(saved, "etc/config/actions.xml")).contains("file_name=\"lib/libx.so\""));
        assertTrue(TestHomes.read(new File(saved, "etc/config/checksum.xml")).contains(Utility.getSha1sum(placed)));

        OneOffEntry entry = HomeInventoryHelper.getOneOffEntry(home.getPath(), "101");
        assertEquals("101", entry.getID());
        assertArrayEquals(new String[] {"1", "2"}, entry.getBugs());
        assertTrue(entry.getFiles().contains("ORACLE_HOME/lib/libx.so"));

        // Takes the whole home, not one patch, and must follow the save because it adds actions
        // and inventory beside the saved xml files.
        HomeInventoryHelper.createMissingInventoryActionsFiles(home.getPath());
        assertTrue(new File(saved, "etc/config/actions").exists());
        assertTrue(new File(saved, "etc/config/inventory").exists());

        // Takes the saved patch directory itself and removes it with everything under it.
        HomeInventoryHelper.removePatchDirectoryStructure(saved.getPath());
        assertFalse(saved.exists());
    }

    @Test
    public void nonRollbackablePatchGetsTheTagAndOwnChecksumIsKeptWhenNothingIsPlaced() throws Exception
    {
        // lib/absent.so is never written into the home, so no placed file exists to checksum.
        File patch = TestHomes.writePatch(tmp.newFolder("202"), "202", new String[] {"7"}, "oracle.rdbms", "lib/absent.so");
        TestHomes.write(new File(patch, "etc/config/inventory.xml"), TestHomes.read(new File(patch, "etc/config/inventory.xml"))
            .replace("</oneoff_inventory>", "<not_rollbackable>TRUE</not_rollbackable></oneoff_inventory>"));
        TestHomes.write(new File(patch, "etc/config/checksum.xml"), "<checksums own=\"yes\"/>");

        HomeInventoryHelper.savePatchMetaFileToInventory(home.getPath(), new PatchObject(patch.getPath()));

        File config = new File(home, "inventory/oneoffs/202/etc/config");
        // With nothing placed, the patch's own checksum.xml is copied unchanged instead of being
        // regenerated.
        assertEquals("<checksums own=\"yes\"/>", TestHomes.read(new File(config, "checksum.xml")));
        assertTrue(TestHomes.read(new File(config, "inventory.xml")).contains("<not_rollbackable>TRUE</not_rollbackable>"));
    }

    @Test
    public void unknownPatchIdIsReportedAsCorrupted()
    {
        try
        {
            // No patch 999 was saved, so the read must throw; the message opens with fixed
            // possible causes and names the id as corrupted.
            HomeInventoryHelper.getOneOffEntry(home.getPath(), "999");
            fail("unknown patch read");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().startsWith("Unable to create patchObject\nPossible causes are:\n   ORACLE_HOME"));
            assertTrue(e.getMessage().contains("999 is corrupted."));
        }
    }
}
