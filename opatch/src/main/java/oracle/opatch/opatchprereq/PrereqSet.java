/*
 * Holds patches in a list without duplicates, where two patches count as the same when
 * OneOffEntry.equals says so. The constructor and add keep the first of any equal entries, so
 * insertion order holds until sort reorders this set in place. PrereqAPI builds the full list and
 * removes the conflicting and not-needed sets from it with delete.
 */
package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.opatch.OneOffEntry;

/**
 * A set of patches, told apart by their IDs (as OneOffEntry compares them). add and delete return
 * new sets.
 */
public class PrereqSet {

    /**
     * A plain list, so contains is linear and add, delete and isIntersect each cost this size
     * times the other set's size.
     */
    private final List<OneOffEntry> elements = new ArrayList<OneOffEntry>();

    public PrereqSet() {
    }

    public PrereqSet(OneOffEntry[] oneOffs) {
        for (OneOffEntry entry : oneOffs) {
            // Later equal entries are skipped: {A, B, A} gives [A, B].
            if (!elements.contains(entry)) {
                elements.add(entry);
            }
        }
    }

    /**
     * Orders the patches by ID.
     */
    public void sort() {
        Collections.sort(elements, new Comparator<OneOffEntry>() {
            public int compare(OneOffEntry a, OneOffEntry b) {
                // IDs compare as strings, so "10" sorts before "9".
                return a.getID().compareTo(b.getID());
            }
        });
    }

    public int size() {
        return elements.size();
    }

    public PrereqSet add(PrereqSet other) {
        // Starts from a copy of this set's elements, so this set is unchanged, then appends each
        // entry of other not already present.
        PrereqSet union = new PrereqSet(getAllElements());
        for (OneOffEntry entry : other.elements) {
            if (!union.elements.contains(entry)) {
                union.elements.add(entry);
            }
        }
        return union;
    }

    public PrereqSet delete(PrereqSet other) {
        // Keeps this set's order; deleting an empty set gives a copy.
        PrereqSet rest = new PrereqSet();
        for (OneOffEntry entry : elements) {
            if (!other.elements.contains(entry)) {
                rest.elements.add(entry);
            }
        }
        return rest;
    }

    public boolean isIntersect(PrereqSet other) {
        for (OneOffEntry entry : elements) {
            if (other.elements.contains(entry)) {
                return true;
            }
        }
        return false;
    }

    public OneOffEntry[] getAllElements() {
        return elements.toArray(new OneOffEntry[0]);
    }

    @Override
    public String toString() {
        List<String> ids = new ArrayList<String>();
        for (OneOffEntry entry : elements) {
            ids.add(entry.getID());
        }
        return Arrays.toString(ids.toArray());
    }
}
