/*
 * Builds a home and a session backup that both hold inventory entries for patches 101 and 102,
 * then checks how InventoryIntegrityUtil compares them. A oneoff removed from the home fails the
 * check and is named in the log, a missing oneoffs folder is reported as if it were empty, and in
 * the apply session the patches folder and registry.xml are compared as well.
 */
package oracle.opatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.opatch.ipm.HomeInventoryHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InventoryIntegrityUtilTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File home;
    private File session;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        session = tmp.newFolder("session");
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
        for (String id : new String[] {"101", "102"})
        {
            // Each patch fixes the bug with its own ID and copies one file, lib/101 or lib/102, in
            // oracle.rdbms; the same metadata goes into the home and the backup, so the two start
            // equal.
            PatchObject patch = new PatchObject(TestHomes.writePatch(tmp.newFolder(id), id, new String[] {id}, "oracle.rdbms", "lib/" + id).getPath());
            HomeInventoryHelper.savePatchMetaFileToInventory(home.getPath(), patch);
            HomeInventoryHelper.savePatchMetaFileToInventory(new File(session, "backup").getPath(), patch);
        }
    }

    @Test
    public void oneoffsMissingFromTheHomeFailTheCheckByName() throws Exception
    {
        InventoryIntegrityUtil util = new InventoryIntegrityUtil();
        // With home and backup equal, the oneoff check passes before anything is removed.
        assertTrue(util.verifyInvOneOffsIntegrity(home.getPath(), new File(session, "backup").getPath()));

        OPatchSessionHelper.deleteRecurse(new File(home, "inventory/oneoffs/102").getPath());
        // The full check is given the session folder, and the log line checked below names its
        // backup/inventory/oneoffs folder as the source of the missing patch.
        util.verifyInventoryIntegrity(home.getPath(), session.getPath());

        String log = TestHomes.readLog(home);
        assertTrue(log.contains("Patches  102 from " + new File(session, "backup/inventory/oneoffs")));
        assertTrue(log.contains("- inventory/oneoffs integrity check FAILED"));
        // Here registry.xml is expected as SKIPPED, while the apply-session test below expects it
        // PASSED.
        assertTrue(log.contains("- inventory/registry.xml integrity check SKIPPED"));
    }

    @Test
    public void aMissingFolderListsAsEmpty() throws Exception
    {
        InventoryIntegrityUtil util = new InventoryIntegrityUtil();
        OPatchSessionHelper.deleteRecurse(new File(home, "inventory/oneoffs").getPath());
        assertFalse(util.verifyInvOneOffsIntegrity(home.getPath(), new File(session, "backup").getPath()));
        // The missing IDs are kept under dest as one string, each preceded by a space: both backup
        // IDs, since the home now has none.
        assertEquals(" 101 102", util.missingOneOffsMap.get("dest"));
        // Only the oneoffs check sees the deleted folder; the patches.xml check still passes.
        assertTrue(util.verifyInvPatchesXmlIntegrity(home.getPath(), new File(session, "backup").getPath()));
    }

    @Test
    public void nextGenApplySessionChecksPatchesAndRegistry() throws Exception
    {
        // With the session name apply, the patches and registry.xml checks are expected to run and
        // pass rather than be skipped.
        System.setProperty("OPatch.SESSION_NAME", "apply");
        for (File root : new File[] {home, new File(session, "backup")})
        {
            // The same registry.xml and patches/101.xml go into both roots, so those comparisons
            // find no difference.
            TestHomes.write(new File(root, "inventory/registry.xml"), "<registry/>");
            TestHomes.write(new File(root, "inventory/patches/101.xml"), "<patch/>");
        }
        new InventoryIntegrityUtil().verifyInventoryIntegrity(home.getPath(), session.getPath());

        String log = TestHomes.readLog(home);
        assertTrue(log.contains("- inventory/oneoffs integrity check PASSED"));
        assertTrue(log.contains("- inventory/patches integrity check PASSED"));
        assertTrue(log.contains("- inventory/registry.xml integrity check PASSED"));
        assertFalse(log.contains("FAILED"));
    }
}
