/*
 * Writes the minimal files the tests need as UTF-8 text: patch directories with inventory and
 * action XML, classic homes registered in a central inventory, and a lookup of the latest log.
 * Values are concatenated into the XML without escaping, so IDs, names and paths must contain no
 * quotes, angle brackets or ampersands.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Homes and patches made by hand for the tests.
 */
public class TestHomes
{
    public static File write(File file, String content) throws IOException
    {
        // Missing parent folders are created first, so nested paths such as
        // inventory/patches/101.xml work; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException
    {
        // Reads the whole file and decodes it as UTF-8, matching write.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A patch directory: etc/config/inventory.xml and actions.xml, one component copying the files.
     */
    public static File writePatch(File dir, String id, String[] bugs, String component, String... files) throws IOException
    {
        // For id 101 and bugs {101} this gives patch_id 101 and one bug element 101 inside
        // bugs_fixed, followed by the single component.
        StringBuilder inventory = new StringBuilder("<oneoff_inventory><patch_id>" + id + "</patch_id><bugs_fixed>");
        for (String bug : bugs)
            inventory.append("<bug>").append(bug).append("</bug>");
        inventory.append("</bugs_fixed><components><component>").append(component).append("</component></components></oneoff_inventory>");
        StringBuilder actions = new StringBuilder("<oneoff_actions><component name=\"" + component + "\">");
        // Each file becomes one copy action of the component, so lib/101 yields a copy element
        // with file_name lib/101.
        for (String file : files)
            actions.append("<copy file_name=\"").append(file).append("\"/>");
        actions.append("</component></oneoff_actions>");
        write(new File(dir, "etc/config/inventory.xml"), inventory.toString());
        write(new File(dir, "etc/config/actions.xml"), actions.toString());
        return dir;
    }

    /**
     * A classic home with the given top-level components, registered under the name in a central
     * inventory that its oraInst.loc points to.
     */
    public static File writeHome(File home, File centralInventory, String name, String... comps) throws IOException
    {
        StringBuilder compsXml = new StringBuilder("<PRD_LIST><TL_LIST>");
        for (String comp : comps)
            compsXml.append("<COMP_REF NAME=\"").append(comp).append("\" VER=\"19.0.0.0.0\"/>");
        compsXml.append("</TL_LIST><COMP_LIST>");
        for (String comp : comps)
            compsXml.append("<COMP NAME=\"").append(comp).append("\" VER=\"19.0.0.0.0\"/>");
        write(new File(home, "inventory/ContentsXML/comps.xml"), compsXml + "</COMP_LIST></PRD_LIST>");
        // oraInst.loc points the home at the central inventory, where the home is registered under
        // the name with the single node node1.
        write(new File(home, "oraInst.loc"), "inventory_loc=" + centralInventory.getPath() + "\n");
        write(new File(centralInventory, "ContentsXML/inventory.xml"), "<INVENTORY><HOME_LIST><HOME NAME=\"" + name
            + "\" LOC=\"" + home.getPath() + "\"><NODE_LIST><NODE NAME=\"node1\"/></NODE_LIST></HOME></HOME_LIST></INVENTORY>");
        return home;
    }

    /**
     * The newest OPatch log file of the home.
     */
    public static String readLog(File home) throws IOException
    {
        File newest = null;
        // Picks the .log file whose name sorts last as a string; if there is none, newest stays
        // null and read throws a NullPointerException.
        for (File log : new File(OPatchEnv.getLogFileLocation(home.getPath())).listFiles())
            if (log.getName().endsWith(".log") && (newest == null || log.getName().compareTo(newest.getName()) > 0))
                newest = log;
        return read(newest);
    }
}
