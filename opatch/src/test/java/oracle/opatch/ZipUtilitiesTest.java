/*
 * Checks ZipUtilities packing and unpacking on a POSIX file system: zip round trips keep modes and
 * modification times, jar unpacking leaves no extra descriptors open, broken archives fail, tar.gz
 * files made by the system tar unpack with their modes, entries without a stored mode get
 * rw-r--r--, and entries reaching outside the target are refused. The descriptor count reads
 * /proc/self/fd and one test runs the tar command, so the system must provide both.
 */
package oracle.opatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilitiesTest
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

    /**
     * Renders permissions as text such as rwxr-x---; throws on file systems without POSIX
     * attributes.
     */
    private static String mode(File file) throws Exception
    {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    /**
     * java.util.zip sets no Unix mode on the entry, so unpacking it has to fall back to a default
     * mode.
     */
    private File zipWithoutModes(String entryName) throws Exception
    {
        File zip = tmp.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry(entryName));
        out.write("data".getBytes());
        out.close();
        return zip;
    }

    @Test
    public void zipRoundTripKeepsModesAndTimes() throws Exception
    {
        File dir = tmp.newFolder("patch");
        File script = TestHomes.write(new File(dir, "bin/run.sh"), "#!/bin/sh\n");
        Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        // A fixed time in milliseconds that the unpacked copy must reproduce exactly.
        Files.setLastModifiedTime(script.toPath(), FileTime.fromMillis(1500000000000L));
        TestHomes.write(new File(dir, "README"), "text");
        File zip = new File(tmp.getRoot(), "patch.zip");

        // compressZip stores the directory itself, so entries begin with patch/ as the paths below
        // show; compressZipUnder later stores only its contents.
        ZipUtilities.compressZip(zip.getPath(), dir.getPath());
        File out = tmp.newFolder("out");
        assertEquals(ZipUtilities.ZIP, ZipUtilities.getType(zip.getPath()));
        ZipUtilities.unzip(zip.getPath(), out.getPath());

        File copy = new File(out, "patch/bin/run.sh");
        assertEquals("rwxr-x---", mode(copy));
        assertEquals(1500000000000L, Files.getLastModifiedTime(copy.toPath()).toMillis());
        assertEquals("text", TestHomes.read(new File(out, "patch/README")));

        File under = new File(tmp.getRoot(), "under.jar");
        ZipUtilities.compressZipUnder(under.getPath(), dir.getPath());
        File jarOut = tmp.newFolder("jarOut");
        // The jar made by compressZipUnder unpacks with bin/run.sh directly under the target.
        ZipUtilities.depressFiles(under.getPath(), jarOut.getPath());
        assertEquals("#!/bin/sh\n", TestHomes.read(new File(jarOut, "bin/run.sh")));
        // 0100750 carries file-type bits above the permission bits; the round trip through toPerms
        // and toInt keeps only 0750, which is rwxr-x---.
        assertEquals(0750, ZipUtilities.toInt(ZipUtilities.toPerms(0100750)));
    }

    @Test
    public void jarsAreClosedAfterUnpackingAndBrokenOnesFail() throws Exception
    {
        File dir = tmp.newFolder("three");
        for (String name : new String[] {"a", "b", "c"})
            TestHomes.write(new File(dir, name), name);
        File jar = new File(tmp.getRoot(), "three.jar");
        ZipUtilities.compressZipUnder(jar.getPath(), dir.getPath());
        // Unpacking once before counting keeps first-use opens out of the comparison; the second
        // unpack must leave no more descriptors open than before it.
        ZipUtilities.unJar(jar.getPath(), tmp.newFolder("first").getPath());
        int open = new File("/proc/self/fd").list().length;
        ZipUtilities.unJar(jar.getPath(), tmp.newFolder("second").getPath());
        assertTrue(new File("/proc/self/fd").list().length <= open);

        try
        {
            // A text file named .jar is no valid archive; the failure must be a RuntimeException
            // whose cause has the message Unjar failed.
            ZipUtilities.depressFiles(TestHomes.write(new File(tmp.getRoot(), "broken.jar"), "no jar").getPath(), tmp.getRoot().getPath());
            fail("a broken jar was unpacked");
        }
        catch (RuntimeException e)
        {
            assertEquals("Unjar failed", e.getCause().getMessage());
        }
    }

    @Test
    public void tarGzOfTheSystemTarIsUnpacked() throws Exception
    {
        File src = tmp.newFolder("src");
        File tool = TestHomes.write(new File(src, "tool"), "x");
        Files.setPosixFilePermissions(tool.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        File tgz = new File(tmp.getRoot(), "p.tar.gz");
        // -C makes tar store the entry as tool, relative to src, so it unpacks straight into the
        // target.
        Process tar = new ProcessBuilder("tar", "czf", tgz.getPath(), "-C", src.getPath(), "tool").start();
        // Exit code 0 confirms tar wrote the archive before it is unpacked.
        assertEquals(0, tar.waitFor());

        File out = tmp.newFolder("tgzOut");
        ZipUtilities.depressFiles(tgz.getPath(), out.getPath());
        assertEquals("rwxr-xr-x", mode(new File(out, "tool")));
        // The unzip location from OPatchEnv must be empty afterward, so any intermediate files are
        // expected to be removed.
        assertEquals(0, new File(OPatchEnv.getPatchUnzipLocation()).list().length);
    }

    @Test
    public void entriesWithoutModeGetTheUsualOneAndEscapingEntriesAreRefused() throws Exception
    {
        File out = tmp.newFolder("plain");
        // For this single-entry archive unzip is expected to return a.txt.
        assertEquals("a.txt", ZipUtilities.unzip(zipWithoutModes("a.txt").getPath(), out.getPath()));
        assertEquals("rw-r--r--", mode(new File(out, "a.txt")));

        try
        {
            // out is tmp/plain, so ../x would resolve to tmp/x, one level above the target.
            ZipUtilities.unzip(zipWithoutModes("../x").getPath(), out.getPath());
            fail("entry outside the target unpacked");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getCause().getMessage().startsWith("Archive entry is outside of the target directory"));
        }
        // Confirms nothing was written where ../x points.
        assertTrue(!new File(tmp.getRoot(), "x").exists());
    }
}
