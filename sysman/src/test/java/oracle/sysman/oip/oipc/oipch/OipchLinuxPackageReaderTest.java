/*
 * Checks that OipchLinuxPackageReader turns package listings into name, version and architecture
 * entries. The one-argument call takes rpm-style lines of the form "name epoch:version-release
 * arch". The call with true takes an apt listing with a header line and "name/suite version arch
 * [status]" entries. Each listing is written to a temporary file first, because the reader takes a
 * file path.
 */
package oracle.sysman.oip.oipc.oipch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OipchLinuxPackageReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text to a new file under the rule's folder and returns its path; JUnit deletes
     * the folder after each test.
     */
    private String listing(String text) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    @Test
    public void rpmAndAptListingsGiveNameVersionAndArch() throws Exception {
        // The result is copied into a list so entries can be checked by position; the asserts rely
        // on output order following input order.
        List<OipchLinuxPackage> rpm = new ArrayList<OipchLinuxPackage>(OipchLinuxPackageReader.readPackageDetails(
            listing("bash (none):5.1.8-6.el9 x86_64\nglibc 0:2.34-60.el9 x86_64\ngpg-pubkey (none):fd431d51-4ae0493b (none)\n")));
        assertEquals(3, rpm.size());
        assertEquals("bash", rpm.get(0).getName());
        // The epoch prefix "(none):" stays part of the version string.
        assertEquals("(none):5.1.8-6.el9", rpm.get(0).getVersion());
        assertEquals("x86_64", rpm.get(1).getArch());
        // A version that does not start with a digit is left out, the package kept.
        assertEquals("gpg-pubkey", rpm.get(2).getName());
        assertNull(rpm.get(2).getVersion());

        // Three input lines give two packages: the "Listing..." header yields no entry, and the
        // name loses its "/stable,now" suffix.
        List<OipchLinuxPackage> apt = new ArrayList<OipchLinuxPackage>(OipchLinuxPackageReader.readPackageDetails(
            listing("Listing...\nbash/stable,now 5.2.15-2+b2 amd64 [installed]\nlibc6/stable,now 2.36-9+deb12u4 amd64 [installed,automatic]\n"), true));
        assertEquals(2, apt.size());
        assertEquals("libc6", apt.get(1).getName());
        assertEquals("2.36-9+deb12u4", apt.get(1).getVersion());
        assertEquals("amd64", apt.get(1).getArch());
    }
}
