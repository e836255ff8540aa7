/*
 * Checks IPMUtil path builders and home classification on temporary homes. The tests show that a
 * home written with oracle.server, or with a registry.xml naming oracle.crs, counts as a DB home,
 * while one with oracle.client does not. They also show that bin/crsctl.bin marks a grid home.
 */
package oracle.opatch.ipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.opatch.TestHomes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPMUtilTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pathsAndGridHome() throws Exception
    {
        String sep = File.separator;
        // Each builder appends its fixed inventory subpath to the given root using the platform
        // separator.
        assertEquals(sep + "inv" + sep + "inventory" + sep + "ContentsXML" + sep + "comps.xml", IPMUtil.getCompsXMLLocation(sep + "inv"));
        assertEquals(sep + "inv" + sep + "inventory" + sep + "oneoffs" + sep + "123", IPMUtil.getOneoffsLocation(sep + "inv", "123"));
        // A null home gives an empty location, not an exception.
        assertEquals("", IPMUtil.getRegistryXMLLocation(null));

        File home = tmp.newFolder("grid");
        assertFalse(IPMUtil.isGridHome(home.getPath()));
        // The file's content does not matter; an empty crsctl.bin is enough.
        TestHomes.write(new File(home, "bin/crsctl.bin"), "");
        assertTrue(IPMUtil.isGridHome(home.getPath()));
        assertNotNull(IPMUtil.getLocalHostName(false));
    }

    @Test
    public void classicHomeIsDBHomeOnlyWithServerOrCrsComponent() throws Exception
    {
        File db = TestHomes.writeHome(tmp.newFolder("db"), tmp.newFolder("inv1"), "OraDB", "oracle.server");
        File client = TestHomes.writeHome(tmp.newFolder("client"), tmp.newFolder("inv2"), "OraClient", "oracle.client");
        System.setProperty("OPatch.ORACLE_HOME", db.getPath());
        assertTrue(IPMUtil.isDBHome(db.getPath()));
        assertFalse(IPMUtil.isDBHome(client.getPath()));
        // A newly created IPMReadServices reports no lock.
        assertFalse(new IPMReadServices().isLocked());
        // The comps-based home here reports no NextGen upgrade patching, while the registry-based
        // home in the next test does.
        assertFalse(IPMUtil.isNextGenUpgradePatchingSupported());
    }

    @Test
    public void nextGenHomeIsDBHomeByItsRegistry() throws Exception
    {
        File home = tmp.newFolder("ng");
        TestHomes.write(new File(home, "inventory/registry.xml"),
            "<registry><component name=\"oracle.crs\" version=\"19\"/></registry>");
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
        assertTrue(IPMUtil.isDBHome(home.getPath()));
        assertTrue(IPMUtil.isNextGenUpgradePatchingSupported());

        // Rewriting the registry changes the next answer, so the first result was not kept between
        // calls.
        TestHomes.write(new File(home, "inventory/registry.xml"),
            "<registry><component name=\"oracle.client\" version=\"19\"/></registry>");
        assertFalse(IPMUtil.isDBHome(home.getPath()));
    }
}
