/*
 * Loads a patch directory into memory. The constructor parses etc/config/inventory (with or
 * without .xml) for the id, bugs, components, languages and the not-rollbackable flag, then parses
 * actions for the files each component copies. getInstance finds a patch saved in a home,
 * optionally by its triplet prefix. toOneOffEntry and actionsToXML turn the loaded data into the
 * inventory's view or back into actions XML. The static helpers build standard paths under a patch
 * directory.
 */
package oracle.opatch;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A patch read from a directory: a patch to apply, or a patch saved in a home's
 * inventory/oneoffs/<id>. Both hold etc/config/inventory.xml (patch_id, bugs_fixed/bug,
 * components/component with optional version and optional="true" attributes, languages/language,
 * not_rollbackable) and etc/config/actions.xml (component elements
 * with a name, each holding copy elements whose file_name is the path in the home); the files may
 * also be named without the .xml extension.
 */
public class PatchObject
{
    private String patchID;
    private String patchLocation;
    private List<String> bugs = new ArrayList<String>();
    private List<PatchComponent> components = new ArrayList<PatchComponent>();
    private List<String> languages;
    private Map<String, List<String>> componentFiles = new LinkedHashMap<String, List<String>>();
    private boolean notRollBackable;

    /**
     * Reads the patch in the given directory.
     */
    public PatchObject(String patchLocation) throws Exception
    {
        this.patchLocation = patchLocation;
        Element inventory = parse(getInventoryFilePath(patchLocation), getInventoryWithOutXMLFilePath(patchLocation));
        // The id is the text of the first patch_id element found anywhere in the file. With none,
        // get(0) throws IndexOutOfBoundsException.
        patchID = text(inventory, "patch_id").get(0);
        bugs = text(inventory, "bug");
        // Every component element at any depth is read. A missing version attribute reads as "",
        // and optional is true only for "true" in any case. For example, <component version="19.0"
        // optional="TRUE"> oracle.rdbms </component> gives name oracle.rdbms, version 19.0 and
        // optional true.
        NodeList componentNodes = inventory.getElementsByTagName("component");
        for (int i = 0; i < componentNodes.getLength(); i++)
        {
            Element component = (Element) componentNodes.item(i);
            components.add(new PatchComponent(component.getTextContent().trim(), component.getAttribute("version"),
                Boolean.parseBoolean(component.getAttribute("optional"))));
        }
        languages = text(inventory, "language");
        List<String> notRollBackableFlag = text(inventory, "not_rollbackable");
        // Without the element the flag is false. Only the first element counts, so "true" gives
        // true while "yes" gives false.
        notRollBackable = !notRollBackableFlag.isEmpty() && Boolean.parseBoolean(notRollBackableFlag.get(0));

        NodeList actionComponents = parse(getActionFilePath(patchLocation), getActionWithOutXMLFilePath(patchLocation))
            .getElementsByTagName("component");
        // The key is each component's name attribute. A repeated name replaces the earlier file
        // list but keeps its first position in the LinkedHashMap.
        for (int i = 0; i < actionComponents.getLength(); i++)
        {
            Element component = (Element) actionComponents.item(i);
            List<String> files = new ArrayList<String>();
            // getElementsByTagName matches copy elements at any depth below the component. A copy
            // without file_name adds "".
            NodeList copies = component.getElementsByTagName("copy");
            for (int j = 0; j < copies.getLength(); j++)
                files.add(((Element) copies.item(j)).getAttribute("file_name"));
            componentFiles.put(component.getAttribute("name"), files);
        }
    }

    private static Element parse(String xmlPath, String plainPath) throws Exception
    {
        // The .xml name wins when it exists. Otherwise the plain name is parsed, and if that is
        // missing too, parse throws.
        File file = new File(xmlPath).exists() ? new File(xmlPath) : new File(plainPath);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A DOCTYPE naming an external DTD is parsed without reading that DTD.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(file).getDocumentElement();
    }

    /**
     * Trimmed text of every matching element in document order. The list is empty when there are
     * none.
     */
    private static List<String> text(Element root, String tag)
    {
        List<String> values = new ArrayList<String>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            values.add(nodes.item(i).getTextContent().trim());
        return values;
    }

    /**
     * Reads the patch saved in the home under OPatchEnv.getPatchFilemapInfoLoc. With
     * searchTripletID, a patch saved under "<patchID>_..." is found too.
     */
    public static PatchObject getInstance(String oracleHomePath, String patchID, boolean searchTripletID) throws Exception
    {
        File saved = new File(OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchID));
        // This listing is taken before knowing whether it is needed. It is null when the parent is
        // not a readable directory, which turns the search off.
        File[] triplets = saved.getParentFile().listFiles();
        // The prefix includes the underscore, so for id 123 the entry 123_456 matches and 1234_5
        // does not. When several entries match, the last one in listing order wins, and that order
        // is not defined. With no match, saved stays missing and the constructor fails.
        if (!saved.exists() && searchTripletID && triplets != null)
            for (File triplet : triplets)
                if (triplet.getName().startsWith(patchID + "_"))
                    saved = triplet;
        return new PatchObject(saved.getPath());
    }

    public String getPatchID()
    {
        return patchID;
    }

    public String getPatchLocation()
    {
        return patchLocation;
    }

    /**
     * The name the patch is saved under in a home: its directory's name when it was read from a
     * home, its id otherwise.
     */
    public String getTripletPatchID()
    {
        // A location of .../oneoffs/123_456 with id 123 gives 123_456. A location of /stage/123
        // gives 123.
        String dirName = new File(patchLocation).getName();
        return dirName.startsWith(patchID + "_") ? dirName : patchID;
    }

    public boolean isNotRollBackable()
    {
        return notRollBackable;
    }

    public List<PatchComponent> getComponents()
    {
        return components;
    }

    /**
     * Component name to the files its actions copy into the home.
     */
    public Map<String, List<String>> getComponentFiles()
    {
        return componentFiles;
    }

    /**
     * Only component names are passed. The bugs, languages and file map go to the entry as the
     * same objects, so later changes here show there too.
     */
    public OneOffEntry toOneOffEntry(String ohLabel)
    {
        List<String> componentNames = new ArrayList<String>();
        for (PatchComponent component : components)
            componentNames.add(component.getName());
        return new OneOffEntry(patchID, bugs, componentNames, languages, componentFiles, ohLabel);
    }

    /**
     * The patch's actions as XML text, in the form actions.xml has.
     */
    public String actionsToXML()
    {
        // Only component names and copy file_name values are written. Anything else the read
        // actions file held is not reproduced.
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("oneoff_actions");
            doc.appendChild(root);
            for (Map.Entry<String, List<String>> component : componentFiles.entrySet())
            {
                Element componentElement = doc.createElement("component");
                componentElement.setAttribute("name", component.getKey());
                root.appendChild(componentElement);
                for (String file : component.getValue())
                {
                    Element copy = doc.createElement("copy");
                    copy.setAttribute("file_name", file);
                    componentElement.appendChild(copy);
                }
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            return xml.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot write the actions of patch " + patchID, e);
        }
    }

    /**
     * Joins with File.separator. On Unix, path("/p", "etc", "config") gives /p/etc/config.
     */
    private static String path(String dir, String... names)
    {
        StringBuffer path = new StringBuffer(dir);
        for (String name : names)
            path.append(File.separator).append(name);
        return path.toString();
    }

    public static String getEtcPath(String dir)
    {
        return path(dir, "etc");
    }

    public static String getEtcConfigPath(String dir)
    {
        return path(dir, "etc", "config");
    }

    public static String getJlibPath(String dir)
    {
        // The choice depends on the run-wide NextGen setting, not on dir. The same dir therefore
        // maps to modules or jlib depending on OPatch.NEXTGEN or the home's registry.
        return path(dir, OPatchEnv.isNextGen() ? "modules" : "jlib");
    }

    public static String getActionFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "actions.xml");
    }

    public static String getActionWithOutXMLFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "actions");
    }

    public static String getInventoryFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "inventory.xml");
    }

    public static String getInventoryWithOutXMLFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "inventory");
    }

    public static String getPADFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "patchdeploy.xml");
    }

    /**
     * Follows getJlibPath, so it lands under modules or jlib.
     */
    public static String getExternalJarFilePath(String dir)
    {
        return path(getJlibPath(dir), "oext.jar");
    }

    public static String getEmXmlFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "em.xml");
    }

    public static String getInterviewFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "sequence.xml");
    }

    public static String getDeployFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "deploy.xml");
    }

    public static String getAutomationFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "automation.xml");
    }

    public static String getChecksumFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "checksum.xml");
    }

    public static String getCompositeFilePath(String dir)
    {
        return path(getEtcConfigPath(dir), "composite.xml");
    }

    /**
     * Like the other path helpers, this only builds a string and never checks that the file
     * exists.
     */
    public static String getFileMappingPath(String dir)
    {
        return path(getEtcConfigPath(dir), "file-mapping.xml");
    }
}
