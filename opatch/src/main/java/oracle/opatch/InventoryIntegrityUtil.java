/*
 * Compares an Oracle Home's inventory with a backup copy kept under a session backup directory.
 * The oneoffs and patches directories are compared by their sorted entry names, and the registry
 * XML is compared by SHA-1 hash. Name differences are kept in the public maps under two keys.
 * "dest" holds names present in the backup but absent from the home, and "source" holds names
 * present in the home but absent from the backup. verifyInventoryIntegrity drives the run: it
 * waits five seconds, runs the checks that apply to the current environment and session, and then
 * logs a PASSED, FAILED or SKIPPED summary line for each check.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import oracle.glcm.opatch.common.api.Utility;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;

public class InventoryIntegrityUtil
{
    /**
     * Filled by verifyInvOneOffsIntegrity with the "dest"/"source" differences. It is reassigned
     * only when the two listings differ, so after an identical comparison it keeps whatever an
     * earlier call stored.
     */
    public HashMap<String, String> missingOneOffsMap = new HashMap<String, String>();
    /**
     * The same structure as missingOneOffsMap, filled by verifyInvPatchesXmlIntegrity.
     */
    public HashMap<String, String> missingPatchesXmlMap = new HashMap<String, String>();
    /**
     * Holds the most recent warning text; each warning that is logged overwrites it.
     */
    String warnStr = "";

    /**
     * Returns entry names in sorted order, or an empty list when the directory does not exist.
     */
    public String[] getFilesListFromDir(File DirLoc)
    {
        // Only a path that exists is listed; otherwise the empty array lets callers compare
        // listings without a null check.
        if (DirLoc.exists())
        {
            String[] DirFilesList = DirLoc.list();
            Arrays.sort(DirFilesList);
            return DirFilesList;
        }
        OLogger.justlog(OLogger.WARNING,
                "MergePatchObject::getFilesListFromDir(): Directory does not exists - " + DirLoc.toString());
        return new String[0];
    }

    /**
     * Returns each entry of the source directory that is not in the destination, in sorted order
     * and each prefixed by a space. For example, source {a, b, c} and destination {b} give " a c".
     * If either directory is absent, a warning is logged and "" is returned.
     */
    public String getMissingFilesFromDestDir(File sourceDirFilesLoc, File destDirFilesLoc)
    {
        String missingFiles = "";
        if (sourceDirFilesLoc.exists() && destDirFilesLoc.exists())
        {
            String[] sourceDirFilesList = sourceDirFilesLoc.list();
            Arrays.sort(sourceDirFilesList);
            String[] destDirFilesList = destDirFilesLoc.list();
            Arrays.sort(destDirFilesList);

            List<String> sourceFilesList = Arrays.asList(sourceDirFilesList);
            List<String> destFilesList = Arrays.asList(destDirFilesList);

            for (int i = 0; i < sourceFilesList.size(); i++)
            {
                if (!(destFilesList.contains(sourceFilesList.get(i))))
                {
                    missingFiles = missingFiles + " " + sourceFilesList.get(i);
                }
            }
        }
        else
        {
            OLogger.justlog(OLogger.WARNING, "One of the following directories does not exists  \n -" + sourceDirFilesLoc + "\n -" + destDirFilesLoc);
        }
        return missingFiles;
    }


    /**
     * Works like getMissingFilesFromDestDir but on name arrays, keeping the source order. Each
     * source name is checked by a linear contains on the destination list, and a name repeated in
     * the source appears once per occurrence.
     */
    public String getMissingFilesFromDestFileList(String[] sourceDirFiles, String[] destDirFiles)
    {
        String missingFiles = "";

        List<String> sourceFilesList = Arrays.asList(sourceDirFiles);
        List<String> destFilesList = Arrays.asList(destDirFiles);

        for (int i = 0; i < sourceFilesList.size(); i++)
        {
            if (!(destFilesList.contains(sourceFilesList.get(i))))
            {
                missingFiles = missingFiles + " " + sourceFilesList.get(i);
            }
        }
        return missingFiles;
    }

    /**
     * Runs the one-way difference in both directions. A key is added only when its result is not
     * blank. For example, source {1, 2} and destination {2, 3} give dest=" 1" and source=" 3",
     * while identical arrays give an empty map. A null array raises NullPointerException, which is
     * logged, and the map is returned with whatever was added before the exception.
     */
    public HashMap<String, String> getMissingFilesFromSourceAndDestFileList(String[] sourceDirFiles, String[] destDirFiles)
    {
        String missingFiles = "";
        String extraFiles = "";
        HashMap<String, String> missingHash = new HashMap<String, String>();

        try
        {
            missingFiles = getMissingFilesFromDestFileList(sourceDirFiles, destDirFiles);
            if (missingFiles.trim().length() > 0)
            {
                missingHash.put("dest", missingFiles);
            }

            extraFiles = getMissingFilesFromDestFileList(destDirFiles, sourceDirFiles);
            if (extraFiles.trim().length() > 0)
            {
                missingHash.put("source", extraFiles);

            }
        }
        catch (java.lang.NullPointerException e)
        {
            OLogger.printlnOnLog(e.getMessage());
        }
        return missingHash;
    }

    /**
     * Returns true only when the sorted oneoffs listings of the backup and the home are identical
     * and missingOneOffsMap is empty. If both directories are absent, both listings are empty
     * arrays and therefore compare as equal.
     */
    public boolean verifyInvOneOffsIntegrity(String oracleHomePath, String backupLoc)
    {
        boolean invOneOffsIntegrity = false;
        String oneOffsLoc = IPMUtil.getOneoffsLocation(oracleHomePath);
        String backupOneOffsLoc = IPMUtil.getOneoffsLocation(backupLoc);
        File backupOneOffsDirFilesLoc = new File(backupOneOffsLoc);
        File oneOffsDirFilesLoc = new File(oneOffsLoc);

        String[] backupOneOffsDirFilesList = getFilesListFromDir(backupOneOffsDirFilesLoc);
        String[] oneOffsDirFilesList = getFilesListFromDir(oneOffsDirFilesLoc);

        Arrays.sort(backupOneOffsDirFilesList);
        Arrays.sort(oneOffsDirFilesList);

        // Equal lengths still need Arrays.equals because the names can differ. Unequal lengths
        // always mean a difference, so the diff is computed straight away.
        if (backupOneOffsDirFilesList.length == oneOffsDirFilesList.length)
        {
            boolean allBackupFilesinOH = Arrays.equals(backupOneOffsDirFilesList, oneOffsDirFilesList);
            if (!allBackupFilesinOH)
            {
                invOneOffsIntegrity = false;
                missingOneOffsMap = getMissingFilesFromSourceAndDestFileList(backupOneOffsDirFilesList, oneOffsDirFilesList);
            }
            else
            {
                invOneOffsIntegrity = true;
            }
        }
        else
        {
            missingOneOffsMap = getMissingFilesFromSourceAndDestFileList(backupOneOffsDirFilesList, oneOffsDirFilesList);
        }
        // This final check runs after either branch. Any recorded difference forces the result to
        // false and logs one warning for each direction that has entries.
        if (!missingOneOffsMap.isEmpty())
        {
            if (missingOneOffsMap.containsKey("dest"))
            {
                warnStr = "Patches " + missingOneOffsMap.get("dest") + " from " + backupOneOffsLoc + " do not exist in " + oneOffsLoc;
                OLogger.justlog(OLogger.WARNING, warnStr);
            }
            if (missingOneOffsMap.containsKey("source"))
            {
                warnStr = "Patches " + missingOneOffsMap.get("source") + " from " + oneOffsLoc + " do not exist in " + backupOneOffsLoc;
                OLogger.justlog(OLogger.WARNING, warnStr);
            }
            invOneOffsIntegrity = false;
        }
        return invOneOffsIntegrity;
    }

    /**
     * Applies the same listing comparison as verifyInvOneOffsIntegrity to the patches directory
     * and records differences in missingPatchesXmlMap.
     */
    public boolean verifyInvPatchesXmlIntegrity(String oracleHomePath, String backupLoc)
    {
        boolean invPatchesXmlIntegrity = false;

        String oneOffPatchesXmlLoc = IPMUtil.getPatchesLocation(oracleHomePath);
        String backupPatchesLoc = IPMUtil.getPatchesLocation(backupLoc);

        File backupPatchesXmlDirFilesLoc = new File(backupPatchesLoc);
        File patchesXmlDirFilesLoc = new File(oneOffPatchesXmlLoc);

        String[] backupPatchesXmlFilesList = getFilesListFromDir(backupPatchesXmlDirFilesLoc);
        String[] PatchesXmlFilesList = getFilesListFromDir(patchesXmlDirFilesLoc);

        Arrays.sort(backupPatchesXmlFilesList);
        Arrays.sort(PatchesXmlFilesList);

        if(backupPatchesXmlFilesList.length == PatchesXmlFilesList.length)
        {
            boolean allBackupXmlFilesFoundinOH = Arrays.equals(backupPatchesXmlFilesList, PatchesXmlFilesList);
            if(!allBackupXmlFilesFoundinOH)
            {
                invPatchesXmlIntegrity = false;
                missingPatchesXmlMap = getMissingFilesFromSourceAndDestFileList(backupPatchesXmlFilesList, PatchesXmlFilesList);

            }else{
                invPatchesXmlIntegrity = true;
            }
        }else{
            missingPatchesXmlMap = getMissingFilesFromSourceAndDestFileList(backupPatchesXmlFilesList, PatchesXmlFilesList);
        }
        // Any recorded difference forces false. Each warning names the directory the patches were
        // found in and the one they are missing from.
        if(!missingPatchesXmlMap.isEmpty())
        {
            if(missingPatchesXmlMap.containsKey("dest"))
            {
                warnStr = "Patches " + missingPatchesXmlMap.get("dest") + " from " + backupPatchesXmlDirFilesLoc + " do not exist in " + patchesXmlDirFilesLoc;
                OLogger.justlog(OLogger.WARNING, warnStr);
            }
            if(missingPatchesXmlMap.containsKey("source"))
            {
                warnStr = "Patches " + missingPatchesXmlMap.get("source") + " from " + patchesXmlDirFilesLoc + " do not exist in " + backupPatchesXmlDirFilesLoc;
                OLogger.justlog(OLogger.WARNING, warnStr);
            }
            invPatchesXmlIntegrity = false;
        }
        return invPatchesXmlIntegrity;
    }


    /**
     * Returns true only when both registry XML files exist as regular files, both SHA-1 sums are
     * computed, and the two sums are equal. A missing file or a hashing IOException leaves that
     * hash as "", which makes the result false.
     */
    public boolean verifyInvRegistryXmlIntegrity(String oracleHomePath, String backupLoc)
    {
        boolean registryXmlIntegrity = false;

        String ohRegLoc = IPMUtil.getRegistryXMLLocation(oracleHomePath);
        String backupRegLoc = IPMUtil.getRegistryXMLLocation(backupLoc);

        File ohRegFile = new File(ohRegLoc);
        File backupRegFile = new File(backupRegLoc);

        String ohRegHash = "";
        String backupRegHash = "";

        if (ohRegFile.exists() && ohRegFile.isFile())
        {
            try
            {
                ohRegHash = Utility.getSha1sum(ohRegFile);
            }
            catch (IOException e)
            {
                OLogger.log(OLogger.FINE, "Can't get hash of file " + ohRegFile);
            }
        }
        else
        {
            OLogger.printlnOnLog(ohRegFile + " does not exist");
        }

        if (backupRegFile.exists() && backupRegFile.isFile())
        {
            try
            {
                backupRegHash = Utility.getSha1sum(backupRegFile);
            }
            catch (IOException e)
            {
                OLogger.log(OLogger.FINE, "Can't get hash of file " + backupRegFile);
            }
        }
        else
        {
            OLogger.printlnOnLog(backupRegFile + " does not exist");
        }
        // The non-empty tests keep two files that both failed to hash (both "") from counting as a
        // match.
        if (!(ohRegHash.equals("")) && !(backupRegHash.equals("")) && backupRegHash.equals(ohRegHash))
        {
            registryXmlIntegrity = true;
        }
        else
        {
            registryXmlIntegrity = false;
        }
        return registryXmlIntegrity;
    }
    /**
     * Builds the backup inventory path as psSessionBackupLoc followed by the separator and
     * "backup", and passes it with the home path to each check. If the wait is interrupted, it
     * ends early and the interruption is ignored.
     */
    public void verifyInventoryIntegrity(String oracleHomePath, String psSessionBackupLoc)
    {

        try
        {

            Thread.sleep(5000);

        }
        catch (InterruptedException e)
        {
            //ignore
        }

        boolean ohInvOneffsIntegrityCheck = false;
        boolean ohInvPatchesXmlIntegrityCheck = false;
        boolean ohInvRegistryXmlIntegrityCheck = false;

        OLogger.printlnOnLog("Oracle Home inventory integrity verfication module START ...");

        // Backup location OH inventory
        String invBackupLoc = psSessionBackupLoc + File.separator + "backup";

        OLogger.printlnOnLog("Verifying inventory/oneoffs integrity");
        // The oneoffs check runs for every session. The patches check runs only when OPatchEnv
        // reports NextGen.
        ohInvOneffsIntegrityCheck = verifyInvOneOffsIntegrity(oracleHomePath, invBackupLoc);
        if(OPatchEnv.isNextGen()) {
        	OLogger.printlnOnLog("Verifying inventory/patches integrity");
        	ohInvPatchesXmlIntegrityCheck = verifyInvPatchesXmlIntegrity(oracleHomePath, invBackupLoc);
        }

        boolean checkRegistry = false;
        String sessionName = OPatchEnv.getSessionName();
        // The registry check requires NextGen and a session named "apply" or "napply", matched
        // without regard to case.
        if (OPatchEnv.isNextGen() && ("apply".equalsIgnoreCase(sessionName) || "napply".equalsIgnoreCase(sessionName))) {
            checkRegistry = true;
            OLogger.printlnOnLog("Verifying inventory/registry.xml integrity");
            ohInvRegistryXmlIntegrityCheck = verifyInvRegistryXmlIntegrity(oracleHomePath, invBackupLoc);
        }

        OLogger.printlnOnLog("Oracle Home inventory integrity verfication module END ...");
        OLogger.printlnOnLog("---------------------------------------------");
        OLogger.printlnOnLog("Oracle Home inventory integrity verfication  SUMMARY ...");

        if (ohInvOneffsIntegrityCheck)
        {
            OLogger.printlnOnLog("- inventory/oneoffs integrity check PASSED");
        }
        else
        {
            OLogger.justlog(OLogger.WARNING, "- inventory/oneoffs integrity check FAILED");
        }

        if(ohInvPatchesXmlIntegrityCheck)
        {
            OLogger.printlnOnLog("- inventory/patches integrity check PASSED");
        }
        else
        {
            OLogger.justlog(OLogger.WARNING, "- inventory/patches integrity check FAILED");
        }


        // checkRegistry tells a check that never ran apart from one that ran and failed, because
        // the result flag is false in both cases.
        if (!checkRegistry)
        {
            OLogger.printlnOnLog("- inventory/registry.xml integrity check SKIPPED for ROLLBACK session");
        }
        else if (ohInvRegistryXmlIntegrityCheck)
        {
            OLogger.printlnOnLog("- inventory/registry.xml integrity check PASSED");
        }
        else
        {
            OLogger.justlog(OLogger.WARNING, "- inventory/registry.xml integrity check FAILED");
        }

        OLogger.printlnOnLog("---------------------------------------------");
    }

}
