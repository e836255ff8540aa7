package oracle.opatch;

/**
 * Hands out the one state manager of the run.
 */
public class OPatchStateManagerFactory
{
    private static final OPatchStateManager instance = new OPatchStateManager();

    public static OPatchStateManager getInstance()
    {
        return instance;
    }
}
