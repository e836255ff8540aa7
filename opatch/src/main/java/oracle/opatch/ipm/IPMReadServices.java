/*
 * Reads facts about a home for OPatch: its saved patches, its components, its central inventory
 * entries and its home properties. Patches are listed from the oneoffs directories. Which of them
 * are active comes from the conflict matrix of PrereqAPI. Components come from both the installer
 * inventory and, where a registry file exists, the NextGen inventory. Every query goes through
 * getRawInventory, which loads on first use, so a lock only chooses the home. lockHome, release
 * and populatePatchInventoryAndComps swap the shared static state.
 */
package oracle.opatch.ipm;

import com.oracle.cie.gdr.external.Component;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.NGOUIInventoryFactory;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSDK;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchInventory;
import oracle.opatch.PatchObject;
import oracle.opatch.UpdateComponent;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiHomeInfo;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInstallInventory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers from the inventory of the locked home (or, with no lock, of OPatch's home): its
 * installer inventory, the central inventory its oraInst.loc names, the patches saved under
 * inventory/oneoffs and the home properties of inventory/ContentsXML/oraclehomeproperties.xml
 * (PROPERTY elements with NAME and VAL). The lock and the loaded inventory are the process's own,
 * shared by every instance.
 */
public class IPMReadServices implements IIPMReadServices {

  /**
   * Path of the locked home; null while unlocked. Because it is static, a second lock for a
   * different home fails until release.
   */
  private static String lockedHome = null;
  protected static boolean lockedAsRW = false;
  /**
   * Loaded inventory shared by every instance; null means the next getRawInventory call loads one.
   */
  private static OiiiInstallInventory rawInventory = null;
  private static HomeOperationsExt homeOperations = null;

  /**
   * The value of a home property, or null when the home records none.
   */
  public static String readHomeProperty(String oracleHome, String name) {
    // Both this method and upgradeVersion use this file, so a property written there is read back
    // here.
    File file = getHomePropertiesFile(oracleHome);
    if (!file.isFile())
      return null;
    try {
      NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
          .getElementsByTagName("PROPERTY");
      for (int i = 0; i < properties.getLength(); i++) {
        Element property = (Element) properties.item(i);
        // The first matching element wins; DOM gives an empty string, not null, when VAL is
        // missing.
        if (property.getAttribute("NAME").equals(name))
          return property.getAttribute("VAL");
      }
      return null;
    } catch (Exception e) {
      // Parse and I/O failures become unchecked, with the file named in the message.
      throw new RuntimeException("Cannot read " + file + ": " + e.getMessage(), e);
    }
  }

  static File getHomePropertiesFile(String oracleHome) {
    // The properties file sits in the same directory as the comps XML file of the home.
    return new File(new File(IPMUtil.getCompsXMLLocation(oracleHome)).getParentFile(), "oraclehomeproperties.xml");
  }

  protected boolean isReadWrite() {
    return false;
  }

  public void lock(String oracleHomePath) throws RuntimeException {
    lockHome(oracleHomePath);
    // Unlike lockWithoutCreatingPS, this also makes sure .patch_storage exists under the home.
    new File(oracleHomePath, ".patch_storage").mkdirs();
  }

  protected void lockHome(String oracleHomePath) {
    // Locking the same home again is allowed and reloads its inventory; a different home is
    // refused while one is locked.
    if (lockedHome != null && !lockedHome.equals(oracleHomePath))
      throw new RuntimeException("The inventory is locked for " + lockedHome);
    lockedHome = oracleHomePath;
    // The mode comes from the calling instance, so the lock's kind follows the class it was taken
    // through.
    lockedAsRW = isReadWrite();
    // The home and mode are set before loading, so if the load fails they stay set until release.
    loadInventory(oracleHomePath);
  }

  public void release() {
    // Also drops the loaded inventory, so the next query loads the inventory of OPatch's home
    // unless a new lock names another.
    lockedHome = null;
    lockedAsRW = false;
    rawInventory = null;
  }

  public void destroy() {
    release();
    homeOperations = null;
  }

  public boolean isLocked() {
    return lockedHome != null;
  }

  public boolean isInventoryLoaded() {
    return rawInventory != null;
  }

  public void loadInventory(String oraInventory) throws RuntimeException {
    try {
      // Only IOException is wrapped here; other failures from the load pass through unchanged.
      rawInventory = OiiiInstallInventory.load(oraInventory);
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public void reloadInventory() throws RuntimeException {
    // Reads the path first, because it comes from the inventory about to be replaced.
    String home = getOracleHomePath();
    OiiiInstallAreaControl.reset();
    loadInventory(home);
  }

  /**
   * The installer's inventory of the locked home, or of OPatch's home when none is locked.
   */
  public OiiiInstallInventory getRawInventory() {
    if (rawInventory == null)
      loadInventory(lockedHome != null ? lockedHome : OPatchEnv.getOracleHome());
    return rawInventory;
  }

  public String getOracleHomePath() throws RuntimeException {
    return getRawInventory().getOracleHomePath();
  }

  public String getLocation() throws RuntimeException {
    return getOracleHomePath();
  }

  public OneOffEntry[] getAllInstalledPatches() throws RuntimeException {
    String home = getOracleHomePath();
    // Each subdirectory name is taken as a patch ID; listFiles gives null when the directory is
    // missing or unreadable, which yields an empty array.
    File[] dirs = new File(IPMUtil.getOneoffsLocation(home)).listFiles(File::isDirectory);
    List<OneOffEntry> patches = new ArrayList<OneOffEntry>();
    if (dirs != null) {
      // Sorting by path gives a stable order, which getRelationsMap relies on for its matrix
      // indexes; the order is textual, so "123" comes before "45".
      Arrays.sort(dirs);
      for (File dir : dirs)
        patches.add(HomeInventoryHelper.getOneOffEntry(home, dir.getName()));
    }
    return patches.toArray(new OneOffEntry[0]);
  }

  /**
   * Installed patches that other installed patches make unneeded (their bug subsets and later
   * identical copies).
   */
  public OneOffEntry[] getInactivePatches() throws RuntimeException {
    return getInactive(getAllInstalledPatches());
  }

  private OneOffEntry[] getInactive(OneOffEntry[] installed) {
    // The conflict check runs over the whole list each time, so callers that already hold the list
    // pass it in.
    return PrereqAPI.checkConflictAmongPatchesWithDetail(getOracleHomePath(), installed).getListOfPatchesNotNeeded();
  }

  public OneOffEntry[] getInactivePSUTrain() throws RuntimeException {
    return getInactivePatches();
  }

  public OneOffEntry[] getInstalledPatches() throws RuntimeException {
    OneOffEntry[] installed = getAllInstalledPatches();
    // The directory is listed once, and the same array is used both as the full set and as input
    // to the inactive check.
    return new PrereqSet(installed).delete(new PrereqSet(getInactive(installed))).getAllElements();
  }

  public OneOffEntry[] getInstalledPatchesIncludeInactive() throws RuntimeException {
    return getAllInstalledPatches();
  }

  public boolean isInInventory(OneOffEntry oneOffEntry) {
    return getPatchFromInv(oneOffEntry.getID(), null) != null;
  }

  public OneOffEntry getPatchFromInv(String patchId, String desiredLang) throws RuntimeException {
    // Each call lists the oneoffs directory again; a null language matches any patch with the ID.
    for (OneOffEntry patch : getAllInstalledPatches())
      if (patch.getID().equals(patchId) && (desiredLang == null || patch.getLanguages().contains(desiredLang)))
        return patch;
    return null;
  }

  /**
   * The most recently saved installed patch for the component in the language.
   */
  public OneOffEntry getLatestTranslationPatch(String component, String language) throws RuntimeException {
    OneOffEntry latest = null;
    // Starts below zero so that a patch whose directory time is 0 can still be chosen.
    long latestTime = -1;
    for (OneOffEntry patch : getInstalledPatches()) {
      // The directory's modification time stands for when the patch was saved; only active patches
      // are looked at.
      long saved = new File(IPMUtil.getOneoffsLocation(getOracleHomePath(), patch.getID())).lastModified();
      // The strict comparison keeps the earlier patch in sorted order when times tie; the result
      // is null when nothing matches.
      if (patch.getComponents().contains(component) && patch.getLanguages().contains(language) && saved > latestTime) {
        latest = patch;
        latestTime = saved;
      }
    }
    return latest;
  }

  public InstalledComponent[] getInstalledComponents() throws RuntimeException {
    return toInstalled(getRawInventory().getComps());
  }

  public InstalledComponent[] getTopLevelInstalledComponents() throws RuntimeException {
    return toInstalled(getRawInventory().getTopLevelComps());
  }

  private static InstalledComponent[] toInstalled(Vector<OiiiCompInstallID> comps) {
    List<InstalledComponent> installed = new ArrayList<InstalledComponent>();
    for (OiiiCompInstallID comp : comps)
      installed.add(new InstalledComponent(comp.getName(), comp.getVersion()));
    return installed.toArray(new InstalledComponent[0]);
  }

  public InstalledComponent[] getNextGenInstalledComponents() {
    return getNextGen(false);
  }

  public InstalledComponent[] getNextGenInstalledDistributions() {
    return getNextGen(true);
  }

  private InstalledComponent[] getNextGen(boolean distributions) {
    List<InstalledComponent> installed = new ArrayList<InstalledComponent>();
    // A home without the NextGen registry file has no such components, so the empty result is
    // normal and not an error.
    if (!new File(IPMUtil.getRegistryXMLLocation(getOracleHomePath())).exists())
      return installed.toArray(new InstalledComponent[0]);
    try {
      com.oracle.cie.gdr.external.OracleHomeInventory inventory =
          NGOUIInventoryFactory.getOracleHomeInventory(getOracleHomePath());
      Collection<Component> comps = distributions ? inventory.getDistributions() : inventory.getComponents();
      for (Component comp : comps)
        installed.add(new InstalledComponent(comp.getName(), comp.getVersion()));
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    return installed.toArray(new InstalledComponent[0]);
  }

  /**
   * The components of the home, from the classic and the NextGen inventory.
   */
  private List<InstalledComponent> getAllComponents() {
    List<InstalledComponent> installed = new ArrayList<InstalledComponent>(Arrays.asList(getInstalledComponents()));
    // The two inventories may list the same component; that does no harm, since isInstalled only
    // needs one match.
    installed.addAll(Arrays.asList(getNextGenInstalledComponents()));
    return installed;
  }

  /**
   * Whether the component is among the installed ones, in the version asked for when one is.
   */
  private static boolean isInstalled(List<InstalledComponent> installed, String name, String version) {
    for (InstalledComponent comp : installed)
      if (comp.getName().equals(name) && (version == null || version.isEmpty() || version.equals(comp.getVersion())))
        return true;
    return false;
  }

  @Deprecated
  public void haveComponents(UpdateComponent[] comps) {
    List<InstalledComponent> all = getAllComponents();
    for (UpdateComponent comp : comps)
      comp.setInstalled(isInstalled(all, comp.getName(), null));
  }

  @Deprecated
  public PatchComponent[] haveComponents(PatchComponent[] comps) {
    List<InstalledComponent> all = getAllComponents();
    List<PatchComponent> installed = new ArrayList<PatchComponent>();
    // Keeps the installed components in the order given and drops the rest.
    for (PatchComponent comp : comps)
      if (isInstalled(all, comp.getName(), comp.getVersion()))
        installed.add(comp);
    return installed.toArray(new PatchComponent[0]);
  }

  /**
   * @param optional null for every component of the patch, else only the optional or the
   *          required ones
   */
  private Map<PatchComponent, PatchComponentCheckResult> analyze(PatchObject patch, boolean analyzecomps, Boolean optional) {
    Map<PatchComponent, PatchComponentCheckResult> results = new HashMap<PatchComponent, PatchComponentCheckResult>();
    // When analyzecomps is false the result is empty, so callers get no entries rather than
    // entries marked missing.
    if (!analyzecomps)
      return results;
    List<InstalledComponent> all = getAllComponents();
    for (PatchComponent comp : patch.getComponents())
      if (optional == null || optional.booleanValue() == comp.isOptional())
        results.put(comp, new PatchComponentCheckResult(isInstalled(all, comp.getName(), comp.getVersion())));
    return results;
  }

  public Map<PatchComponent, PatchComponentCheckResult> analyzePatchComponents(PatchObject patch, boolean analyzecomps) {
    return analyze(patch, analyzecomps, null);
  }

  public Map<PatchComponent, PatchComponentCheckResult> analyzeRequiredPatchComponents(PatchObject patch, boolean analyzecomps) {
    return analyze(patch, analyzecomps, Boolean.FALSE);
  }

  public Map<PatchComponent, PatchComponentCheckResult> analyzeOptionalPatchComponents(PatchObject patch, boolean analyzecomps) {
    return analyze(patch, analyzecomps, Boolean.TRUE);
  }

  public Map<PatchObject, Map<PatchComponent, PatchComponentCheckResult>> analyzePatchComponents(List<PatchObject> patches,
                                                                                                 boolean analyzecomps) {
    Map<PatchObject, Map<PatchComponent, PatchComponentCheckResult>> results =
        new HashMap<PatchObject, Map<PatchComponent, PatchComponentCheckResult>>();
    for (PatchObject patch : patches)
      results.put(patch, analyzePatchComponents(patch, analyzecomps));
    return results;
  }

  private static String canonical(String path) {
    try {
      return new File(path).getCanonicalPath();
    } catch (IOException e) {
      // Falls back to the absolute path so the comparison still works when the path cannot be
      // resolved.
      return new File(path).getAbsolutePath();
    }
  }

  /**
   * The central inventory's HOME entry of this home, or null.
   */
  private OiiiHomeInfo getHomeInfo() {
    // Canonical paths make a link or a differently written path to the same home match its entry.
    String home = canonical(getOracleHomePath());
    for (OiiiHomeInfo info : getRawInventory().getHomes())
      if (canonical(info.getLocation()).equals(home))
        return info;
    return null;
  }

  private OiiiHomeInfo findCRSHome() {
    // Uses the CRS flag of the inventory entry, whereas isCRSHome and findGridHomeLocation ask
    // IPMUtil about the path, so the two may differ.
    for (OiiiHomeInfo info : getRawInventory().getHomes())
      if (info.isCRS())
        return info;
    return null;
  }

  public boolean isOracleHomeInfoExist() throws RuntimeException {
    return getHomeInfo() != null;
  }

  public String getOracleHomeName() throws RuntimeException {
    OiiiHomeInfo info = getHomeInfo();
    return info == null ? null : info.getName();
  }

  public Vector getNodeList() throws RuntimeException {
    OiiiHomeInfo info = getHomeInfo();
    // A home missing from the central inventory gives an empty node list instead of null.
    return info == null ? new Vector<String>() : info.getNodes();
  }

  public boolean isCRSHome() throws RuntimeException {
    return IPMUtil.isGridHome(getOracleHomePath());
  }

  public String getLocalNode() throws RuntimeException {
    return IPMUtil.getLocalHostName(false);
  }

  public Integer getARUID() throws RuntimeException {
    String id = readHomeProperty(getOracleHomePath(), "ARU_ID");
    // Trimmed before parsing, so " 226 " gives 226; a non-numeric value throws
    // NumberFormatException.
    return id == null ? null : Integer.valueOf(id.trim());
  }

  public String getARUIDDescription() throws RuntimeException {
    return readHomeProperty(getOracleHomePath(), "ARU_ID_DESCRIPTION");
  }

  public String getAdditionalOracleHomeProperty(String nameOfProperty) throws RuntimeException {
    return readHomeProperty(getOracleHomePath(), nameOfProperty);
  }

  public String getGUID(String oracleHomePath) throws RuntimeException {
    return readHomeProperty(oracleHomePath, "GUID");
  }

  public boolean isCRSHomePresent() throws RuntimeException {
    return findCRSHome() != null;
  }

  public String findCRSHomeLocation() throws RuntimeException {
    OiiiHomeInfo crs = findCRSHome();
    return crs == null ? null : crs.getLocation();
  }

  public String findCRSHomeName() throws RuntimeException {
    OiiiHomeInfo crs = findCRSHome();
    return crs == null ? null : crs.getName();
  }

  public String findGridHomeLocation() throws RuntimeException {
    // Returns the first home, in inventory order, whose location IPMUtil treats as a grid home.
    for (OiiiHomeInfo info : getRawInventory().getHomes())
      if (IPMUtil.isGridHome(info.getLocation()))
        return info.getLocation();
    return null;
  }

  public boolean isGridHome(String oracleHomePath) throws RuntimeException {
    return IPMUtil.isGridHome(oracleHomePath);
  }

  /**
   * Whether the inventory read is the one of the home OPatch was asked to work on.
   */
  public boolean isDesiredHome() throws RuntimeException {
    // False when OPatch has no home set.
    return OPatchEnv.getOracleHome() != null && canonical(getOracleHomePath()).equals(canonical(OPatchEnv.getOracleHome()));
  }

  public Vector getHomes() throws RuntimeException {
    Vector<String> homes = new Vector<String>();
    for (OiiiHomeInfo info : getRawInventory().getHomes())
      homes.add(info.getLocation());
    return homes;
  }

  public OPatchSDK.OracleHome[] getOracleHomes() throws RuntimeException {
    List<OPatchSDK.OracleHome> homes = new ArrayList<OPatchSDK.OracleHome>();
    for (OiiiHomeInfo info : getRawInventory().getHomes())
      homes.add(new OPatchSDK.OracleHome(info.getName(), info.getLocation()));
    return homes.toArray(new OPatchSDK.OracleHome[0]);
  }

  public String getXMLInvLocation(String oracleHome) throws RuntimeException {
    return new File(IPMUtil.getCompsXMLLocation(oracleHome)).getParent();
  }

  public void populatePatchInventoryAndComps(String aCurrentHome,
                                             String aCurrentNodeName,
                                             PatchInventory aPatchInventory,
                                             LinkedList aPatchInventoryEntries) throws RuntimeException {
    // Swaps in the inventory of aCurrentHome for the queries below, then restores the previous one
    // in the finally block; the lock itself is not touched. A null previous inventory is restored
    // as null and reloads lazily.
    OiiiInstallInventory lockedInventory = rawInventory;
    loadInventory(aCurrentHome);
    try {
      OneOffEntry[] patches = getInstalledPatches();
      // getInstalledPatches and getInstalledComponents read the swapped inventory, so both
      // describe aCurrentHome.
      aPatchInventory.set(aCurrentHome, aCurrentNodeName, patches, getInstalledComponents());
      aPatchInventoryEntries.addAll(Arrays.asList(patches));
    } finally {
      rawInventory = lockedInventory;
    }
  }

  public HomeOperationsExt getHomeOperations() {
    return homeOperations;
  }

  public void setHomeOperations(HomeOperationsExt homeOps) {
    homeOperations = homeOps;
  }

  /**
   * For each installed patch, what it is to the other installed patches.
   */
  public HashMap<IPatch, NPatchRelations> getRelationsMap() throws RuntimeException {
    OneOffEntry[] patches = getAllInstalledPatches();
    // The matrix is indexed by position in this same array, so patches[j] is the patch in column
    // j.
    ConflictMatrixOutput matrix = PrereqAPI.checkConflictAmongPatchesWithDetail(getOracleHomePath(), patches);
    HashMap<IPatch, NPatchRelations> relationsMap = new HashMap<IPatch, NPatchRelations>();
    for (int i = 0; i < patches.length; i++) {
      NPatchRelations relations = new NPatchRelations();
      // Compares every pair, including a patch with itself; every patch gets an entry, even one
      // with no relations.
      for (int j = 0; j < patches.length; j++)
        if (matrix.getConflictType(i, j) != ConflictMatrixOutput.ConflictType.NO_CONFLICT)
          relations.add(matrix.getConflictType(i, j), patches[j]);
      // OneOffEntry serves as the IPatch key here, so each installed patch is looked up by its
      // entry.
      relationsMap.put(patches[i], relations);
    }
    return relationsMap;
  }
}
