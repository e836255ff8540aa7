/*
 * Copies a patch's metadata files from its staging location into a per-patch directory under an
 * Oracle home, deletes such a directory again, and loads a saved patch back as a OneOffEntry.
 * savePatchMetaFileToInventory builds a source and a destination path for each metadata file and
 * creates the destination directories. It then copies the files present in the patch, writes
 * actions.xml from the PatchObject's own actions, and may finally rewrite the copied inventory.xml
 * through addNonRollbackableTagToInv. removePatchDirectoryStructure deletes the same set of files
 * and directories using paths from PatchObject helpers, and createMissingInventoryActionsFiles
 * adds extension-less copies of actions.xml and inventory.xml in every patch directory under
 * inventory/oneoffs. Save failures record an error code on the state manager and surface as
 * RuntimeException.
 */
package oracle.opatch.ipm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A helper class that implements the saving of patch contents to an oracle home.
 */

public class HomeInventoryHelper
{
  /**
   * Saves a patches inventory & action file to the specified ora home.
   * The patch location is the directory that contains the patches actions & inv file.
   * The ora home is the o.h where the copy needs to take place
   * The actions information is gotten from the passed in patchobject.
   *
   * It will overide any existing patch info in the o.h.
   * It will overide any existing inv info in the o.h.
   *
   * @param oracleHomePath corresponds to the Oracle Home.
   * @param patchObject PatchObject
   */
  public static void savePatchMetaFileToInventory(String oracleHomePath, PatchObject patchObject) throws RuntimeException
  {
    String patchId = patchObject.getPatchID();
    String patchLoc = patchObject.getPatchLocation();
    boolean cont = true;

    StringBuffer buff = new StringBuffer("ApplySession::savePatchMetaFileToInventory()");
    OLogger.debug(buff);

    // Destination root for this patch inside the Oracle home, keyed by the triplet patch ID; every
    // oh* path below hangs off it, for example <root>/etc/config/actions.xml and
    // <root>/jlib/oext.jar.
    String ohPatchLocToSave = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, patchObject.getTripletPatchID());
    patchLoc = patchObject.getPatchLocation();
    StringBuffer etcConfig = new StringBuffer(ohPatchLocToSave);

    // etcConfig is <root>/etc/ at this point and becomes <root>/etc/config once "config" is
    // appended below; every destination XML path is copied from it after that append, so the order
    // of these steps decides where the files land.
    etcConfig.append(File.separator).append("etc").append(File.separator);
    etcConfig.toString();

    StringBuffer custom = new StringBuffer(ohPatchLocToSave);
    custom.append(File.separator).append("custom").append(File.separator);
    custom.toString();

    etcConfig.append("config");

    // Each destination path starts as a new StringBuffer copied from etcConfig, so appending one
    // file name never changes the base used for the next file.
    StringBuffer ohActionLoc = new StringBuffer(etcConfig.toString());
    ohActionLoc.append(File.separator).append("actions.xml");

    StringBuffer ohCompositeLoc = new StringBuffer(etcConfig.toString());
    ohCompositeLoc.append(File.separator).append("composite.xml");

    StringBuffer ohInventoryLoc = new StringBuffer(etcConfig.toString());
    ohInventoryLoc.append(File.separator).append("inventory.xml");

    StringBuffer ohMaintenanceAliasLoc = new StringBuffer(etcConfig.toString());
    ohMaintenanceAliasLoc.append(File.separator).append("maintenance_alias.xml");

    StringBuffer ohPADLoc = new StringBuffer(etcConfig.toString());
    ohPADLoc.append(File.separator).append("patchdeploy.xml");

    StringBuffer ohDeployLoc = new StringBuffer(etcConfig.toString());
    ohDeployLoc.append(File.separator).append("deploy.xml");

    StringBuffer ohAutomationLoc = new StringBuffer(etcConfig.toString());
    ohAutomationLoc.append(File.separator).append("automation.xml");

    StringBuffer ohInterviewLoc = new StringBuffer(etcConfig.toString());
    ohInterviewLoc.append(File.separator).append("sequence.xml");

    StringBuffer ohEmLoc = new StringBuffer(etcConfig.toString());
    ohEmLoc.append(File.separator).append("em.xml");

    StringBuffer jlibDir = new StringBuffer(ohPatchLocToSave);
    // The directory is modules when OPatchEnv.isNextGen() returns true and jlib otherwise; the
    // patch-side oext.jar source path makes the same choice, so source and destination stay in
    // step.
    jlibDir.append(File.separator).append(OPatchEnv.isNextGen() ? "modules" : "jlib");
    StringBuffer ohOextJar = new StringBuffer(jlibDir.toString());
    ohOextJar.append(File.separator).append("oext.jar");

    StringBuffer ohFileMappingLoc = new StringBuffer(etcConfig.toString());
    ohFileMappingLoc.append(File.separator).append("file-mapping.xml");

    File patchLocFile = new File(ohPatchLocToSave);

    StringBuffer patchCustomLoc = new StringBuffer(patchLoc);
    patchCustomLoc.append(File.separator).append("custom");
    // Source paths come from the patch's etc/config directory as PatchObject.getEtcConfigPath
    // resolves it, while destination paths use the etc/config built above under the home root.
    String patchEtcConfig = PatchObject.getEtcConfigPath(patchLoc);

    StringBuffer patchActionLoc = new StringBuffer(patchEtcConfig);
    patchActionLoc.append(File.separator).append("actions.xml");

    StringBuffer patchCompositeLoc = new StringBuffer(patchEtcConfig);
    patchCompositeLoc.append(File.separator).append("composite.xml");

    StringBuffer patchInventoryLoc = new StringBuffer(patchEtcConfig);
    patchInventoryLoc.append(File.separator).append("inventory.xml");

    StringBuffer patchChecksumLoc = new StringBuffer(patchEtcConfig.toString());
    patchChecksumLoc.append(File.separator).append("checksum.xml");

    StringBuffer patchMaintenanceAliasLoc = new StringBuffer(patchEtcConfig);
    patchMaintenanceAliasLoc.append(File.separator).append("maintenance_alias.xml");

    StringBuffer patchPADLoc = new StringBuffer(patchEtcConfig);
    patchPADLoc.append(File.separator).append("patchdeploy.xml");

    StringBuffer patchDeployLoc = new StringBuffer(patchEtcConfig);
    patchDeployLoc.append(File.separator).append("deploy.xml");

    StringBuffer patchAutomationLoc = new StringBuffer(patchEtcConfig);
    patchAutomationLoc.append(File.separator).append("automation.xml");

    StringBuffer patchInterviewLoc = new StringBuffer(patchEtcConfig);
    patchInterviewLoc.append(File.separator).append("sequence.xml");

    // Destination of checksum.xml in the home; it is both handed to commitChecksumXML and used as
    // the target of the fallback copy from the patch.
    StringBuffer checksumLoc = new StringBuffer(etcConfig.toString());
    checksumLoc.append(File.separator).append("checksum.xml");

    StringBuffer patchOextJarFileLoc = new StringBuffer(patchLoc);
    patchOextJarFileLoc.append(File.separator).append(OPatchEnv.isNextGen() ? "modules" : "jlib");

    patchOextJarFileLoc.append(File.separator).append("oext.jar");

    StringBuffer patchEmXmlLoc = new StringBuffer(patchEtcConfig);
    patchEmXmlLoc.append(File.separator).append("em.xml");

    StringBuffer patchFileMappingLoc = new StringBuffer(patchEtcConfig);
    patchFileMappingLoc.append(File.separator).append("file-mapping.xml");

    boolean ok = true;

    // The patch root, then etc/config, then the jlib or modules directory are created in turn;
    // mkdirs also creates missing parents, and a false return from any of them sets error code 117
    // and aborts before a single file is copied, always naming the root in the message.
    if (!patchLocFile.exists()) {
       ok = patchLocFile.mkdirs();
       if (ok == false) {
         OPatchStateManagerFactory.getInstance().setErrorCode(117);
         throw new RuntimeException("HomeInventoryHelper::savePatchMetaFileToInventory() " +
                               "cannot copy patch object to " +ohPatchLocToSave);
      }
    }

    // etc/config must exist before inventory.xml and the other XML files can be copied into it.
    patchLocFile = new File(etcConfig.toString());
    if (!patchLocFile.exists()) {
       ok = patchLocFile.mkdirs();
       if (ok == false) {
         OPatchStateManagerFactory.getInstance().setErrorCode(117);
         throw new RuntimeException("HomeInventoryHelper::savePatchMetaFileToInventory() " +
                               "cannot copy patch object to " +ohPatchLocToSave);
      }
    }

    patchLocFile = new File(jlibDir.toString());
    if (!patchLocFile.exists())
    {
      ok = patchLocFile.mkdirs();
      if (ok == false)
      {
        OPatchStateManagerFactory.getInstance().setErrorCode(117);
        throw new RuntimeException("HomeInventoryHelper::savePatchMetaFileToInventory() " +
                                   "cannot copy patch object to " +ohPatchLocToSave);
      }

    }

    // Each patch source is paired with its home destination as File objects; whether a source
    // exists is checked only when its copy is about to run.
    String srcInv = patchInventoryLoc.toString();
    String dstInv = ohInventoryLoc.toString();
    File srcInvFile = new File(srcInv);
    File dstInvFile = new File(dstInv);

    String srcChecksum = patchChecksumLoc.toString();
    String dstChecksum = checksumLoc.toString();
    File srcChecksumFile = new File(srcChecksum);
    File dstChecksumFile = new File(dstChecksum);

    String srcMaintenanceAlias = patchMaintenanceAliasLoc.toString();
    String dstMaintenanceAlias = ohMaintenanceAliasLoc.toString();
    File srcMaintenanceAliasFile = new File(srcMaintenanceAlias);
    File dstMaintenanceAliasFile = new File(dstMaintenanceAlias);

    String srcPAD = patchPADLoc.toString();
    String dstPAD = ohPADLoc.toString();
    File srcPADFile = new File(srcPAD);
    File dstPADFile = new File(dstPAD);

    String srcDeploy = patchDeployLoc.toString();
    String dstDeploy = ohDeployLoc.toString();
    File srcDeployFile = new File(srcDeploy);
    File dstDeployFile = new File(dstDeploy);

    String srcInterview = patchInterviewLoc.toString();
    String dstInterview = ohInterviewLoc.toString();
    File srcInterviewFile = new File(srcInterview);
    File dstInterviewFile = new File(dstInterview);

    String srcAutomation = patchAutomationLoc.toString();
    String dstAutomation = ohAutomationLoc.toString();
    File srcAutomationFile = new File(srcAutomation);
    File dstAutomationFile = new File(dstAutomation);

    String dstAct = ohActionLoc.toString();
    File dstActFile = new File(dstAct);

    String srcComposite = patchCompositeLoc.toString();
    String dstComposite = ohCompositeLoc.toString();
    File srcCompositeFile = new File(srcComposite);
    File dstCompositeFile = new File(dstComposite);

    File ohEmLocFile = new File(ohEmLoc.toString());
    File patchEmLocFile = new File(patchEmXmlLoc.toString());

    String srcOext = patchOextJarFileLoc.toString();
    String dstOext = ohOextJar.toString();
    File srcOextFile = new File(srcOext);
    File dstOextFile = new File(dstOext);

    String srcFileMapping = patchFileMappingLoc.toString();
    String dstFileMapping = ohFileMappingLoc.toString();
    File srcFileMappingFile = new File(srcFileMapping);
    File dstFileMappingFile = new File(dstFileMapping);

    // Fall back to the inventory file without the .xml extension
    if (!srcInvFile.exists())
    {
      // Only the source name changes: the copy still targets inventory.xml in the home, so a patch
      // shipping etc/config/inventory ends up with etc/config/inventory.xml in the Oracle home.
      patchInventoryLoc = new StringBuffer(patchEtcConfig);
      patchInventoryLoc.append(File.separator).append("inventory");
      srcInv = patchInventoryLoc.toString();
      srcInvFile = new File(srcInv);
    }

    try
    {
      // inventory.xml is the only file copied without an existence check; every other source file
      // is optional and skipped when the patch lacks it.
      SystemCall.copyFile(srcInvFile, dstInvFile);
      if (srcPADFile.exists())
      {
        OLogger.printlnOnLog( "Saving \"" + dstPAD + "\" to OH.");
        SystemCall.copyFile(srcPADFile, dstPADFile);
      }
      if (srcCompositeFile.exists())
      {
        SystemCall.copyFile(srcCompositeFile, dstCompositeFile);
      }
      if (srcMaintenanceAliasFile.exists())
      {
        SystemCall.copyFile(srcMaintenanceAliasFile, dstMaintenanceAliasFile);
      }
      if (srcDeployFile.exists())
      {
        SystemCall.copyFile(srcDeployFile, dstDeployFile);
      }
      if (srcInterviewFile.exists())
      {
        SystemCall.copyFile(srcInterviewFile, dstInterviewFile);
      }
      if (srcAutomationFile.exists())
      {
        SystemCall.copyFile(srcAutomationFile, dstAutomationFile);
      }
      if (patchEmLocFile.exists())
      {
        SystemCall.copyFile(patchEmLocFile, ohEmLocFile);
      }

      // The checksum step runs before the plain copy: commitChecksumXML gets the destination path
      // first, and the patch's checksum.xml is copied only when the destination still does not
      // exist afterwards, so a file written by that call is not overwritten.
      OPatchSessionHelper.commitChecksumXML(checksumLoc.toString(), patchObject, oracleHomePath);

      if(!dstChecksumFile.exists() && srcChecksumFile.exists())
      {
          SystemCall.copyFile(srcChecksumFile, dstChecksumFile);
      }

      // actions.xml is not copied from the patch but regenerated from patchObject.actionsToXML(),
      // parsed into a DOM and serialized to the home, so a string that is not well-formed XML
      // fails at parse time. Any failure in parsing or writing sets error code 116 and is rethrown
      // wrapped in a RuntimeException.
      String actionsXML = patchObject.actionsToXML();
      StringReader actionsReader = new StringReader(actionsXML);
      Document actionsDoc = null;
      try {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        actionsDoc = builder.parse(new InputSource(actionsReader));

        // try-with-resources closes the writer even when transform throws; this transformer uses
        // default output properties, unlike the one that rewrites inventory.xml.
        try (FileWriter actionsWriter = new FileWriter(dstActFile)) {
          StreamResult xmlStream = new StreamResult(actionsWriter);

          DOMSource source = new DOMSource(actionsDoc);

          TransformerFactory transformerFactory = TransformerFactory.newInstance();
          Transformer t = transformerFactory.newTransformer();

          t.transform(source, xmlStream);
        }
      }
      catch (Exception e)
      {
        OPatchStateManagerFactory.getInstance().setErrorCode(116);
        OLogger.printlnOnLog("Not able to save actions.xml file to inventory.");
        RuntimeException re = new RuntimeException(e);
        throw re;
      }

      // A failed oext.jar copy records error code 116 and rethrows the same exception, whereas a
      // failure copying any of the earlier optional files propagates without setting an error
      // code.
      if (srcOextFile.exists())
      {
        try
        {
          SystemCall.copyFile(srcOextFile, dstOextFile);
        }
        catch(RuntimeException e)
        {
          OPatchStateManagerFactory.getInstance().setErrorCode(116);
          OLogger.printlnOnLog("Not able to copy oext.jar to inventory.");
          throw e;
        }
      }

      if (srcFileMappingFile.exists()) {
        SystemCall.copyFile(new File(srcFileMappingFile.toString()), new File(dstFileMappingFile.toString()));
      }
      try{
        // The flag is applied last, after inventory.xml is already in place at dstInvFile, because
        // addNonRollbackableTagToInv edits that copied file in place.
        if(patchObject.isNotRollBackable()){
          addNonRollbackableTagToInv(dstInvFile);
       }
      }
      catch(Exception e)
      {
        OPatchStateManagerFactory.getInstance().setErrorCode(116);
        OLogger.printlnOnLog("Not able to modify inventory.xml to add non rollbackable flag.");
        RuntimeException re = new RuntimeException(e);
        throw re;
      }
    }
    catch(RuntimeException e)
    {
      throw e;
    }
  }

  /**
   * Ensures the inventory file holds a not_rollbackable element with text true, reusing the first
   * existing one or appending a new one as the last child of the root, then rewrites the file as
   * indented UTF-8. When the first element already reads true, compared case-insensitively so TRUE
   * also counts, it returns without touching the file.
   */
  private static void addNonRollbackableTagToInv(File invFile) throws ParserConfigurationException, SAXException, IOException, TransformerException {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // The inventory file comes from the patch; do not resolve external entities or DTDs
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
    // The same File is parsed here and overwritten at the end, so the result replaces the copy
    // made in the home.
    Document document = documentBuilder.parse(invFile);

    Element root = document.getDocumentElement();

    Element nonRollBackEle;


    NodeList nodeList = document.getElementsByTagName("not_rollbackable");

    // getElementsByTagName searches the whole tree, so an element nested deeper than the root's
    // children also matches; only the first match is read and updated, and later duplicates keep
    // their values.
    if(nodeList != null && nodeList.getLength() > 0 )
    {
      nonRollBackEle = (Element) nodeList.item(0);
      String value = nonRollBackEle.getTextContent();
      if(value != null && value.equalsIgnoreCase("true"))
      {
         OLogger.debug("The not_rollbackable tag is already set to true. Hence not modifying the invetory file - "+invFile);
         return;
      }
      OLogger.debug("The not_rollbackable tag is set to false. Hence modifying the value in invetory file - "+invFile);
    }
    else
    {
      OLogger.debug("The not_rollbackable tag does not exist in the invetory file - "+invFile+ ". Adding the tag");
      nonRollBackEle = document.createElement("not_rollbackable");
      root.appendChild(nonRollBackEle);
    }
    // Reached for an existing element holding anything other than true, empty text included, and
    // for a newly appended one; setTextContent replaces all of the element's children with this
    // single text.
    nonRollBackEle.setTextContent("true");
    DOMSource source = new DOMSource(document);
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    StreamResult result = new StreamResult(invFile);
    transformer.transform(source, result);
    OLogger.printlnOnLog("The invetory file - " + invFile + " successfully modified to add not_rollbackable tag");
  }
  /**
   * Reads the patch info stored under ORACLE_HOME/inventory/oneoffs
   * and returns it as a OneOffEntry.
   */
  public static OneOffEntry getOneOffEntry(String oracleHomePath,
                                           String patchID) throws RuntimeException
  {
    //Get Action & Inventory
    PatchObject patchObject = null;

    try{

      // Any exception from loading the patch is turned into a RuntimeException whose message names
      // the patch's oneoffs directory as possibly corrupted and keeps the original exception as
      // its cause.
      patchObject = PatchObject.getInstance(oracleHomePath,
                                            patchID,OPatchEnv.needSearchTripletID());
    }
    catch(Exception e)
    {
      StringBuffer buff = new StringBuffer("Unable to create patchObject");
      buff.append("\n");
      buff.append("Possible causes are:");
      buff.append("\n");
      StringBuffer sb = new StringBuffer();
      // sb is a display path built with the literal text ORACLE_HOME rather than oracleHomePath,
      // for example ORACLE_HOME/inventory/oneoffs/12345.
      sb.append("ORACLE_HOME"+File.separator);
      sb.append("inventory");
      sb.append(File.separator);
      sb.append("oneoffs"+File.separator+patchID);
      buff.append("   "+sb);
      buff.append(" is corrupted. ");
      // With a cause message the text ends with it; with no message it instead adds a
      // read-permission hint and points to the location from IPMUtil.getCompsXMLLocation for
      // removing the one-off entry.
      if (e.getMessage() != null) {
        buff.append(e.getMessage()).append("\n");
      }
      else {
        buff.append("\n");
        buff.append("   No read permission to above directory");
        buff.append("\n");
        buff.append("Please remove one-off entry [ " +patchID);
        String comps=IPMUtil.getCompsXMLLocation(oracleHomePath);
        buff.append(" ] from " +comps + " and retry if above directory corrupted, ");
        buff.append("or Please check the contents of the directory ");
        buff.append(sb);
        buff.append(" for read permission");
     
      }
      RuntimeException re = new RuntimeException(buff.toString(), e);
      throw re;
    }
    // The entry is built with the literal label ORACLE_HOME passed to toOneOffEntry, not with the
    // actual home path.
    return patchObject.toOneOffEntry("ORACLE_HOME");
  }

  /**
   * Removes the saved patch meta files and the patch directory.
   * @param ohPatchLocToSave
   */
  public static void removePatchDirectoryStructure(
                                  String ohPatchLocToSave) throws Exception
  {
    // Every path comes from a PatchObject helper applied to ohPatchLocToSave, so this takes the
    // per-patch root directory, and it covers both the .xml and the extension-less names of the
    // actions and inventory files.
    String actionsFile = PatchObject.getActionFilePath(ohPatchLocToSave);
    String actionsFileWithoutXML = PatchObject.getActionWithOutXMLFilePath(ohPatchLocToSave);
    String inventoryFile = PatchObject.getInventoryFilePath(ohPatchLocToSave);
    String padFile = PatchObject.getPADFilePath(ohPatchLocToSave);
    String inventoryFileWithoutXML = PatchObject.getInventoryWithOutXMLFilePath(ohPatchLocToSave);
    String etcPath = PatchObject.getEtcPath(ohPatchLocToSave);
    String etcConfigPath = PatchObject.getEtcConfigPath(ohPatchLocToSave);
    String jlibPath = PatchObject.getJlibPath(ohPatchLocToSave);
    String oextJarFile = PatchObject.getExternalJarFilePath(ohPatchLocToSave);
    String emXmlFile = PatchObject.getEmXmlFilePath(ohPatchLocToSave);
    String interviewFile = PatchObject.getInterviewFilePath(ohPatchLocToSave);
    String deployFile = PatchObject.getDeployFilePath(ohPatchLocToSave);
    String automationFile = PatchObject.getAutomationFilePath(ohPatchLocToSave);
    String checksumFile = PatchObject.getChecksumFilePath(ohPatchLocToSave);

    String  compositeFile = PatchObject.getCompositeFilePath(ohPatchLocToSave);

    File ohCompositeLocFile = new File(compositeFile);
    File patchLocFile = new File(ohPatchLocToSave);
    File patchLocEtcFile = new File(etcPath);
    File patchLocEtcConfigFile = new File(etcConfigPath);
    File ohActionLocFile = new File(actionsFile);
    File ohActionWoXmlLocFile = new File(actionsFileWithoutXML);
    File ohInventoryLocFile = new File(inventoryFile);
    File ohInventoryWoXmlLocFile = new File(inventoryFileWithoutXML);
    File ohPADLocFile = new File(padFile);
    File patchLocJlibFile = new File(jlibPath);
    File ohOextJarFile = new File(oextJarFile);
    File ohEmXmlFile = new File(emXmlFile);

    File ohInterviewFile = new File(interviewFile);
    File ohDeployFile = new File(deployFile);
    File ohAutomationFile = new File(automationFile);
    File ohChecksumFile = new File(checksumFile);

    File fileMappingPath = new File(PatchObject.getFileMappingPath(ohPatchLocToSave));



    try
    {
      // The boolean returned by each delete() is ignored, so a file that cannot be removed does
      // not stop the remaining steps.
      if(ohInventoryLocFile.exists())
      {
        ohInventoryLocFile.delete();
      }

      if (ohPADLocFile.exists())
      {
        ohPADLocFile.delete();
      }

      if(ohInventoryWoXmlLocFile.exists())
      {
        ohInventoryWoXmlLocFile.delete();
      }

      if(ohEmXmlFile.exists())
      {
        ohEmXmlFile.delete();
      }

      if(ohActionLocFile.exists())
      {
        ohActionLocFile.delete();
      }

      if (ohCompositeLocFile.exists())
      {
        ohCompositeLocFile.delete();
      }
      if (ohChecksumFile.exists())
      {
      ohChecksumFile.delete();
      }

      if (ohActionWoXmlLocFile.exists())
      {
        ohActionWoXmlLocFile.delete();
      }
      if (fileMappingPath.exists())
      {
        fileMappingPath.delete();
      }

      if (ohInterviewFile.exists())
      {
        ohInterviewFile.delete();
      }
      if (ohDeployFile.exists())
      {
        ohDeployFile.delete();
      }
      if (ohAutomationFile.exists())
      {
        ohAutomationFile.delete();
      }
      if(ohOextJarFile.exists())
      {
        ohOextJarFile.delete();
      }

      // Files are removed before the directories that hold them because File.delete() fails on a
      // non-empty directory; etc/config is removed before etc for the same reason.
      if(patchLocEtcConfigFile.exists())
      {
        patchLocEtcConfigFile.delete();
      }

      if(patchLocEtcFile.exists())
      {
        patchLocEtcFile.delete();
      }

      if(patchLocJlibFile.exists())
      {
        patchLocJlibFile.delete();
      }

      // The whole root is passed last to OPatchSessionHelper.deleteRecurse, after the known files
      // and subdirectories have been tried one by one.
      if(patchLocFile.exists())
      {

        OPatchSessionHelper.deleteRecurse(ohPatchLocToSave);
      }
    }
    catch (Exception e) {
      throw e;
    }

  }

  // Copies actions.xml / inventory.xml to the extension-less names where those are missing
  protected static void createMissingInventoryActionsFiles(String oracleHomePath)
  {
    // Errors are caught at three levels, per file pair, per patch folder and around the whole
    // scan, and each is only logged, so one bad patch directory does not stop the rest and the
    // method itself throws nothing.
    try
    {
      StringBuffer ohOneoffs = new StringBuffer(oracleHomePath);
      ohOneoffs.append(File.separator)
          .append("inventory")
          .append(File.separator)
          .append("oneoffs");
      // A relative etc/config/ path that new File(parent, child) resolves against each patch
      // folder, for example <oneoffs>/<id>/etc/config/actions.xml.
      StringBuffer etcConfig = new StringBuffer("etc");
      etcConfig.append(File.separator).append("config").append(File.separator);
      String actions = etcConfig.toString() + "actions";
      String actionsXML = etcConfig.toString() + "actions.xml";
      String inventory = etcConfig.toString() + "inventory";
      String inventoryXML = etcConfig.toString() + "inventory.xml";
      File oneoffsFolder = new File(ohOneoffs.toString());
      // listFiles returns null when inventory/oneoffs is missing or cannot be listed; the loop
      // then throws a NullPointerException that lands in the outer catch and is only logged.
      File[] patchSubfolders = oneoffsFolder.listFiles();

      for(int i=0; i<patchSubfolders.length; i++) {
        // Plain files directly under oneoffs are skipped.
        if (patchSubfolders[i].isDirectory()) {
          try {
            File fileActions = new File(patchSubfolders[i], actions);
            File fileActionsXML = new File(patchSubfolders[i], actionsXML);
            // Only adds a copy: an existing extension-less file is never overwritten, and nothing
            // happens when the .xml source is absent.
            if (fileActionsXML.exists() && !fileActions.exists()) {
              SystemCall.copyFile(fileActionsXML, fileActions);
            }
          } catch (Exception e) {
            OLogger.printStackTrace(e);
          }
          try {
            File fileInventory = new File(patchSubfolders[i], inventory);
            File fileInventoryXML = new File(patchSubfolders[i], inventoryXML);
            if (fileInventoryXML.exists() && !fileInventory.exists()) {
              SystemCall.copyFile(fileInventoryXML, fileInventory);
            }
          } catch (Exception e) {
            OLogger.printStackTrace(e);
          }
        }
      }
    } catch (Exception e) {
      OLogger.printStackTrace(e);
    }

  }
}
