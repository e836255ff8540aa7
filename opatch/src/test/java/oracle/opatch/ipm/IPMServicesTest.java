/*
 * Covers the read and read-write inventory services on one home that TestHomes.writeHome builds
 * with component oracle.server and node node1. Patches 101 and 103 are added under a read-write
 * lock and then read back under a read lock; isLockedAsRW and isLocked report which lock is held,
 * so lock and release must bracket each phase. A last read-write lock removes 101 and checks the
 * change through the same object.
 */
package oracle.opatch.ipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchInventory;
import oracle.opatch.PatchObject;
import oracle.opatch.TestHomes;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPMServicesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Joins ids with single spaces in array order, so the asserts also pin the order the services
     * return; an empty array gives "".
     */
    private static String ids(OneOffEntry[] patches)
    {
        StringBuilder ids = new StringBuilder();
        for (OneOffEntry patch : patches)
            ids.append(patch.getID()).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void patchesAddedThroughTheReadWriteServicesAreReadBack() throws Exception
    {
        File home = TestHomes.writeHome(tmp.newFolder("home"), tmp.newFolder("inv"), "OraDB19", "oracle.server");
        // Gives the home an ARU_ID of 226, which getARUID reads back below.
        TestHomes.write(new File(home, "inventory/ContentsXML/oraclehomeproperties.xml"),
            "<ORACLEHOME_INFO><PROPERTY NAME=\"ARU_ID\" VAL=\"226\"/></ORACLEHOME_INFO>");
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
        PatchObject a = new PatchObject(TestHomes.writePatch(tmp.newFolder("101"), "101", new String[] {"1", "2"}, "oracle.server").getPath());
        PatchObject c = new PatchObject(TestHomes.writePatch(tmp.newFolder("103"), "103", new String[] {"1"}, "oracle.server").getPath());

        IPMRWServices rw = IPMRWServices.getInstance();
        rw.lock(home.getPath());
        // Taking the read-write lock also creates .patch_storage in the home.
        assertTrue(rw.isLockedAsRW());
        assertTrue(new File(home, ".patch_storage").isDirectory());
        rw.add(a);
        rw.add(c);
        rw.release();

        IPMReadServices read = new IPMReadServices();
        read.lock(home.getPath());
        assertTrue(read.isLocked());
        // Releasing the read-write lock and taking a read lock leaves isLockedAsRW false.
        assertFalse(rw.isLockedAsRW());
        assertEquals("101 103", ids(read.getAllInstalledPatches()));
        // 103 only fixes a bug 101 fixes too, so it is no longer active.
        assertEquals("101", ids(read.getInstalledPatches()));
        assertEquals("103", ids(read.getInactivePatches()));
        // 101 fixes bugs 1 and 2 and 103 fixes only bug 1, so 101's relations list 103 under
        // BUG_SUPERSET.
        NPatchRelations relations = read.getRelationsMap().get(read.getPatchFromInv("101", null));
        assertEquals("103", relations.get(ConflictType.BUG_SUPERSET).get(0).getID());
        assertEquals("oracle.server", read.getTopLevelInstalledComponents()[0].getName());
        assertEquals(0, read.getNextGenInstalledComponents().length);
        assertEquals("OraDB19", read.getOracleHomeName());
        assertEquals(Arrays.asList("node1"), read.getNodeList());
        assertEquals(Integer.valueOf(226), read.getARUID());
        // A property missing from oraclehomeproperties.xml reads as null.
        assertNull(read.getAdditionalOracleHomeProperty("GUID"));
        assertTrue(read.isDesiredHome());
        // A plain file beside the saved patches is no patch.
        TestHomes.write(new File(home, "inventory/oneoffs/notes.txt"), "n");
        assertEquals("101 103", ids(read.getAllInstalledPatches()));
        // Reading another home leaves the locked home's answers its own.
        File other = TestHomes.writeHome(tmp.newFolder("other"), tmp.newFolder("inv2"), "OraDB2", "oracle.server");
        LinkedList<OneOffEntry> entries = new LinkedList<OneOffEntry>();
        // Fills the given inventory and list from the other home, which has no patches, so the
        // list stays empty.
        read.populatePatchInventoryAndComps(other.getPath(), "node1", new PatchInventory(), entries);
        assertTrue(entries.isEmpty());
        assertEquals("101 103", ids(read.getAllInstalledPatches()));
        read.release();
        assertFalse(read.isLocked());

        rw.lock(home.getPath());
        // Removal needs a fresh read-write lock; after it, only 103 is listed.
        rw.remove(a);
        assertEquals("103", ids(rw.getAllInstalledPatches()));
        rw.release();
    }
}
