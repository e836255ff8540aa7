/*
 * Holds one home on one node with its patch entries and installed components. set replaces all
 * four together and stores the arrays it is given as they are. Until set is called, home and node
 * are null and both arrays are empty.
 */
package oracle.opatch;

import oracle.opatch.ipm.InstalledComponent;

/**
 * What a home on a node holds: its patches and its components.
 */
public class PatchInventory
{
    private String home;
    private String node;
    private OneOffEntry[] patches = new OneOffEntry[0];
    private InstalledComponent[] components = new InstalledComponent[0];

    public void set(String home, String node, OneOffEntry[] patches, InstalledComponent[] components)
    {
        this.home = home;
        this.node = node;
        this.patches = patches;
        this.components = components;
    }

    public String getHome()
    {
        return home;
    }

    public String getNode()
    {
        return node;
    }

    public OneOffEntry[] getPatches()
    {
        return patches;
    }

    public InstalledComponent[] getComponents()
    {
        return components;
    }
}
