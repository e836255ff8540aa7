package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.OneOffEntry;

/**
 * Prerequisite checks between patches.
 */
public class PrereqAPI {

    /**
     * Compares each pair of patches by the bugs they fix and the files they touch. Row i column j
     * tells what patch i is to patch j: identical (same bugs), bug superset or subset, bug conflict
     * (some shared bugs, listed) or generic conflict (no shared bug but shared files, listed).
     * Patches in a conflict must be merged; a subset, or the later of two identical patches, is not
     * needed; the rest can go.
     */
    public static ConflictMatrixOutput checkConflictAmongPatchesWithDetail(String oracleHome, OneOffEntry[] patches) {
        int n = patches.length;
        ConflictMatrixOutput output = new ConflictMatrixOutput(n, n);
        List<OneOffEntry> conflicting = new ArrayList<OneOffEntry>();
        List<OneOffEntry> notNeeded = new ArrayList<OneOffEntry>();
        for (int i = 0; i < n; i++) {
            Set<String> rowBugs = new HashSet<String>(Arrays.asList(patches[i].getBugs()));
            for (int j = 0; j < n; j++) {
                output.setRowPatchID(i, j, patches[i].getID());
                output.setColumnPatchID(i, j, patches[j].getID());
                if (i == j) {
                    continue;
                }
                Set<String> colBugs = new HashSet<String>(Arrays.asList(patches[j].getBugs()));
                Set<String> shared = new HashSet<String>(rowBugs);
                shared.retainAll(colBugs);
                Set<String> sharedFiles = new HashSet<String>(patches[i].getFiles());
                sharedFiles.retainAll(patches[j].getFiles());
                if (rowBugs.equals(colBugs)) {
                    output.add(i, j, sorted(shared), ConflictMatrixOutput.ConflictType.IDENTICAL_PATCH);
                    if (i > j) {
                        notNeeded.add(patches[i]);
                    }
                } else if (rowBugs.containsAll(colBugs)) {
                    output.add(i, j, sorted(colBugs), ConflictMatrixOutput.ConflictType.BUG_SUPERSET);
                } else if (colBugs.containsAll(rowBugs)) {
                    output.add(i, j, sorted(rowBugs), ConflictMatrixOutput.ConflictType.BUG_SUBSET);
                    notNeeded.add(patches[i]);
                } else if (!shared.isEmpty()) {
                    output.add(i, j, sorted(shared), ConflictMatrixOutput.ConflictType.BUG_CONFLICT);
                    conflicting.add(patches[i]);
                } else if (!sharedFiles.isEmpty()) {
                    output.add(i, j, sorted(sharedFiles), ConflictMatrixOutput.ConflictType.GENERIC_CONFLICT);
                    conflicting.add(patches[i]);
                }
            }
        }
        PrereqSet having = new PrereqSet(conflicting.toArray(new OneOffEntry[0]));
        PrereqSet notNeededSet = new PrereqSet(notNeeded.toArray(new OneOffEntry[0]));
        PrereqSet toGo = new PrereqSet(patches).delete(having).delete(notNeededSet);
        output.update(toGo, having, notNeededSet);
        return output;
    }

    private static String[] sorted(Set<String> values) {
        String[] array = values.toArray(new String[0]);
        Arrays.sort(array);
        return array;
    }
}
