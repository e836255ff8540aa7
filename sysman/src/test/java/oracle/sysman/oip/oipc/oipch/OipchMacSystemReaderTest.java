/*
 * Checks that OipchSystemReader builds the operating system of a macOS system model from a
 * document file. The model helper wraps the given OS child elements in a SYSTEM element with the
 * MACOS platform and empty PACKAGES, PATCHES, KERNEL and PARTITIONS. One test reads a valid model,
 * and the other checks that an element lacking VALUE is rejected with a fixed message.
 */
package oracle.sysman.oip.oipc.oipch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OipchMacSystemReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The caller's elements go before the empty children inside OS, so only NAME, VERSION and
     * ARCHITECTURE vary between tests.
     */
    private String model(String os) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("<SYSTEM PLATFORM=\"" + OiixPlatform.MACOS + "\"><OS>" + os
            + "<PACKAGES/><PATCHES/><KERNEL/></OS><PARTITIONS/></SYSTEM>").getBytes());
        return file.getPath();
    }

    @Test
    public void macModelGivesItsOperatingSystem() throws Exception {
        OipchSystem system = OipchSystemReader.readSystem(
            model("<VERSION VALUE=\"14.2\"/><NAME VALUE=\"macOS\"/><ARCHITECTURE VALUE=\"arm64\"/>"));
        OipchOS os = system.getOS();
        // The display version joins NAME and VERSION with a hyphen: "macOS" and "14.2" give
        // "macOS-14.2".
        assertEquals("macOS-14.2", os.getOSVersion().getDisplayVersion());
        assertEquals("arm64", os.getOSArch());
        assertEquals(OiixPlatform.MACOS, os.getPlatformID());
    }

    @Test
    public void elementWithoutValueIsRefusedWithOUI11101() throws Exception {
        try {
            // NAME carries LABEL instead of VALUE, so reading must stop with an invalid-document
            // error; fail runs only if no exception is thrown.
            OipchSystemReader.readSystem(model("<VERSION VALUE=\"14.2\"/><NAME LABEL=\"macOS\"/>"));
            fail("NAME without VALUE accepted");
        } catch (OixdInvalidDocumentException e) {
            assertEquals("OUI-11101: The element NAME of the system model does not have the attribute VALUE.", e.getMessage());
        }
    }
}
