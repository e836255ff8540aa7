/*
 * Static helpers for inventory paths, installer-library capability checks and Oracle home
 * classification. The path builders append fixed segments under <inventory>/inventory and return
 * an empty string for a null inventory. The can... checks load installer classes by name and use
 * reflection to look for a public method by name, returning false when the class is missing.
 * isGridHome tests for the crsctl binary, isDBHome looks for oracle.server or oracle.crs
 * components through either NextGen or legacy inventory APIs, and
 * isNextGenUpgradePatchingSupported probes NextGenPatching for two method signatures.
 */
package oracle.opatch.ipm;

import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.OracleHomeInventory;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchCheckResults;
import oracle.opatch.NGOUIInventoryFactory;
import oracle.opatch.OPatchEnv;
import oracle.opatch.StringResource;
import oracle.opatch.opatchlogger.OLogger;
import oracle.sysman.nextgen.NextGenPatching;
import oracle.sysman.oii.oiii.OiiiCompInstallID;

// Helper methods for inventory locations and Oracle home checks
public class IPMUtil {
  /**
   * Example on Unix: /u01/oraInventory gives /u01/oraInventory/inventory/ContentsXML/comps.xml,
   * and null gives an empty string.
   */
  public static String getCompsXMLLocation(String oraInventory) {
    if ( oraInventory == null )
      return "";

    String contentsXML = getContentsXMLLocation(oraInventory);

    StringBuffer buff = new StringBuffer(contentsXML);

    buff.append(File.separator);
    buff.append("comps.xml");
    return(buff.toString());
  }

  public static String getOneoffsLocation(String oraInventory) {
    if ( oraInventory == null )
      return "";

    StringBuffer buff = new StringBuffer(oraInventory);

    buff.append(File.separator);
    buff.append("inventory");
    buff.append(File.separator);
    buff.append("oneoffs");
    return(buff.toString());
  }

  public static String getPatchesLocation(String oraInventory) {
    if ( oraInventory == null )
      return "";

    StringBuffer buff = new StringBuffer(oraInventory);

    buff.append(File.separator);
    buff.append("inventory");
    buff.append(File.separator);
    buff.append("patches");
    return(buff.toString());
  }


  /**
   * Appends the patch id to the oneoffs directory: inventory /inv and id 123 give
   * /inv/inventory/oneoffs/123 on Unix.
   */
  public static String getOneoffsLocation(String oraInventory, String patchId) {
    if ( oraInventory == null )
      return "";

    StringBuffer buff = new StringBuffer(getOneoffsLocation(oraInventory));

    buff.append(File.separator);
    buff.append(patchId);
    return(buff.toString());
  }

  private static String getContentsXMLLocation(String oraInventory) {
    if ( oraInventory == null )
      return "";

    StringBuffer buff = new StringBuffer(oraInventory);
    buff.append(File.separator);
    buff.append("inventory");
    buff.append(File.separator);
    buff.append("ContentsXML");

    return(buff.toString());
  }

  public static String getRegistryXMLLocation(String oraInventory) {
    if ( oraInventory == null )
      return "";

    StringBuffer buff = new StringBuffer(oraInventory);
    buff.append(File.separator);
    buff.append("inventory");
    buff.append(File.separator);
    buff.append("registry.xml");

    return(buff.toString());
  }


  /**
   * Matching is by name only, so any public getLangs counts, whether inherited or with any
   * parameters; the three checks below follow the same pattern with other class and method names.
   */
  public static boolean canGetLangsForInvEntry(){
    Class chkClass;
    Method methods[];
    try {
      chkClass = Class.forName("oracle.sysman.oii.oiii.OiiiOneoffInvEntry");
    } catch (ClassNotFoundException ex) {
      return false;
    }
    boolean getLang = false;
    if ( chkClass != null ) {
      methods = chkClass.getMethods();
      for (int i = 0; i < methods.length; i++) {
        if ( methods[i].getName().equals("getLangs") ){
          getLang = true;
          break;
        }
      }
    }
    return getLang;
  }

  public static boolean canGetDescForInvEntry(){
    Class chkClass;
    Method methods[];
    try {
      chkClass = Class.forName("oracle.sysman.oii.oiii.OiiiOneoffInvEntry");
    } catch (ClassNotFoundException ex) {
      return false;
    }
    boolean getLang = false;
    if ( chkClass != null ) {
      methods = chkClass.getMethods();
      for (int i = 0; i < methods.length; i++) {
        if ( methods[i].getName().equals("setDescription") ){
          getLang = true;
          break;
        }
      }
    }
    return getLang;
  }

  /**
   * Probes OiiiInstallOneoffInvEntry, a different class from the one the other three checks load.
   */
  public static boolean canSetSubsetPatchesForInvEntry(){
    Class chkClass;
    Method methods[];
    try {
      chkClass = Class.forName("oracle.sysman.oii.oiii.OiiiInstallOneoffInvEntry");
    } catch (ClassNotFoundException ex) {
      return false;
    }
    boolean setSupercede = false;
    if ( chkClass != null ) {
      methods = chkClass.getMethods();
      for (int i = 0; i < methods.length; i++) {
        if ( methods[i].getName().equals("setSupersededOneOffsList") ){
          setSupercede = true;
          break;
        }
      }
    }
    return setSupercede;
  }

  public static boolean canGetUniqueIDForInvEntry(){
    Class chkClass;
    Method methods[];
    try {
      chkClass = Class.forName("oracle.sysman.oii.oiii.OiiiOneoffInvEntry");
    } catch (ClassNotFoundException ex) {
      return false;
    }
    boolean getUniq = false;
    if ( chkClass != null ) {
      methods = chkClass.getMethods();
      for (int i = 0; i < methods.length; i++) {
        // check if unique id is available
        if ( methods[i].getName().equals("getUniqID") ){
          getUniq = true;
          break;
        }
      }
    }
    return getUniq;
  }


  /**
   * Checks only that the file exists; the suffix is .exe on Windows and .bin elsewhere, appended
   * to the crsctl path under the given home.
   */
  public static boolean isGridHome(String oracleHome){
    String crsctlCmd = oracleHome+File.separator+
      StringResource.CRSCTL_COMMAND;
    
    if ( OPatchEnv.isWindows() ){
      crsctlCmd+=".exe";
    } else {
      crsctlCmd+=".bin";
    }
    File crsctl = new File(crsctlCmd);
    if ( crsctl.exists() ){
      return true;
    } 
    return false; 
  }

  /*
   * Return true, if the oracle home has an "oracle.server" or
   * "oracle.crs" component installed
   */
  public static boolean isDBHome(String oracleHome) {
    
    // A fresh read-services object, whose isLocked result decides whether this method locks and
    // later releases the inventory itself.
    IPMReadServices readServices = new IPMReadServices();
    
    boolean isInvAlreadyLocked = readServices.isLocked();
    boolean readServicesUsed = false;
    // The NextGen path reads every component, not only top-level ones, from the home that the read
    // services' raw inventory reports, and returns false after logging if anything throws.
    if ( OPatchEnv.isNextGen() ){
    //NextGen Implementation 
      try {
        OracleHomeInventory gdrInv = NGOUIInventoryFactory
                    .getOracleHomeInventory(readServices.getRawInventory().getOracleHomePath());
        Iterator iterator = gdrInv.getComponents().iterator();
        Component comp;
        while (iterator.hasNext()) {
          comp = (Component) iterator.next();
          String name = comp.getName();
          if (name != null && (name.equals("oracle.server") || name.equals("oracle.crs"))) {
            return true;
          }
        }
      } catch (Throwable e) {
        OLogger.debug("Could not get oracle home component to check if Home is DB Home using " +
        		"NextGen APIs. Continuing with legacy OUI APIs."+e.getMessage());      
      }
      return false; //Not DB Home
    }
    //Non-NextGen Implementation 
    try {
      Vector<OiiiCompInstallID> topLevelComps;
      readServicesUsed = true;
      // Locks only when no lock was held before, and the finally block releases only in that case,
      // so a caller's existing lock survives.
      if(!isInvAlreadyLocked) {
        readServices.lock(oracleHome);
      }
      topLevelComps = readServices.getRawInventory().getTopLevelComps();
      Iterator iterator = topLevelComps.iterator();
      OiiiCompInstallID topLevelComp;
      while (iterator.hasNext()) {
        topLevelComp = 
          (OiiiCompInstallID)iterator.next();
        String name = topLevelComp.getName();
        // Only top-level components are compared here, by exact name.
        if ( name != null &&
        ( name.equals("oracle.server")||
            name.equals("oracle.crs")) ){
          return true;
        }
      }
    } finally {
      if(!isInvAlreadyLocked && readServicesUsed){
        readServices.release();
      }
    }
    return false; //Not DB Home
  }
  
  /**
   * Returns null when the local host lookup fails.
   */
  public static String getLocalHostName(boolean isFullyQualifiedName){
    String hostName = null;
    try {
      InetAddress ia = InetAddress.getLocalHost();
      if ( ia == null ) {
        return hostName;
      } else if ( isFullyQualifiedName ){
        // For a fully qualified name, the local address is looked up again by IP so that
        // getHostName performs a reverse lookup.
        ia = InetAddress.getByName(ia.getHostAddress());
        if ( ia != null ){
          hostName = ia.getHostName();
        } 
      } else {
        hostName = ia.getHostName();
      }
    } catch (UnknownHostException e) {
      OLogger.debug("Could not get local host name.");
    }
    return hostName;
  }

  /**
   * getDeclaredMethod needs the exact parameter types; a missing method or class ends in the catch
   * and yields false, as does a non-NextGen environment.
   */
  public static boolean isNextGenUpgradePatchingSupported(){
    if ( OPatchEnv.isNextGen() ){
      try {
        NextGenPatching.class.getDeclaredMethod("processPatch", 
            Patch.class, boolean.class, List.class, PatchCheckResults.class);
        NextGenPatching.class.getDeclaredMethod("getPatchCheckResults", 
            Patch.class, boolean.class);
        return true;
      } catch (Throwable e) {
        return false;
      } 
    }
    return false;
  }
}
