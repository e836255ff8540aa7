package oracle.opatch;

/**
 * A component a patch applies to, with the version it needs (empty for any) and whether the patch
 * can do without it.
 */
public class PatchComponent
{
    private final String name;
    private final String version;
    private final boolean optional;

    public PatchComponent(String name, String version, boolean optional)
    {
        this.name = name;
        this.version = version;
        this.optional = optional;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isOptional()
    {
        return optional;
    }
}
