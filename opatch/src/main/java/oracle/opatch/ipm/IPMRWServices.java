/*
 * Adds writing to IPMReadServices through one shared instance. It can lock a home in read-write
 * mode, check that patches are recorded, save and remove patch metadata through
 * HomeInventoryHelper, write the VERSION home property and save the installer inventory. The lock,
 * the loaded inventory and the home operations are static fields of IPMReadServices, so this
 * instance and every IPMReadServices instance read and change the same state. Without a lock,
 * paths come from the inventory of OPatch's home, which getRawInventory loads on demand.
 */
package oracle.opatch.ipm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchException;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The read services with the changes: patches are saved to and removed from the home through
 * HomeInventoryHelper, and the installer inventory and home properties are written back.
 */
public class IPMRWServices extends IPMReadServices implements IIPMRWServices {

  private static IPMRWServices instance = null;

  private IPMRWServices() {
  }

  /**
   * Creates the instance on the first call; synchronized so that concurrent first calls still
   * share one instance.
   */
  public static synchronized IPMRWServices getInstance() {
    if (instance == null) {
      instance = new IPMRWServices();
    }
    return instance;
  }

  /**
   * lockHome reads this, so a lock taken through this class sets lockedAsRW to true.
   */
  protected boolean isReadWrite() {
    return true;
  }

  /**
   * Takes the same lock as lock, but does not create the .patch_storage directory under the home.
   */
  public void lockWithoutCreatingPS(String oracleHomePath) throws RuntimeException {
    lockHome(oracleHomePath);
  }

  /**
   * True only while a home is locked and the latest lock came through a read-write instance;
   * relocking the same home through an IPMReadServices instance turns it back to false.
   */
  public boolean isLockedAsRW() {
    return isLocked() && lockedAsRW;
  }

  /**
   * Fails naming the patches that are not in the home's inventory.
   */
  public void verify(List<OneOffEntry> patches) throws OPatchException {
    // Gathers every missing ID before failing, so one exception names them all; an empty list
    // passes.
    List<String> missing = new ArrayList<String>();
    for (OneOffEntry patch : patches)
      if (!isInInventory(patch))
        missing.add(patch.getID());
    if (!missing.isEmpty())
      throw new OPatchException("Patches " + missing + " are not in the inventory of " + getOracleHomePath());
  }

  /**
   * Saves the patch in the home and gives every saved patch its extension-less copies.
   */
  public void add(PatchObject patchObject) throws NullPointerException, IllegalAccessException, Exception {
    HomeInventoryHelper.savePatchMetaFileToInventory(getOracleHomePath(), patchObject);
    HomeInventoryHelper.createMissingInventoryActionsFiles(getOracleHomePath());
  }

  public void savePatch(PatchObject patch) throws Throwable {
    HomeInventoryHelper.savePatchMetaFileToInventory(getOracleHomePath(), patch);
  }

  public void remove(PatchObject patchObject) throws NullPointerException, IllegalAccessException, Exception {
    // Finds the patch's directory by its triplet ID under the current home; deletePatch does the
    // same for a home given by path.
    HomeInventoryHelper.removePatchDirectoryStructure(
        OPatchEnv.getPatchFilemapInfoLoc(getOracleHomePath(), patchObject.getTripletPatchID()));
  }

  public void deletePatch(String onHomeLoc, PatchObject patchObject) throws Throwable {
    HomeInventoryHelper.removePatchDirectoryStructure(
        OPatchEnv.getPatchFilemapInfoLoc(onHomeLoc, patchObject.getTripletPatchID()));
  }

  /**
   * Records the home's version as its home property VERSION.
   */
  public void upgradeVersion(String onHomeLoc, String version) throws Throwable {
    File file = getHomePropertiesFile(onHomeLoc);
    Document doc;
    // With no properties file, builds a new document with an ORACLEHOME_INFO root and creates its
    // directory, so the final transform has a place to write.
    if (file.isFile()) {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    } else {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      doc.appendChild(doc.createElement("ORACLEHOME_INFO"));
      file.getParentFile().mkdirs();
    }
    Element property = null;
    NodeList properties = doc.getElementsByTagName("PROPERTY");
    // If there are several VERSION elements, the loop keeps the last one, and only that one is
    // changed.
    for (int i = 0; i < properties.getLength(); i++)
      if (((Element) properties.item(i)).getAttribute("NAME").equals("VERSION"))
        property = (Element) properties.item(i);
    if (property == null) {
      property = doc.createElement("PROPERTY");
      property.setAttribute("NAME", "VERSION");
      doc.getDocumentElement().appendChild(property);
    }
    property.setAttribute("VAL", version);
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
  }

  public void saveInstallInventory() throws Exception {
    // Saves the loaded inventory; if none is loaded, getRawInventory first loads the one of the
    // locked home or of OPatch's home.
    getRawInventory().save();
  }

  public void closeHomeOpResetLock() throws Throwable {
    // Drops the home operations first, then release clears the lock, the mode and the loaded
    // inventory.
    setHomeOperations(null);
    release();
  }
}
