/*
 * Checks PrereqAPI's pairwise conflict check over patches built on the fly. Each patch gets bug
 * numbers and one file under oracle.rdbms, and the resulting ConflictMatrixOutput is read for its
 * verdict, per-pair conflict types and details, patch groupings and report text. Overlapping bug
 * sets conflict, and a patch whose bugs are a subset of another's is not needed. Identical bug
 * sets put both patches on the worse list, and a shared file gives a generic conflict. The
 * calledFromOUI, IGNORE_CONFLICT and SESSION_TYPE system properties change the result or the
 * report.
 */
package oracle.opatch.opatchprereq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.TestHomes;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConflictMatrixOutputTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File home;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
    }

    @After
    public void tearDown()
    {
        System.clearProperty("oracle.opatch.opatchprereq.calledFromOUI");
    }

    /**
     * The last vararg is the file and the rest are bugs, so patch("A", "1", "2", "lib/a") fixes
     * bugs 1 and 2 and touches lib/a; toOneOffEntry prefixes its files with ORACLE_HOME/.
     */
    private OneOffEntry patch(String id, String... bugsThenFile) throws Exception
    {
        String[] bugs = Arrays.copyOf(bugsThenFile, bugsThenFile.length - 1);
        File dir = TestHomes.writePatch(new File(tmp.getRoot(), id), id, bugs, "oracle.rdbms", bugsThenFile[bugsThenFile.length - 1]);
        return new PatchObject(dir.getPath()).toOneOffEntry("ORACLE_HOME");
    }

    private ConflictMatrixOutput check(OneOffEntry... patches)
    {
        // Checks against the temporary home, whose oraclehomeproperties.xml sets the patching
        // model in the last test.
        return PrereqAPI.checkConflictAmongPatchesWithDetail(home.getPath(), patches);
    }

    @Test
    public void reportNamesConflictsAndUnneededSubsets() throws Exception
    {
        // A {1,2} and B {2,3} share bug 2, so they must be merged; C {1} is a subset of A and is
        // not needed, so no patch can go now.
        ConflictMatrixOutput output = check(patch("A", "1", "2", "lib/a"), patch("B", "2", "3", "lib/b"), patch("C", "1", "lib/c"));
        assertEquals(ExecuteStatus.FAILED, output.getResult());
        String report = output.toString();
        assertTrue(report.contains("\nThere are no patches that can be applied now.\n"));
        assertTrue(report.contains("get the merged patch of the patches : \nA, B\n"));
        assertTrue(report.contains("subset of the patches in the given list : \nC\n"));
        assertTrue(report.contains("\n\nPatch : A\n\n\tBug Conflict with B\n\tConflicting bugs are:\n\t2\n\n\tBug Superset of C\n\tSuper set bugs are:\n\t1"));
        assertTrue(report.contains("\n\nPatch : C\n\n\tBug SubSet of A\n\tSubset bugs are:\n\t1"));
    }

    @Test
    public void identicalPatchesAreWorseAndSharedFilesAreGenericConflicts() throws Exception
    {
        ConflictMatrixOutput output = check(patch("D", "5", "lib/d"), patch("E", "5", "lib/e"),
            patch("F", "6", "lib/shared"), patch("G", "7", "lib/shared"));
        // Indices follow argument order: 0 and 1 are D and E, and 2 and 3 are F and G.
        assertEquals(ConflictType.IDENTICAL_PATCH, output.getConflictType(0, 1));
        assertEquals(Arrays.asList("D", "E"), output.getListOfWorsePatches());
        assertEquals(ConflictType.GENERIC_CONFLICT, output.getConflictType(2, 3));
        // The detail of a generic conflict is the shared file, with the ORACLE_HOME/ prefix.
        assertEquals("ORACLE_HOME/lib/shared", output.getDetails(2, 3)[0]);
        assertEquals("[F, G]", new PrereqSet(output.getListOfPatchesToBeMerged()).toString());
        // Of the identical pair, E is listed as not needed and D as able to go now.
        assertEquals("E", output.getListOfPatchesNotNeeded()[0].getID());
        assertEquals("D", output.getListOfPatchesThatCanGoNow()[0].getID());
        assertTrue(output.getCombinedCompositeConflictPatches().contains("G"));
        assertTrue(output.getSubPatchConflictDetailsString(output.getCombinedCompositeConflictPatches(), "X")
            .contains("\n\nSub-Patch F conflicts with G"));
        assertTrue(output.toString().contains("\n\tIdentical duplicate of E"));
        // Under an apply session, the detail string leaves out identical duplicates.
        System.setProperty("OPatch.SESSION_TYPE", "apply");
        assertFalse(output.getConflictDetailsString().contains("Identical duplicate"));
    }

    @Test
    public void calledFromInstallerIgnoresOrForcesConflictsAsSet() throws Exception
    {
        OneOffEntry[] patches = {patch("A", "1", "2", "lib/a"), patch("B", "2", "3", "lib/b"), patch("H", "9", "lib/h")};
        ConflictMatrixOutput output = check(patches);
        // Outside the installer, update keeps FAILED; with calledFromOUI true, a first argument of
        // false keeps FAILED and true turns the result to PASSED.
        output.update(true, false, false);
        assertEquals("update changes nothing outside the installer", ExecuteStatus.FAILED, output.getResult());

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        output.update(false, false, false);
        assertEquals(ExecuteStatus.FAILED, output.getResult());
        output.update(true, false, false);
        assertEquals(ExecuteStatus.PASSED, output.getResult());

        // With IGNORE_CONFLICT set, a fresh check lists H, which shares no bug or file, as
        // applicable now and omits the conflict wording.
        System.setProperty("OPatch.IGNORE_CONFLICT", "true");
        String report = check(patches).toString();
        assertTrue(report.contains("applied now without any conflicts are : \nH\n"));
        assertFalse(report.contains("have conflicts"));
    }

    @Test
    public void detailsOfLargeMatricesAreDroppedUnderPatchingModelTwo() throws Exception
    {
        // All nine patches share bug 100, so every pair conflicts; each also fixes its own bug,
        // from 10 to 18.
        OneOffEntry[] patches = new OneOffEntry[9];
        for (int i = 0; i < patches.length; i++)
            patches[i] = patch("P" + i, "1" + i, "100", "lib/p" + i);
        assertTrue(check(patches).getConflictDetailsString().contains("Bug Conflict with"));
        TestHomes.write(new File(home, "inventory/ContentsXML/oraclehomeproperties.xml"),
            "<ORACLEHOME_INFO><PROPERTY NAME=\"PATCHING_MODEL\" VAL=\"2\"/></ORACLEHOME_INFO>");
        // Once the home declares PATCHING_MODEL 2, nine patches get empty details while eight
        // still get them, so the cut-off lies between 8 and 9.
        assertEquals("", check(patches).getConflictDetailsString());
        assertTrue(check(Arrays.copyOf(patches, 8)).getConflictDetailsString().contains("Bug Conflict with"));
    }
}
