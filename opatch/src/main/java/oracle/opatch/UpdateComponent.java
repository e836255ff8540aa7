package oracle.opatch;

/**
 * A component an update needs; the inventory marks whether the home has it.
 */
public class UpdateComponent
{
    private final String name;
    private boolean installed;

    public UpdateComponent(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isInstalled()
    {
        return installed;
    }

    public void setInstalled(boolean installed)
    {
        this.installed = installed;
    }
}
