/*
 * Checks how operating system objects are built and compared. One test reads the current Debian
 * host through OipchOSCreator and compares vendor, version, architecture, packages and a kernel
 * property against files in /etc and /proc. Another checks that the macOS creator prefixes only
 * the display version. The last checks OipchLinuxGlibcVersion ordering and its rejection of an
 * empty string.
 */
package oracle.sysman.oip.oipc.oipch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.oii.oiix.OiixPlatform;

import org.junit.Test;

public class OipchOSCreatorTest {

    @Test
    public void currentLinuxHostReportsVendorVersionPackagesAndKernel() throws Exception {
        String osRelease = new String(Files.readAllBytes(new File("/etc/os-release").toPath()));
        // On hosts that are not Debian the test is skipped, not failed.
        assumeTrue(osRelease.contains("ID=debian"));
        // The prerequisite location is resolved against the working directory, so the test expects
        // to run from the module root.
        System.setProperty("oracle.installer.prereqLoc", new File("src/main/resources").getAbsolutePath());

        OipchLinuxOS os = (OipchLinuxOS) OipchOSCreator.createCurrentOS();
        assertEquals(OiixPlatform.LINUX, os.getPlatformID());
        assertEquals("debian", os.getOSVendor().getName());
        // Takes the digits and dots after VERSION_ID=, with an optional quote; VERSION_ID="12"
        // gives "12", so the version must begin with "debian-12".
        String versionId = osRelease.replaceAll("(?s).*VERSION_ID=\"?([0-9.]+).*", "$1");
        assertTrue(os.getOSVersion().getVersion(), os.getOSVersion().getVersion().startsWith("debian-" + versionId));
        assertEquals(System.getProperty("os.arch"), os.getOSArch());
        assertFalse(os.getPackages().isEmpty());
        // A slash would mean the apt suite was left on the name.
        assertFalse(os.getPackages().get(0).getName().contains("/"));
        // The live value from /proc is trimmed to drop the newline before comparing with the
        // kernel.shmmax property.
        String shmmax = Files.readAllLines(new File("/proc/sys/kernel/shmmax").toPath()).get(0).trim();
        boolean found = false;
        for (OipchKernelProperty property : os.getKernel().getProperties()) {
            if (property.getName().equals("kernel.shmmax")) {
                assertEquals(shmmax, property.getValue());
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void macCreatorPrefixesTheProductName() {
        OipchOS os = new OipchMacOSCreator(OiixPlatform.MACOS).createOS();
        assertEquals("macOS-" + System.getProperty("os.version"), os.getOSVersion().getDisplayVersion());
        // The plain version is os.version alone, without the product name.
        assertEquals(System.getProperty("os.version"), os.getOSVersion().getVersion());
    }

    @Test
    public void newestGlibcIsComparedByVersionThenRelease() throws Exception {
        OipchLinuxGlibcVersion older = new OipchLinuxGlibcVersion("(none):2.34-60.el9");
        OipchLinuxGlibcVersion newer = new OipchLinuxGlibcVersion("(none):2.34-100.el9");
        // Same version 2.34, so the releases decide: 100 beats 60 as a number, where text order
        // would rank "60" higher.
        assertEquals(OipchLinuxGlibcVersion.GREATER, newer.compare(older));
        // Parts are compared as numbers: 4 is less than 34, so 2.4 is older than 2.34.
        assertEquals(OipchLinuxGlibcVersion.LESS, new OipchLinuxGlibcVersion("0:2.4-1").compare(new OipchLinuxGlibcVersion("0:2.34-1")));
        try {
            new OipchLinuxGlibcVersion("");
            // Reached only if the constructor accepts the empty string; the exception message
            // quotes the input, giving ''.
            assertTrue("empty version accepted", false);
        } catch (OipchIncorrectVersionFormatException e) {
            assertTrue(e.getMessage().contains("''"));
        }
    }
}
