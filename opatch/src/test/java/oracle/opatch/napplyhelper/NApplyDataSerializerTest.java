/*
 * Round-trips each NApplyDataSerializer format through a file in a temporary folder: each
 * serialize call is paired with its deserialize call on the same path, and the result is compared
 * with the input. The tests also pin the edge cases: keys with spaces, empty lists, two writes to
 * one file, multi-line and ';'-bearing prereq text under a changed line separator, and a prereq id
 * the reader rejects. Missing files read back as empty, null or false, depending on the format.
 * The rename and remove helpers are checked at the end of the last test.
 */
package oracle.opatch.napplyhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.opatch.TestHomes;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NApplyDataSerializerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One serializer serves every call in a test, and each call names its own file.
     */
    private NApplyDataSerializer serializer = new NApplyDataSerializer();

    @Before
    public void setUp() throws Exception
    {
        System.setProperty("OPatch.ORACLE_HOME", tmp.newFolder("home").getPath());
    }

    /**
     * Builds a path under the temporary root, so each test starts with no files and names can
     * repeat across tests.
     */
    private String file(String name)
    {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void fileVersionsKeepSpacedNamesAndSkipTheHeader() throws Exception
    {
        Map<String, String> versions = new HashMap<String, String>();
        // The space inside the name checks that keys are not split at spaces.
        versions.put("lib/my file.jar", "1.0");
        versions.put("bin/tool", "2.1");
        serializer.serializeFileVersion(file("fv.txt"), versions);
        // The reader must skip the file's header line and return a map equal to the one written.
        assertEquals(versions, serializer.deserializeFileVersion(file("fv.txt")));

        Map<String, List<String>> lists = new HashMap<String, List<String>>();
        lists.put("a b", Arrays.asList("1.0", "2.0"));
        // The empty list is written but not read back, so only "a b" survives the round trip.
        lists.put("empty", Collections.<String>emptyList());
        serializer.serializeFileVersionList(file("fvl.txt"), lists);
        Map<String, List<String>> read = serializer.deserializeFileVersionList(file("fvl.txt"));
        assertEquals(Collections.singletonMap("a b", Arrays.asList("1.0", "2.0")), read);

        // Both writes to loc.txt survive, because this format appends instead of overwriting; the
        // read gives 2 entries.
        serializer.serializeUnzipActionLoc(file("loc.txt"), Collections.singletonMap("h1", "/p/a"));
        serializer.serializeUnzipActionLoc(file("loc.txt"), Collections.singletonMap("h2", "/p/b"));
        assertEquals(2, serializer.deserializeUnzipActionLoc(file("loc.txt")).size());
        // A missing file reads as an empty map, not null or an exception.
        assertTrue(serializer.deserializeFileVersion(file("missing")).isEmpty());
    }

    @Test
    public void prereqResultsKeepMultiLineTextAndRejectUnknownChecks() throws Exception
    {
        HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> results = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
        String sep = System.getProperty("line.separator");
        // Prereqs 3 and 7 pass with code 0; 42 fails with code 1 and text of two lines joined by
        // the current line separator.
        results.put(OPatchPatchPrereq.getInstance(3), new OPatchTarget.StatusCheck(0, "passed"));
        results.put(OPatchPatchPrereq.getInstance(42), new OPatchTarget.StatusCheck(1, "line one" + sep + "line two"));
        results.put(OPatchPatchPrereq.getInstance(7), new OPatchTarget.StatusCheck(0, "also passed"));
        serializer.serializePrereqResult(file("pr.txt"), results);

        HashMap read = serializer.deserializePrereqResult(file("pr.txt"));
        assertEquals(3, read.size());
        OPatchTarget.StatusCheck multi = (OPatchTarget.StatusCheck) read.get(OPatchPatchPrereq.getInstance(42));
        assertEquals(1, multi.getStatusCode());
        // The text reads back joined by a bare line feed, whatever separator was used to write it.
        assertEquals("line one\nline two", multi.getResult());
        assertEquals("also passed", ((OPatchTarget.StatusCheck) read.get(OPatchPatchPrereq.getInstance(7))).getResult());

        // Bare line feeds where lines end with CR-LF, a ';' in the text and an empty text.
        System.setProperty("line.separator", "\r\n");
        // line.separator is JVM-wide, so it is swapped only around the write and restored in
        // finally.
        try
        {
            // results still holds 3, 42 and 7, so pr2.txt carries six entries.
            results.put(OPatchPatchPrereq.getInstance(5), new OPatchTarget.StatusCheck(1, "a\nb"));
            results.put(OPatchPatchPrereq.getInstance(6), new OPatchTarget.StatusCheck(1, "x;y"));
            results.put(OPatchPatchPrereq.getInstance(8), new OPatchTarget.StatusCheck(0, ""));
            serializer.serializePrereqResult(file("pr2.txt"), results);
        }
        finally
        {
            System.setProperty("line.separator", sep);
        }
        read = serializer.deserializePrereqResult(file("pr2.txt"));
        // A bare line feed survives a CR-LF write, and the ';' in "x;y" is not taken as the split
        // between code and text.
        assertEquals("a\nb", ((OPatchTarget.StatusCheck) read.get(OPatchPatchPrereq.getInstance(5))).getResult());
        assertEquals("x;y", ((OPatchTarget.StatusCheck) read.get(OPatchPatchPrereq.getInstance(6))).getResult());
        assertEquals("", ((OPatchTarget.StatusCheck) read.get(OPatchPatchPrereq.getInstance(8))).getResult());

        // Lines have the form id=code;text; 43 is rejected, so the whole read yields null instead
        // of a partial map.
        TestHomes.write(new File(file("bad.txt")), "43=0;out of range\n");
        assertNull(serializer.deserializePrereqResult(file("bad.txt")));
    }

    @Test
    public void hashesNoOpsComponentsAndFlagsRoundTrip() throws Exception
    {
        // A two-key IndexPair round-trips and compares equal by value.
        serializer.serializeHashValue(file("hash.txt"), new IndexPair("oh", "pi"));
        assertEquals(new IndexPair("oh", "pi"), serializer.deserializeHashValue(file("hash.txt")));
        serializer.serializeOhHashValue(file("ohhash.txt"), "abc");
        assertEquals("abc", serializer.deserializeOhHashValue(file("ohhash.txt")));
        // A file written by serializeOhHashValue can also be read as a pair, and its second key is
        // then null.
        assertNull(serializer.deserializeHashValue(file("ohhash.txt")).getSecondKey());

        serializer.serializeNoOpCheckResult(file("noop.txt"), new Vector<String>(Arrays.asList("11", "12")));
        assertArrayEquals(new String[] {"11", "12"}, serializer.deserializeNoOpCheckResult(file("noop.txt")));
        // An empty vector reads back as an empty array, not null.
        serializer.serializeNoOpCheckResult(file("none.txt"), new Vector<String>());
        assertEquals(0, serializer.deserializeNoOpCheckResult(file("none.txt")).length);

        // Set order plays no part; the read must give an equal set.
        HashSet<IndexPair> comps = new HashSet<IndexPair>(Arrays.asList(new IndexPair("oracle.rdbms", "19.0"), new IndexPair("oracle.jdk", "8")));
        serializer.serializePiComponents(file("pi.txt"), comps);
        assertEquals(comps, serializer.deserializePiComponents(file("pi.txt")));

        serializer.serializeUnchangedFile(file("unchanged.txt"), Collections.singletonMap("lib/a.so", Boolean.TRUE));
        assertEquals(Boolean.TRUE, serializer.deserializeUnchangedFile(file("unchanged.txt")).get("lib/a.so"));
        // Stores the current time, and the read must land within 5000 ms of now.
        serializer.serializeTime(file("time.txt"));
        assertTrue(Math.abs(serializer.deserializeTime(file("time.txt")).getTime() - System.currentTimeMillis()) < 5000);
        // The status is written as the string "true" and read back as a boolean.
        serializer.serializeBackUpStatus(file("backup.txt"), "true");
        assertTrue(serializer.deserializeBackUpStatus(file("backup.txt")));
        serializer.serializeStringValue(file("value.txt"), "v");

        // After the rename, the new path holds "v" and the old path reads as null.
        serializer.renameCachedFiles(file("value.txt"), file("renamed.txt"));
        assertEquals("v", serializer.deserializeStringValue(file("renamed.txt")));
        assertNull(serializer.deserializeStringValue(file("value.txt")));
        // Deletes the file; a missing backup status file then reads as false.
        serializer.removeCachedFiles(file("renamed.txt"));
        assertFalse(new File(file("renamed.txt")).exists());
        assertFalse(serializer.deserializeBackUpStatus(file("missing")));
    }
}
