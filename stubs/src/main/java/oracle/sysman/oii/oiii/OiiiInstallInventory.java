// Stand-in for the installer's inventory of one home. It reads
//   <home>/inventory/ContentsXML/comps.xml:
//     <PRD_LIST><TL_LIST><COMP_REF NAME="..." VER="..."/></TL_LIST>
//               <COMP_LIST><COMP NAME="..." VER="..."/></COMP_LIST></PRD_LIST>
//   <home>/oraInst.loc: a line inventory_loc=<central inventory>
//   <central inventory>/ContentsXML/inventory.xml:
//     <INVENTORY><HOME_LIST><HOME NAME="..." LOC="..." CRS="true|false">
//       <NODE_LIST><NODE NAME="..."/></NODE_LIST></HOME></HOME_LIST></INVENTORY>
// A file that is missing reads as empty. Loaded inventories are kept until
// OiiiInstallAreaControl.reset().
package oracle.sysman.oii.oiii;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OiiiInstallInventory {
    private static final Map<String, OiiiInstallInventory> loaded = new HashMap<String, OiiiInstallInventory>();

    private final String oracleHomePath;
    private final Vector<OiiiCompInstallID> topLevelComps = new Vector<OiiiCompInstallID>();
    private final Vector<OiiiCompInstallID> comps = new Vector<OiiiCompInstallID>();
    private final List<OiiiHomeInfo> homes = new ArrayList<OiiiHomeInfo>();
    private String centralInventoryLocation;

    private OiiiInstallInventory(String oracleHomePath) {
        this.oracleHomePath = oracleHomePath;
    }

    public static synchronized OiiiInstallInventory load(String oracleHome) throws IOException {
        OiiiInstallInventory inventory = loaded.get(oracleHome);
        if (inventory == null) {
            inventory = new OiiiInstallInventory(oracleHome);
            inventory.read();
            loaded.put(oracleHome, inventory);
        }
        return inventory;
    }

    static synchronized void forgetAll() {
        loaded.clear();
    }

    private void read() throws IOException {
        File compsXml = getCompsFile();
        if (compsXml.exists()) {
            Element root = parse(compsXml).getDocumentElement();
            readComps(root.getElementsByTagName("COMP_REF"), topLevelComps);
            readComps(root.getElementsByTagName("COMP"), comps);
        }
        centralInventoryLocation = getCentralInventoryLocation(oracleHomePath);
        File inventoryXml = getCentralInventoryFile(centralInventoryLocation);
        if (inventoryXml != null && inventoryXml.exists()) {
            NodeList homeNodes = parse(inventoryXml).getElementsByTagName("HOME");
            for (int i = 0; i < homeNodes.getLength(); i++) {
                Element home = (Element) homeNodes.item(i);
                Vector<String> nodes = new Vector<String>();
                NodeList nodeNodes = home.getElementsByTagName("NODE");
                for (int j = 0; j < nodeNodes.getLength(); j++) {
                    nodes.add(((Element) nodeNodes.item(j)).getAttribute("NAME"));
                }
                homes.add(new OiiiHomeInfo(home.getAttribute("NAME"), home.getAttribute("LOC"),
                        Boolean.parseBoolean(home.getAttribute("CRS")), nodes));
            }
        }
    }

    private static void readComps(NodeList nodes, Vector<OiiiCompInstallID> into) {
        for (int i = 0; i < nodes.getLength(); i++) {
            Element comp = (Element) nodes.item(i);
            into.add(new OiiiCompInstallID(comp.getAttribute("NAME"), comp.getAttribute("VER")));
        }
    }

    static Document parse(File file) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    static void write(Document doc, File file) throws IOException {
        try {
            file.getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /** The central inventory named by inventory_loc in the given oraInst.loc, or null. */
    static String readInventoryPointer(File oraInstLoc) throws IOException {
        if (!oraInstLoc.isFile()) {
            return null;
        }
        Properties pointer = new Properties();
        try (InputStream in = new FileInputStream(oraInstLoc)) {
            pointer.load(in);
        }
        return pointer.getProperty("inventory_loc");
    }

    static String getCentralInventoryLocation(String oracleHome) throws IOException {
        return readInventoryPointer(new File(oracleHome, "oraInst.loc"));
    }

    static File getCentralInventoryFile(String centralInventory) {
        return centralInventory == null ? null
                : new File(centralInventory, "ContentsXML" + File.separator + "inventory.xml");
    }

    private File getCompsFile() {
        return new File(oracleHomePath, "inventory" + File.separator + "ContentsXML" + File.separator + "comps.xml");
    }

    public String getOracleHomePath() {
        return oracleHomePath;
    }

    public Vector<OiiiCompInstallID> getTopLevelComps() {
        return topLevelComps;
    }

    public Vector<OiiiCompInstallID> getComps() {
        return comps;
    }

    public String getCentralInventoryLocation() {
        return centralInventoryLocation;
    }

    /** The HOME entries of the central inventory. */
    public List<OiiiHomeInfo> getHomes() {
        return homes;
    }

    /** Writes the home's components back to comps.xml. */
    public void save() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("PRD_LIST");
            doc.appendChild(root);
            appendComps(doc, root, "TL_LIST", "COMP_REF", topLevelComps);
            appendComps(doc, root, "COMP_LIST", "COMP", comps);
            write(doc, getCompsFile());
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    private static void appendComps(Document doc, Element root, String listName, String compName,
            List<OiiiCompInstallID> list) {
        Element listElement = doc.createElement(listName);
        root.appendChild(listElement);
        for (OiiiCompInstallID comp : list) {
            Element element = doc.createElement(compName);
            element.setAttribute("NAME", comp.getName());
            element.setAttribute("VER", comp.getVersion());
            listElement.appendChild(element);
        }
    }
}
