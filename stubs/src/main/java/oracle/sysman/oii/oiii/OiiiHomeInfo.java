// Stand-in for the installer's HOME entry of the central inventory.
package oracle.sysman.oii.oiii;

import java.util.Vector;

public class OiiiHomeInfo {
    private final String name;
    private final String location;
    private final boolean crs;
    private final Vector<String> nodes;

    OiiiHomeInfo(String name, String location, boolean crs, Vector<String> nodes) {
        this.name = name;
        this.location = location;
        this.crs = crs;
        this.nodes = nodes;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public boolean isCRS() {
        return crs;
    }

    public Vector<String> getNodes() {
        return nodes;
    }
}
