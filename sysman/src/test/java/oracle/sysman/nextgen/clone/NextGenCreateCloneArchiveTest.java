/*
 * Drives NextGenCreateCloneArchive end to end through its command-line arguments, against a small
 * Oracle home that setUp writes into a temporary folder before each test. The tests then open the
 * resulting jars to check what was packed, how the archive was split and which arguments were
 * refused. run captures standard output in console so the printed messages can be checked.
 */
package oracle.sysman.nextgen.clone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Scanner;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NextGenCreateCloneArchiveTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A fresh folder for each test, filled by setUp.
     */
    private File home;
    /**
     * Everything printed during the last run call; it is kept even when that call throws.
     */
    private String console;

    /**
     * Creates missing parent folders first, so callers can pass nested paths.
     */
    private static File write(File file, byte[] content) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        // The registry lists bin, lib, oui and logs. The tests still expect logs to be left out,
        // unlisted to be left out, and extra to be packed only when -includeDirs names it.
        write(new File(home, "inventory/registry.xml"),
            "<registry><component name=\"oracle.server\" version=\"1\" dirs=\"bin,lib,oui,logs\"/></registry>".getBytes());
        write(new File(home, "oui/oraparam.ini"), "EXT_CLASSPATH=\n".getBytes());
        File tool = write(new File(home, "bin/tool"), "#!/bin/sh\n".getBytes());
        // The executable mode is what produces the "755###/bin/tool" line that the first test
        // expects in clone_permissions.
        Files.setPosixFilePermissions(tool.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        write(new File(home, "logs/install.log"), "log".getBytes());
        // .patch_storage is not listed in the registry, yet the first test expects it in the
        // archive.
        write(new File(home, ".patch_storage/101/backup"), "b".getBytes());
        write(new File(home, "extra/notes"), "n".getBytes());
        write(new File(home, "unlisted/file"), "u".getBytes());
    }

    private int run(String... args)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(out, true));
        try
        {
            return NextGenCreateCloneArchive.getInstance().runCreateCloneArchive(args);
        }
        finally
        {
            // Restoring System.out in finally keeps a failing run from leaving output redirected
            // for later tests.
            System.setOut(stdout);
            console = out.toString();
        }
    }

    private static String read(JarFile jar, String entry) throws Exception
    {
        try (InputStream in = jar.getInputStream(jar.getJarEntry(entry)); Scanner scanner = new Scanner(in, "UTF-8"))
        {
            // \A matches only at the start of input, so next returns the whole entry as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void smallHomeBecomesOneArchive() throws Exception
    {
        // An oraparam.ini outside oui is filled in for the check and written back as it was.
        write(new File(home, "bin/oraparam.ini"), "EXT_CLASSPATH=\n".getBytes());
        write(new File(home, "inventory/inis/a.ini"), "EXT_CLASSPATH=lib/x.jar\n".getBytes());
        File archive = new File(tmp.getRoot(), "out/clone.jar");
        // Exit code 0 means success; each refusal in the last test returns -1 instead.
        assertEquals(0, run("-ignoreDiskWarning", "ORACLE_HOME=" + home, "-archiveLoc", archive.getPath(), "-includeDirs", "extra"));
        assertTrue(console.contains("The archive " + archive.getPath() + " was created successfully."));
        try (JarFile jar = new JarFile(archive))
        {
            assertNotNull(jar.getJarEntry("oracleHome/bin/tool"));
            assertNotNull(jar.getJarEntry("oracleHome/oui/oraparam.ini"));
            assertNotNull(jar.getJarEntry("oracleHome/inventory/registry.xml"));
            assertNotNull(jar.getJarEntry("oracleHome/.patch_storage/101/backup"));
            assertNotNull(jar.getJarEntry("oracleHome/extra/notes"));
            assertNull(jar.getJarEntry("oracleHome/logs/install.log"));
            assertNull(jar.getJarEntry("oracleHome/unlisted/file"));
            assertTrue(read(jar, "cloning.properties").contains("ORACLE_HOME_NAME=home"));
            assertTrue(read(jar, "clone_permissions").contains("755###/bin/tool\n"));
            assertEquals("1.0", jar.getManifest().getMainAttributes().getValue("Manifest-Version"));
        }
        // A home this small must give a single jar, so no second part exists; the split test shows
        // how parts are named, split.jar and then split_2.jar.
        assertFalse(new File(tmp.getRoot(), "out/clone_2.jar").exists());
        assertEquals("EXT_CLASSPATH=\n", new String(Files.readAllBytes(new File(home, "bin/oraparam.ini").toPath()), "UTF-8"));
    }

    @Test
    public void relativeArchiveLocationIsTakenFromTheWorkingDirectory() throws Exception
    {
        // Resolved against the JVM working directory, not the Oracle home.
        File archive = new File("target/relative-clone.jar").getAbsoluteFile();
        // Deleted first because an existing archive location is refused, as the last test shows.
        archive.delete();
        try
        {
            assertEquals(0, run("-ignoreDiskWarning", "ORACLE_HOME=" + home, "-archiveLoc", "target/relative-clone.jar"));
            assertTrue(archive.exists());
            assertFalse(new File(home, "target").exists());
        }
        finally
        {
            archive.delete();
        }
    }

    @Test
    public void homeLargerThanTheMaximumIsSplit() throws Exception
    {
        // Each file is 600 KB. If -maxArchiveSize 1 counts megabytes, the limit is 1024 KB, and
        // any two files together make 1200 KB, so the home has to be split into two jars.
        write(new File(home, "lib/a.bin"), new byte[600 * 1024]);
        write(new File(home, "lib/b.bin"), new byte[600 * 1024]);
        write(new File(home, "lib/c.bin"), new byte[600 * 1024]);
        File archive = new File(tmp.getRoot(), "split.jar");
        assertEquals(0, run("ORACLE_HOME=" + home, "-archiveLoc", archive.getPath(), "-maxArchiveSize", "1"));
        try (JarFile first = new JarFile(archive); JarFile second = new JarFile(new File(tmp.getRoot(), "split_2.jar")))
        {
            // The != between the two null checks holds only when the entry is in exactly one of
            // the jars.
            assertTrue((first.getJarEntry("oracleHome/lib/a.bin") == null) != (second.getJarEntry("oracleHome/lib/a.bin") == null));
            assertTrue((first.getJarEntry("oracleHome/lib/b.bin") == null) != (second.getJarEntry("oracleHome/lib/b.bin") == null));
            // The third fits in neither jar and goes to the smaller one.
            assertTrue((first.getJarEntry("oracleHome/lib/c.bin") == null) != (second.getJarEntry("oracleHome/lib/c.bin") == null));
            assertNotNull(first.getJarEntry("clone_permissions"));
        }
    }

    @Test
    public void missingHomeAndArchiveLocationInsideTheHomeOrExistingAreRefused() throws Exception
    {
        // Console is checked right after each run because the next run replaces it.
        assertEquals(-1, run("ORACLE_HOME=" + home, "-archiveLoc", new File(home, "clone.jar").getPath()));
        assertTrue(console.contains("The archive location must not be inside the Oracle home."));
        // newFile creates the file, so this location already exists.
        assertEquals(-1, run("ORACLE_HOME=" + home, "-archiveLoc", tmp.newFile("taken.jar").getPath()));
        assertTrue(console.contains("already exists."));
        assertEquals(-1, run("ORACLE_HOME=" + home));
        assertTrue(console.contains("The archive location (-archiveLoc) was not given."));
        // No ORACLE_HOME= argument is given at all.
        assertEquals(-1, run("-archiveLoc", new File(tmp.getRoot(), "nohome.jar").getPath()));
        assertTrue(console.contains("ORACLE_HOME variable was not provided or is invalid"));
        // The bare argument foo is not a known option, so parsing fails.
        assertEquals(-1, run("ORACLE_HOME=" + home, "foo", "-archiveLoc", new File(tmp.getRoot(), "foo.jar").getPath()));
        assertTrue(console.contains("The command line arguments could not be parsed."));
    }
}
