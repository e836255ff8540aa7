// Stand-in for the NextGen inventory's helpers: the product directories of a home are the dirs of
// the components in its inventory/registry.xml (see OracleHomeInventory).
package com.oracle.cie.gdr.external;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class InventoryUtil {
    private final File oracleHome;

    public InventoryUtil(File oracleHome) {
        this.oracleHome = oracleHome;
    }

    /**
     * @param topLevel true gives only the first folder of each directory, e.g. oracle_common for
     *            oracle_common/modules
     */
    public Set<String> getProductDirectories(boolean topLevel) throws InventoryException {
        Set<String> dirs = new TreeSet<String>();
        for (String dir : OracleHomeInventory.load(oracleHome.getPath()).getDirectories()) {
            dirs.add(topLevel ? dir.split("[/\\\\]")[0] : dir);
        }
        return dirs;
    }
}
