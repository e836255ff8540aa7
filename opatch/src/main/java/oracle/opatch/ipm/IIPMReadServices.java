/*
 * Declares the read-side operations on an Oracle home's inventory: locking a home by path and
 * releasing it, loading or reloading the inventory, listing installed, inactive and top-level
 * patches and components, reading home, node and CRS or Grid home facts, and checking patch
 * components against the home. Many methods declare RuntimeException, which is unchecked, so
 * callers are not forced to catch it. Lock state can be queried through isLocked and load state
 * through isInventoryLoaded. The component checks come in a single-patch form and a list form, and
 * the list form is keyed by each patch.
 */
package oracle.opatch.ipm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.OPatchSDK;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchInventory;
import oracle.opatch.PatchObject;
import oracle.opatch.UpdateComponent;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;

public interface IIPMReadServices {

  /**
   * The home to lock is passed by path, while release takes no argument, so the caller does not
   * name the home again when letting it go.
   */
  public void lock(String oracleHomePath) throws RuntimeException;
  public void release();
  public void destroy();
  public void reloadInventory() throws RuntimeException;
  public boolean isInInventory(OneOffEntry oneOffEntry);
  /**
   * Deprecated, as is the PatchComponent overload below; this form returns nothing, while that one
   * returns an array.
   */
  @Deprecated
  public void haveComponents(UpdateComponent[] comps);

  @Deprecated
  public PatchComponent[] haveComponents(PatchComponent[] comps);
  /**
   * The listings below all return OneOffEntry arrays and report failure through the unchecked
   * RuntimeException.
   */
  public OneOffEntry[] getInstalledPatches() throws RuntimeException;

  public OneOffEntry[] getAllInstalledPatches() throws RuntimeException;

  public OneOffEntry[] getInactivePatches() throws RuntimeException;
  /**
   * Unlike the other component listings, the two NextGen listings declare no exception.
   */
  public InstalledComponent[] getNextGenInstalledDistributions();
  public InstalledComponent[] getNextGenInstalledComponents();
  public InstalledComponent[] getInstalledComponents() throws RuntimeException;
  public InstalledComponent[] getTopLevelInstalledComponents() throws RuntimeException;

  public boolean isOracleHomeInfoExist() throws RuntimeException;
  public boolean isCRSHome() throws RuntimeException;
  public String getOracleHomeName() throws RuntimeException;
  public String getLocalNode() throws RuntimeException;
  public Integer getARUID() throws RuntimeException;
  public String getARUIDDescription() throws RuntimeException;

  public String getLocation() throws RuntimeException;
  public Vector getNodeList() throws RuntimeException;
  public String getAdditionalOracleHomeProperty(String nameOfProperty) throws RuntimeException;

  public boolean isCRSHomePresent() throws RuntimeException;
  public String findCRSHomeLocation() throws RuntimeException;
  public String findCRSHomeName() throws RuntimeException;
  public String findGridHomeLocation() throws RuntimeException;
  public boolean isGridHome(String oracleHomePath) throws RuntimeException;
  public boolean isDesiredHome() throws RuntimeException;
  public Vector getHomes() throws RuntimeException;
  public String getGUID(String oracleHomePath) throws RuntimeException;
  public OPatchSDK.OracleHome[] getOracleHomes() throws RuntimeException;
  public String getOracleHomePath() throws RuntimeException;
  public String getXMLInvLocation(String oracleHome) throws RuntimeException;
  /**
   * Takes a component and a language, just as getPatchFromInv below pairs a patch id with a
   * desired language.
   */
  public OneOffEntry getLatestTranslationPatch(String component, String language) throws RuntimeException;
  public OneOffEntry getPatchFromInv(String patchId, String desiredLang) throws RuntimeException;
  /**
   * Returns void, so results come back only through the PatchInventory and the raw LinkedList
   * passed in for the named home and node.
   */
  public void populatePatchInventoryAndComps(String aCurrentHome,
                                             String aCurrentNodeName,
                                             PatchInventory aPatchInventory,
                                             LinkedList aPatchInventoryEntries) throws RuntimeException;
  public boolean isLocked();
  public boolean isInventoryLoaded();
  public void loadInventory(String oraInventory) throws RuntimeException;
  public OneOffEntry[] getInactivePSUTrain() throws RuntimeException;
  public OneOffEntry[] getInstalledPatchesIncludeInactive() throws RuntimeException;
  /**
   * The same boolean flag is taken by each of the three single-patch analyses, and each returns a
   * map from component to its check result.
   */
  public Map<PatchComponent, PatchComponentCheckResult> analyzePatchComponents(PatchObject patch,
                                                                              boolean analyzecomps);
  public Map<PatchComponent, PatchComponentCheckResult> analyzeRequiredPatchComponents(PatchObject patch,
                                                                                      boolean analyzecomps);
  public Map<PatchComponent, PatchComponentCheckResult> analyzeOptionalPatchComponents(PatchObject patch,
                                                                                      boolean analyzecomps);

  /**
   * The outer map is keyed by patch, and each value has the same shape that the single-patch form
   * returns.
   */
  public Map<PatchObject, Map<PatchComponent, PatchComponentCheckResult>> analyzePatchComponents(List<PatchObject> patches,
                                                                                                 boolean analyzecomps);
  /**
   * The getter and setter let callers read or replace the HomeOperationsExt held by the
   * implementation.
   */
  public HomeOperationsExt getHomeOperations();

  public void setHomeOperations(HomeOperationsExt homeOps);

  /**
   * Maps each IPatch to its NPatchRelations in a concrete HashMap.
   */
  public HashMap<IPatch, NPatchRelations> getRelationsMap() throws RuntimeException;
}
