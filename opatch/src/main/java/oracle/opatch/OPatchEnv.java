package oracle.opatch;

import java.io.File;

import oracle.opatch.ipm.IPMUtil;

/**
 * Settings of an OPatch run. Each is read from the system property "OPatch.<NAME>"; the Oracle
 * home also from the ORACLE_HOME environment variable. Locations not set are derived from the home.
 */
public class OPatchEnv
{
    private static boolean notCustomOOPFlowForNG = false;

    private static String get(String name)
    {
        String value = System.getProperty("OPatch." + name);
        return (value == null || value.isEmpty()) ? null : value;
    }

    private static int getInt(String name, int defaultValue)
    {
        String value = get(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    private static String underHome(String name, String relativePath)
    {
        String value = get(name);
        if (value != null || getOracleHome() == null)
            return value;
        return getOracleHome() + File.separator + relativePath;
    }

    public static String getOracleHome()
    {
        String home = get("ORACLE_HOME");
        return home != null ? home : System.getenv("ORACLE_HOME");
    }

    public static String getOPatchHome()
    {
        return underHome("OPATCH_HOME", "OPatch");
    }

    public static String getOUILocation()
    {
        return underHome("OUI_LOCATION", "oui");
    }

    public static String getJdkLoc()
    {
        return underHome("JDK", "jdk");
    }

    public static String getJreLoc()
    {
        return get("JRE");
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Set by OPatch.NEXTGEN; without it, a run is NextGen when its home is.
     */
    public static boolean isNextGen()
    {
        String value = get("NEXTGEN");
        return value != null ? Boolean.parseBoolean(value) : isNextGenHome();
    }

    /**
     * A NextGen home records its components in inventory/registry.xml.
     */
    public static boolean isNextGenHome()
    {
        return getOracleHome() != null && new File(IPMUtil.getRegistryXMLLocation(getOracleHome())).isFile();
    }

    public static void setNotCustomOOPFlowForNG(boolean value)
    {
        notCustomOOPFlowForNG = value;
    }

    public static boolean getNotCustomOOPFlowForNG()
    {
        return notCustomOOPFlowForNG;
    }

    /** Seconds between two tries of an installer command. */
    public static int getDelay()
    {
        return getInt("DELAY", 30);
    }

    public static boolean isRetry()
    {
        return getRetry() > 0;
    }

    /** Tries after the first one. */
    public static int getRetry()
    {
        return getInt("RETRY", 0);
    }

    /** Seconds all the tries together may take. */
    public static int getMaxLockingWait()
    {
        return getInt("MAX_LOCKING_WAIT", 600);
    }

    /**
     * The command of the run: OPatch.SESSION_NAME, else the first argument given to the entry point.
     */
    public static String getSessionName()
    {
        String name = get("SESSION_NAME");
        String[] args = OPatchOOPHelper.getArgs();
        if (name == null && args != null && args.length > 0)
            name = args[0];
        return name;
    }

    /**
     * OPatch.SESSION_TYPE, else the session name with the n of napply and nrollback dropped; never
     * null.
     */
    public static String getSessionType()
    {
        String type = get("SESSION_TYPE");
        if (type != null)
            return type;
        String name = getSessionName();
        if (name == null)
            return "";
        return name.equals("napply") || name.equals("nrollback") ? name.substring(1) : name;
    }

    public static boolean isIgnoreConflict()
    {
        return Boolean.getBoolean("OPatch.IGNORE_CONFLICT");
    }

    public static boolean isForceConflict()
    {
        return Boolean.getBoolean("OPatch.FORCE_CONFLICT");
    }

    public static boolean isSkipSubset()
    {
        return Boolean.getBoolean("OPatch.SKIP_SUBSET");
    }

    public static boolean isSkipDuplicate()
    {
        return Boolean.getBoolean("OPatch.SKIP_DUPLICATE");
    }

    public static boolean needSearchTripletID()
    {
        return Boolean.getBoolean("OPatch.SEARCH_TRIPLET_ID");
    }

    public static String getPatchUnzipLocation()
    {
        String loc = underHome("PATCH_UNZIP_LOCATION", ".patch_storage" + File.separator + "patch_unzip");
        return loc != null ? loc : System.getProperty("java.io.tmpdir");
    }

    public static String getLogFileLocation(String oracleHome)
    {
        String loc = get("LOG_LOCATION");
        return loc != null ? loc : oracleHome + File.separator + "cfgtoollogs" + File.separator + "opatch";
    }

    /**
     * Where a patch's metadata is saved in a home: inventory/oneoffs/<triplet patch id>.
     */
    public static String getPatchFilemapInfoLoc(String oracleHome, String tripletPatchID)
    {
        return IPMUtil.getOneoffsLocation(oracleHome, tripletPatchID);
    }
}
