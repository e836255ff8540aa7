// Stand-in for the NextGen inventory of a home, read from <home>/inventory/registry.xml:
//   <registry>
//     <distribution name="..." version="..."/>
//     <component name="..." version="..." dirs="dir1,dir2/sub"/>
//   </registry>
package com.oracle.cie.gdr.external;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OracleHomeInventory {
    private final List<Component> distributions = new ArrayList<Component>();
    private final List<Component> components = new ArrayList<Component>();
    private final List<String> directories = new ArrayList<String>();

    public static OracleHomeInventory load(String oracleHome) throws InventoryException {
        File registry = new File(oracleHome, "inventory" + File.separator + "registry.xml");
        OracleHomeInventory inventory = new OracleHomeInventory();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(registry).getDocumentElement();
            read(root.getElementsByTagName("distribution"), inventory.distributions, null);
            read(root.getElementsByTagName("component"), inventory.components, inventory.directories);
        } catch (Exception e) {
            throw new InventoryException("Cannot read " + registry + ": " + e.getMessage());
        }
        return inventory;
    }

    private static void read(NodeList nodes, List<Component> into, List<String> directories) {
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            into.add(new Component(element.getAttribute("name"), element.getAttribute("version")));
            if (directories != null && !element.getAttribute("dirs").isEmpty()) {
                for (String dir : element.getAttribute("dirs").split(",")) {
                    directories.add(dir.trim());
                }
            }
        }
    }

    public Collection<Component> getComponents() {
        return components;
    }

    public Collection<Component> getDistributions() {
        return distributions;
    }

    /** The directories, relative to the home, that the components own. */
    List<String> getDirectories() {
        return directories;
    }
}
