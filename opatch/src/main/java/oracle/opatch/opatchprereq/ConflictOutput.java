/*
 * Holds the four patch sets produced by conflict analysis (patches that can go in, conflicting
 * patches, patches not needed, patches to roll back) and derives a PASSED or FAILED status from
 * them. The set-taking update overloads fill the sets and set the status. The flag-taking update
 * can then re-evaluate that status from the stored sets and the current result, but only when the
 * system property oracle.opatch.opatchprereq.calledFromOUI is true. toString renders the summary
 * and, under that property with OPatchEnv options set, reassigns patchesToGoIn and
 * patchesToRollback and may call PrereqAPI.
 */
package oracle.opatch.opatchprereq;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;

/**
 * Class that represents the output of a conflict analysis.
 */
public class ConflictOutput extends PrereqResult {

    /**
     * Set to true by the four-set update and to false by the three-set update; no other shown code
     * changes it.
     */
    private boolean interConflict = false;

    /**
     * Created in the constructor rather than inline, unlike the other sets, so no set is null
     * before an update runs.
     */
    private PrereqSet patchesToGoIn;

    private PrereqSet patchesHavingConflicts = new PrereqSet();

    private PrereqSet patchesNotNeeded = new PrereqSet();

    private PrereqSet patchesToRollback = new PrereqSet();

    /** Subpatch conflict detail info */
    private String subPatchConflictDetail;

    /**
     * Stored text is appended by toString only when the conflicting patches are displayed.
     */
    protected void setSubPatchConflictDetail(String detailInfo) {
        this.subPatchConflictDetail = detailInfo;
    }

    /*
    * Constructor with default scope
    */
    ConflictOutput() {
        patchesToGoIn = new PrereqSet();
    }

    /**
     * Sorts the conflict and not-needed sets but not the rollback set. The status is PASSED only
     * when all three problem sets are empty, and the to-go set never affects it; for example, a
     * single not-needed patch gives FAILED.
     */
    protected void update(PrereqSet pToGo,
                          PrereqSet pHavingConflict,
                          PrereqSet pNotNeeded,
                          PrereqSet pRollback) {
        interConflict     = true;
        patchesToGoIn     = pToGo;
        patchesHavingConflicts = pHavingConflict;
        patchesHavingConflicts.sort();

        patchesNotNeeded = pNotNeeded;
        patchesNotNeeded.sort();

        patchesToRollback = pRollback;

        if(patchesHavingConflicts.size() == 0
           && patchesNotNeeded.size() == 0
           && patchesToRollback.size() == 0) {

           setResult(ExecuteStatus.PASSED);
        } else {
           setResult(ExecuteStatus.FAILED);
        }
    }

    /**
     * Relaxes the stored status according to the ignore flags, using a scratch ConflictOutput only
     * to hold the evolving status, which starts from the current result. Each later check may
     * override an earlier one, and once a category is not ignored, isModifiedToFail stops later
     * checks from setting PASSED. Only the status is copied back; the stored sets are not
     * reassigned here.
     */
    protected void update(boolean isIgnoreConflict, boolean isIgnoreDuplicate, boolean isIgnoreSubset) {

        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; outside that case the status from the set-taking update stands.
        boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");

        OLogger.printlnOnLog(OLogger.INFO,
                "Called from oracle.opatch.opatchprereq.ConflictOUtput::update()");

        OLogger.printlnOnLog(OLogger.INFO,
                "Is it called from OUI? : " + calledFromOUI);

        if (!calledFromOUI) {
            return;
        }

        // Starts as the same reference as patchesToGoIn and is reassigned to the results of add
        // and delete; its final size decides the forced failure below.
        PrereqSet finalPatchList = patchesToGoIn;

        OLogger.printlnOnLog(OLogger.INFO,
                "ConflictOutput::Update() has "+
                "'ignoreConflict'->" + isIgnoreConflict + ", "+
                "'ignoreDuplicate'->" + isIgnoreDuplicate + ", " +
                "'ignoreSubset'->" + isIgnoreSubset + "");

        ExecuteStatus oldRes = getResult();

        boolean isModifiedToFail = false;
        ConflictOutput newResultObj = new ConflictOutput();
        newResultObj.setResult(oldRes);
        if (patchesHavingConflicts.size() != 0) {
            OLogger.printlnOnLog(OLogger.INFO,
                    "There are conflicting patches.");

            if (isIgnoreConflict) {
                // Handle and add conflict patches
                if (OPatchEnv.isForceConflict()) {
                    // With force conflict, the conflicting patches count toward the final list,
                    // but patches due for rollback are taken out first.
                    finalPatchList = finalPatchList.delete(patchesToRollback);
                    finalPatchList = finalPatchList.add(patchesHavingConflicts);
                }
                OLogger.printlnOnLog(OLogger.INFO,
                        "Conflict between patches needs to be ignored.");
                newResultObj.setResult(ExecuteStatus.PASSED);
            } else {
                // Keeps the prior result and blocks the subset, duplicate and superset checks
                // below from turning it into PASSED.
                isModifiedToFail = true;
            }
        }

        // Not-needed patches that are also due for rollback are left out here; they are handled by
        // the superset check instead.
        PrereqSet properSubsetHandList = patchesNotNeeded.delete(patchesToRollback);
        if (properSubsetHandList.size() != 0) {
            OLogger.printlnOnLog(OLogger.INFO,
                    "There are subset patches.");
            if (isIgnoreSubset && !isModifiedToFail) {
                OLogger.printlnOnLog(OLogger.INFO,
                        "Subset patches needs to be ignored.");
                newResultObj.setResult(ExecuteStatus.PASSED);
            } else {
                newResultObj.setResult(oldRes);
                isModifiedToFail = true;
            }
        }

        // A duplicate is a patch present in both the to-go and rollback sets. When duplicates are
        // not ignored, this block changes neither the status nor isModifiedToFail.
        if (patchesToGoIn.isIntersect(patchesToRollback)) {
            OLogger.printlnOnLog(OLogger.INFO,
                    "There are duplicate patches.");
            if (isIgnoreDuplicate && !isModifiedToFail) {
                // Handle and add duplicate patches as well
                finalPatchList = finalPatchList.delete(patchesToRollback);
                OLogger.printlnOnLog(OLogger.INFO,
                        "Duplicate Patches needs to be ignored");
                newResultObj.setResult(ExecuteStatus.PASSED);
            }

        }

        // This condition also covers the duplicate case above. So with no earlier failure it sets
        // PASSED even when isIgnoreDuplicate is false. For example, one duplicate with no
        // conflicts and no subsets gives PASSED.
        if (patchesToRollback.isIntersect(patchesNotNeeded) ||
                patchesToGoIn.isIntersect(patchesToRollback)) {

            OLogger.printlnOnLog (OLogger.INFO,
                    "There are superset patches");
            if(!isModifiedToFail) {
                OLogger.printlnOnLog(OLogger.INFO,
                        "Superset patches needs to be ignored");
                newResultObj.setResult(ExecuteStatus.PASSED);
            } else {
                newResultObj.setResult(oldRes);
            }
        }

        // Overrides every step above. For example, if the to-go set equals the rollback set and
        // duplicates are ignored, the final list is empty and the result is FAILED.
        if (finalPatchList.size() == 0) {
            newResultObj.setResult(ExecuteStatus.FAILED);
        }

        setResult(newResultObj.getResult());
    }

    /**
     * Variant with no rollback information: the rollback set is reset to empty, so the status
     * depends only on conflicts and not-needed patches.
     */
    protected void update(PrereqSet pToGo,
                          PrereqSet pHavingConflict,
                          PrereqSet pNotNeeded) {
        interConflict     = false;
        patchesToGoIn     = pToGo;
        patchesHavingConflicts = pHavingConflict;
        patchesHavingConflicts.sort();

        patchesNotNeeded = pNotNeeded;
        patchesNotNeeded.sort();

        patchesToRollback = new PrereqSet();

        if(patchesHavingConflicts.size() == 0
                && patchesNotNeeded.size() == 0) {

            setResult(ExecuteStatus.PASSED);
        } else {
            setResult(ExecuteStatus.FAILED);
        }
    }

    /**
     *  Get patches to be merged, i.e. the patches causing a conflict.
     *
     * @return the array of patches causing conflict
     */
    public OneOffEntry[] getListOfPatchesToBeMerged() {
        // Returns the conflict set, which is kept sorted when assigned through update or
        // setListOfPatchesToBeMerged.
        return patchesHavingConflicts.getAllElements();
    }

    /**
     * Get patches that can go now.
     *
     * @return the patch that can go now.
     */
    public OneOffEntry[] getListOfPatchesThatCanGoNow() {
        return patchesToGoIn.getAllElements();
    }

    public OneOffEntry[] getListOfPatchesNotNeeded() {
        return patchesNotNeeded.getAllElements();
    }

    /* Patches that need to be rolled back from Oracle Home */
    public OneOffEntry[] getListOfPatchesThatNeedToBeRollback() {
        return patchesToRollback.getAllElements();
    }

    /**
     * Only this setter and setListOfPatchesNotNeeded sort their sets, matching the two sets that
     * update sorts.
     */
    protected void setListOfPatchesToBeMerged(OneOffEntry[] oneOffs) {
        patchesHavingConflicts = new PrereqSet(oneOffs);
        patchesHavingConflicts.sort();
    }

    protected void setListOfPatchesThatCanGoNow(OneOffEntry[] oneOffs) {
        patchesToGoIn = new PrereqSet(oneOffs);
    }

    protected void setListOfPatchesNotNeeded(OneOffEntry[] oneOffs) {
        patchesNotNeeded = new PrereqSet(oneOffs);
        patchesNotNeeded.sort();
    }

    protected void setListOfPatchesThatNeedToBeRollback(OneOffEntry[] oneOffs) {
        patchesToRollback = new PrereqSet(oneOffs);
    }

    /**
     * Return string representation of the conflict ouput.
     * This has information about patches that can be applied now,
     * patches that can be applied after rollback of already applied
     * patches and patches that cannot be applied and can be merged into
     * one patch and applied.
     */
    @Override
    public String toString() {
        // Begins with the base class text, then appends one section per non-empty list.
        StringBuffer buff = new StringBuffer(super.toString());

        buff.append("\nSummary of Conflict Analysis:\n");

        // These arrays are snapshots taken before any adjustment below. The conflict and
        // not-needed sections print these snapshots, while the to-go and rollback arrays may be
        // replaced by adjusted lists.
        OneOffEntry[] patchesToBeMerged = getListOfPatchesToBeMerged();
        OneOffEntry[] patchesNotNeeded = getListOfPatchesNotNeeded();
        OneOffEntry[] patchesThatCanGoNow   = getListOfPatchesThatCanGoNow();
        OneOffEntry[] patchesToBeRollbacked = getListOfPatchesThatNeedToBeRollback();

         /*
        * When invoked by OUI, the system property
        * oracle.opatch.opatchprereq.calledFromOUI=true
        * is set, and the SkipConflict, SkipSubset, SkipDuplicate and
        * ForceConflict options then change the output.
        */

        boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");

        // Outside OUI every section is shown. For example, ignoreConflict set without the property
        // still shows conflicts, because the second line ORs in !calledFromOUI.
        boolean shouldDisplayConflict = !(OPatchEnv.isIgnoreConflict() || OPatchEnv.isForceConflict());
        shouldDisplayConflict = shouldDisplayConflict || !(calledFromOUI);
        OLogger.debug("Should display conflict? " +shouldDisplayConflict);

        boolean shouldDisplaySubset = !OPatchEnv.isSkipSubset();
        shouldDisplaySubset = shouldDisplaySubset || ! (calledFromOUI);
        OLogger.debug("Should display subset? " + shouldDisplaySubset);

        // Duplicates are removed only when both skip-duplicate and the OUI property are set.
        boolean shouldRemoveDuplicates = OPatchEnv.isSkipDuplicate();
        shouldRemoveDuplicates = shouldRemoveDuplicates && (calledFromOUI);
        OLogger.debug("Should remove duplicates? " + shouldRemoveDuplicates);

        PrereqSet goIn = null;
        PrereqSet getOut = null;

        OLogger.debug("Initial 'to Go' Patches -> " + patchesToGoIn.toString());
        OLogger.debug("Initial 'to Rollback' patches -> " + patchesToRollback.toString());
        OLogger.debug("Initial 'conflict' patches -> " + patchesHavingConflicts.toString());

        // The first branch adjusts a non-empty to-go list. In the else branch, only force conflict
        // can add patches, taken from the conflict set.
        if (patchesThatCanGoNow.length != 0) {

            // The reduced set is only printed. patchesToGoIn is not reassigned here, so the
            // force-conflict and duplicate steps below start from the unreduced set.
            if(OPatchEnv.isIgnoreConflict() && calledFromOUI){
                goIn = patchesToGoIn.delete(patchesHavingConflicts);
                patchesThatCanGoNow = goIn.getAllElements();
                OLogger.debug("Modified 'to Go' list after Skip Conflict -> " + goIn.toString());
            }

            if(OPatchEnv.isForceConflict() && calledFromOUI) {
                // When conflicting patches overlap the rollback set, conflicting patches not being
                // rolled back join the to-go set. PrereqAPI then checks them against each other,
                // and any patch it reports as needing a merge is removed. Otherwise every
                // conflicting patch is removed from the to-go set.
                if (patchesHavingConflicts.isIntersect(patchesToRollback)) {
                    PrereqSet conflictHandPatches = patchesHavingConflicts.delete(patchesToRollback);
                    patchesToGoIn = patchesToGoIn.add(conflictHandPatches);

                    // In case Conflict among patches in Conflict Set, we delete them
                    ConflictMatrixOutput intraOutput = PrereqAPI.checkConflictAmongPatchesWithDetail(
                            OPatchEnv.getOracleHome(),
                            conflictHandPatches.getAllElements()
                    );
                    PrereqSet intraConflictPatches = new PrereqSet(intraOutput.getListOfPatchesToBeMerged());
                    patchesToGoIn = patchesToGoIn.delete(intraConflictPatches);

                } else {
                    patchesToGoIn = patchesToGoIn.delete(patchesHavingConflicts);
                }
                OLogger.debug("Modified 'to Go' list after Force Conflict -> " + patchesToGoIn.toString());
                patchesThatCanGoNow = patchesToGoIn.getAllElements();
            }

            // Removes patches found in both sets from both sets. For example, to-go {A,B} and
            // rollback {B,C} become to-go {A} and rollback {C}. Both results are computed before
            // either field is reassigned.
            if (shouldRemoveDuplicates && calledFromOUI) {
                getOut = patchesToRollback.delete(patchesToGoIn);
                goIn = null;
                goIn = patchesToGoIn.delete(patchesToRollback);
                patchesToGoIn = goIn;
                patchesToRollback = getOut;
                OLogger.debug("Modified 'to Go' list after Remove Duplicates -> " + patchesToGoIn.toString());
                OLogger.debug("Modified 'to rollback' list after Remove Duplicates -> " + patchesToRollback.toString());
                patchesToBeRollbacked = getOut.getAllElements();
                patchesThatCanGoNow = goIn.getAllElements();
            }

            if (patchesThatCanGoNow.length != 0) {
                buff.append(
                        "\nPatches that can be applied now without any conflicts are : \n");
            }

            // Joins the IDs with ", " and ends with a newline after the last ID; the same pattern
            // is used for every section.
            for (int i = 0; i < patchesThatCanGoNow.length; i++) {
                buff.append(patchesThatCanGoNow[i].getID());
                if (i + 1 == patchesThatCanGoNow.length) {
                    buff.append("\n");
                } else {
                    buff.append(", ");
                }
            }
            // In this branch the empty-list message appears only under OUI, since the list can
            // only become empty through the OUI adjustments.
            if ((patchesThatCanGoNow.length == 0) && calledFromOUI) {
                buff.append(
                        "\nThere are no patches that can be applied now.\n");
            }
        } else {
            // here conflict chek of patchesToGoIn itself required with force conflict.
            if (OPatchEnv.isForceConflict()&& calledFromOUI) {
                // check conflict between conflict set and rollback;
                // those included in both set should be removed
                if (patchesHavingConflicts.isIntersect(patchesToRollback)){
                    patchesToGoIn = patchesToGoIn.add(patchesHavingConflicts);
                    patchesToGoIn = patchesToGoIn.delete(patchesToRollback);

                    ConflictMatrixOutput intraOutput = PrereqAPI.checkConflictAmongPatchesWithDetail(
                            OPatchEnv.getOracleHome(),
                            patchesHavingConflicts.delete(patchesToRollback).getAllElements()
                    );
                    PrereqSet intraConflictPatches = new PrereqSet(intraOutput.getListOfPatchesToBeMerged());
                    patchesToGoIn = patchesToGoIn.delete(intraConflictPatches);

                } else {
                    patchesToGoIn = patchesToGoIn.delete(patchesHavingConflicts);
                }
                OLogger.debug("Modified 'to Go' list after Force Conflict -> " + patchesToGoIn.toString());
                patchesThatCanGoNow = patchesToGoIn.getAllElements();
            }

            if (patchesThatCanGoNow.length != 0) {
                buff.append(
                        "\nPatches that can be applied now without any conflicts are : \n");
            }

            for (int i = 0; i < patchesThatCanGoNow.length; i++) {
                buff.append(patchesThatCanGoNow[i].getID());
                if (i + 1 == patchesThatCanGoNow.length) {
                    buff.append("\n");
                } else {
                    buff.append(", ");
                }
            }
            // Tested on the set rather than the array, so the message is printed whether or not
            // the property is set.
            if (patchesToGoIn.size() == 0) {
                buff.append(
                        "\nThere are no patches that can be applied now.\n");
            }
        }

        // Prints the snapshot, so under OUI patches dropped from the to-go list by skip conflict
        // still appear here unless display is suppressed.
        if (patchesToBeMerged.length != 0 && shouldDisplayConflict)  {
            buff.append("\nFollowing patches have conflicts. Please contact Oracle Support and get the merged patch of the patches : \n");
            for (int i = 0; i < patchesToBeMerged.length; i++) {
                buff.append(patchesToBeMerged[i].getID());
                if (i + 1 == patchesToBeMerged.length) {
                    buff.append("\n");
                } else {
                    buff.append(", ");
                }
            }
            // append the sub-patch conflict detail
            if (subPatchConflictDetail != null) {
                buff.append(subPatchConflictDetail);
            }
        }
        if (patchesNotNeeded.length != 0 && shouldDisplaySubset) {
            buff.append("\nFollowing patches are not required, ");
            buff.append("as they are subset of the patches in Oracle Home or subset of the patches in the given list : \n");
            for (int i = 0; i < patchesNotNeeded.length; i++) {
                buff.append(patchesNotNeeded[i].getID());
                if (i + 1 == patchesNotNeeded.length) {
                    buff.append("\n");
                } else {
                    buff.append(", ");
                }
            }
        }

        // Without force conflict under OUI, conflicting patches are dropped from the rollback
        // list, because they will not be rolled back.
        if (patchesToBeRollbacked.length != 0) {
            // Without force conflict, conflicting patches are not rolled back when called from OUI
            if(!OPatchEnv.isForceConflict() && calledFromOUI)  {
                getOut = patchesToRollback.delete(patchesHavingConflicts);
                OLogger.debug("Modified 'to rollback' list if there is no force conflict -> " + getOut.toString());
                patchesToBeRollbacked = getOut.getAllElements();
            }
            // Rechecked because the deletion above can empty the list.
            if (patchesToBeRollbacked.length != 0) {
                buff.append("\nFollowing patches will be rolled back from Oracle Home on application of the patches in the given list : \n");

                for (int i = 0; i < patchesToBeRollbacked.length; i++) {
                    buff.append(patchesToBeRollbacked[i].getID());

                    if (i + 1 == patchesToBeRollbacked.length) {
                        buff.append("\n");
                    } else {
                        buff.append(", ");
                    }
                }
            }
        }

        return buff.toString();
    }
}
