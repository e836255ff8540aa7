package oracle.opatch;

/**
 * Types of OPatch's programming interface.
 */
public class OPatchSDK
{
    /**
     * A home registered in the central inventory.
     */
    public static class OracleHome
    {
        private final String name;
        private final String location;

        public OracleHome(String name, String location)
        {
            this.name = name;
            this.location = location;
        }

        public String getName()
        {
            return name;
        }

        public String getLocation()
        {
            return location;
        }
    }
}
