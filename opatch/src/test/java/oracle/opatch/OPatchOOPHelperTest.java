/*
 * Exercises out-of-place patching: launchOOP copies the home into a folder under .patch_storage
 * and ends by throwing OPatchRestartException, which carries the staged homes. invokeOPatch then
 * writes a restart script into the home's log folder, and getDependencies and copyClassFiles
 * collect and copy jars. setUp builds a minimal home, an OPatch folder with an opatch script and a
 * JDK with bin/java, and points the OPatch system properties at them. The launch helper turns the
 * expected exception into a return value.
 */
package oracle.opatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OPatchOOPHelperTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File home;
    private File opatchHome;
    private File javaHome;

    @Before
    public void setUp() throws Exception
    {
        home = tmp.newFolder("home");
        new File(home, ".patch_storage").mkdirs();
        // The staged copy is later expected to contain this oui/oraparam.ini.
        TestHomes.write(new File(home, "oui/oraparam.ini"), "[Oracle]\n");
        opatchHome = tmp.newFolder("OPatch");
        TestHomes.write(new File(opatchHome, "opatch"), "#!/bin/sh\n");
        javaHome = tmp.newFolder("java");
        TestHomes.write(new File(javaHome, "bin/java"), "");
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
        System.setProperty("OPatch.OPATCH_HOME", opatchHome.getPath());
        System.setProperty("OPatch.JDK", javaHome.getPath());
    }

    /**
     * Returns the first .patch_storage entry whose name starts with the prefix, or null when none
     * does; listing order is not fixed, so this suits a single match.
     */
    private static File stagedHome(File home, String prefix)
    {
        for (File staged : new File(home, ".patch_storage").listFiles())
            if (staged.getName().startsWith(prefix))
                return staged;
        return null;
    }

    private static OPatchRestartException launch() throws Exception
    {
        try
        {
            // launchOOP is expected to end by throwing; returning normally fails the test, and the
            // return after fail only satisfies the compiler.
            OPatchOOPHelper.launchOOP();
            fail("launchOOP returned");
            return null;
        }
        catch (OPatchRestartException restart)
        {
            return restart;
        }
    }

    @Test
    public void stagedRunWritesTheRestartScriptAndAnotherRunRemovesTheOldStaging() throws Exception
    {
        OPatchRestartException restart = launch();
        File staged = stagedHome(home, "oracle-home");
        // Compared as canonical files so different spellings of the same path still match.
        assertEquals(staged.getCanonicalFile(), restart.getOracleHome().getCanonicalFile());
        assertTrue(new File(staged, "OPatch/opatch").exists());
        assertTrue(new File(staged, "oui/oraparam.ini").exists());
        assertTrue(new File(restart.getJavaHome(), "bin/java").exists());

        // Expected command: apply and -local kept, -jre given the restart Java home instead of
        // /old/jre, -oop dropped, -oh moved to the end with the original home instead of
        // /elsewhere, and -silent -restart appended.
        OPatchOOPHelper.invokeOPatch(restart.getOracleHome(), restart.getOPatchHome(), restart.getJavaHome(),
            Arrays.asList("apply", "-oh", "/elsewhere", "-oop", "-jre", "/old/jre", "-local"));
        String script = TestHomes.read(new File(OPatchEnv.getLogFileLocation(home.getPath()), "oop_temp.out"));
        assertTrue(script.contains("OOP_RESTART_CMD=\"" + new File(restart.getOPatchHome(), "opatch").getCanonicalPath()
            + " apply -jre " + restart.getJavaHome().getCanonicalPath() + " -local -oh " + home.getPath() + " -silent -restart\""));
        // OOP_TEMP_OH names the staged copy, while -oh in the command keeps the original home.
        assertTrue(script.contains("OOP_TEMP_OH=" + staged.getCanonicalPath()));

        // A second launch removes the first staging folder and creates a new one with the same
        // prefix.
        launch();
        assertFalse(staged.exists());
        assertTrue(stagedHome(home, "oracle-home") != null);
    }

    @Test
    public void restartNeedsTheOPatchScript() throws Exception
    {
        OPatchRestartException restart = launch();
        // With the opatch script gone from the staged OPatch home, invokeOPatch must throw with
        // exactly this message.
        new File(restart.getOPatchHome(), "opatch").delete();
        try
        {
            OPatchOOPHelper.invokeOPatch(restart.getOracleHome(), restart.getOPatchHome(), restart.getJavaHome(), Arrays.asList("lsinventory"));
            fail("restart without a script");
        }
        catch (OPatchException e)
        {
            assertEquals("Can not find opatch executable script.", e.getMessage());
        }
    }

    @Test
    public void dependenciesFollowJarManifestsWithinTheLimit() throws Exception
    {
        File lib = tmp.newFolder("home", "lib");
        File dependency = new File(lib, "dep.jar");
        // dep.jar has an empty manifest, so it leads to no further jars.
        new JarOutputStream(new FileOutputStream(dependency), new Manifest()).close();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The Class-Path names dep.jar, which exists, and missing.jar, which does not; only
        // dep.jar is expected back.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "dep.jar missing.jar");
        File main = new File(lib, "main.jar");
        new JarOutputStream(new FileOutputStream(main), manifest).close();
        File outside = tmp.newFile("outside.jar");
        new JarOutputStream(new FileOutputStream(outside), new Manifest()).close();

        // A null parent keeps the loader's own URLs to these two jars alone.
        URLClassLoader loader = new URLClassLoader(new URL[] {main.toURI().toURL(), outside.toURI().toURL()}, null);
        Set<String> paths = OPatchOOPHelper.getDependencies(loader, home, new HashSet<String>());
        // outside.jar lies outside the home passed as the limit and is left out; main.jar and its
        // manifest dependency come back as canonical paths.
        assertEquals(new HashSet<String>(Arrays.asList(main.getCanonicalPath(), dependency.getCanonicalPath())), paths);

        // Only main.jar, which is under the home, is copied, keeping its path relative to the
        // home, so the destination holds a single lib entry.
        File copies = OPatchOOPHelper.copyClassFiles(main.getPath() + File.pathSeparator + outside.getPath(), home, tmp.newFolder("copies"));
        assertTrue(new File(copies, "lib/main.jar").exists());
        assertEquals(1, copies.list().length);

        // Without a limit the whole path is nested under a destination taken as it is.
        File dotted = OPatchOOPHelper.copyClassFiles(outside.getPath(), tmp.newFolder(".storage"));
        // File with an absolute child path appends it to the parent, so the copy sits at the
        // destination followed by the full canonical path.
        assertTrue(new File(dotted, outside.getCanonicalPath()).exists());
    }
}
