package oracle.opatch;

/**
 * Whether the home has a patch component, in the version the patch needs.
 */
public class PatchComponentCheckResult
{
    private final boolean installed;

    public PatchComponentCheckResult(boolean installed)
    {
        this.installed = installed;
    }

    public boolean isInstalled()
    {
        return installed;
    }
}
