package oracle.opatch;

/**
 * Phases of an OPatch run. Order 0 is the phase before any patching work, in which an error has no
 * phase to be reported in.
 */
public enum OPatchState
{
    INITIALIZATION("Initialization", 0),
    PREREQUISITE("Prerequisite", 1),
    PATCHING("Patching", 2),
    INVENTORY_UPDATE("Inventory Update", 3);

    private final String stateName;
    private final int order;

    OPatchState(String stateName, int order)
    {
        this.stateName = stateName;
        this.order = order;
    }

    String getStateName()
    {
        return stateName;
    }

    int getOrder()
    {
        return order;
    }
}
