// Stand-in for the installer program (runInstaller, ora-launcher.jar), which is not rebuilt. It
// does what -attachhome and -detachhome ask: adds or removes the HOME entry of ORACLE_HOME=<home>
// (named ORACLE_HOME_NAME=<name>) in the central inventory that -invPtrLoc <oraInst.loc>, or else
// the home's own oraInst.loc, points to. A wrong argument ends it with a message and exit code 1.
package oracle.sysman.oii.oiii;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OiiiInstallerStandIn {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (IllegalArgumentException | IOException e) {
            System.err.println("Installer: " + e.getMessage());
            System.exit(1);
        }
    }

    static void run(String[] args) throws IOException {
        Boolean attach = null;
        String invPtrLoc = null;
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-attachhome") || arg.equalsIgnoreCase("-detachhome")) {
                attach = arg.equalsIgnoreCase("-attachhome");
            } else if (arg.equals("-invPtrLoc") && i + 1 < args.length) {
                invPtrLoc = args[++i];
            } else if (arg.equals("-jreLoc") && i + 1 < args.length) {
                i++; // the Java the launcher script already chose
            } else if (arg.contains("=") && !arg.startsWith("-")) {
                values.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (!arg.equals("-noconsole") && !arg.equals("-silent")) {
                throw new IllegalArgumentException("unknown argument " + arg);
            }
        }
        String home = values.get("ORACLE_HOME");
        String name = values.get("ORACLE_HOME_NAME");
        if (attach == null || home == null || name == null) {
            throw new IllegalArgumentException("usage: -attachhome|-detachhome ORACLE_HOME=<home> ORACLE_HOME_NAME=<name> [-invPtrLoc <oraInst.loc>]");
        }
        File pointer = new File(invPtrLoc != null ? invPtrLoc : new File(home, "oraInst.loc").getPath());
        String centralInventory = OiiiInstallInventory.readInventoryPointer(pointer);
        if (centralInventory == null) {
            throw new IllegalArgumentException("no inventory_loc in " + pointer);
        }
        File inventoryXml = OiiiInstallInventory.getCentralInventoryFile(centralInventory);
        Document doc = inventoryXml.exists() ? OiiiInstallInventory.parse(inventoryXml) : newInventory();
        Element homeList = (Element) doc.getElementsByTagName("HOME_LIST").item(0);
        boolean registered = false;
        NodeList homes = homeList.getElementsByTagName("HOME");
        for (int i = homes.getLength() - 1; i >= 0; i--) {
            Element entry = (Element) homes.item(i);
            if (entry.getAttribute("LOC").equals(home)) {
                homeList.removeChild(entry);
                registered = true;
            } else if (attach && entry.getAttribute("NAME").equals(name)) {
                throw new IllegalArgumentException("home name " + name + " is in use by " + entry.getAttribute("LOC"));
            }
        }
        if (attach) {
            Element entry = doc.createElement("HOME");
            entry.setAttribute("NAME", name);
            entry.setAttribute("LOC", home);
            homeList.appendChild(entry);
        } else if (!registered) {
            throw new IllegalArgumentException(home + " is not registered in " + inventoryXml);
        }
        OiiiInstallInventory.write(doc, inventoryXml);
        System.out.println((attach ? "Attached " : "Detached ") + home + " in " + inventoryXml);
    }

    private static Document newInventory() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("INVENTORY");
            doc.appendChild(root);
            root.appendChild(doc.createElement("HOME_LIST"));
            return doc;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
