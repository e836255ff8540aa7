package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oii.oiix.OiixPlatform;

/**
 * Gathers the operating system information of the current host. Each platform has its own
 * creator; createCurrentOS picks it.
 */
public abstract class OipchOSCreator {
    /**
     * Platform ID
     */
    protected int m_iPlatID;

    /**
     * Constructor
     * @param iPlatID
     */
    protected OipchOSCreator(int iPlatID) {
        m_iPlatID = iPlatID;
    }

    /**
     * Returns the operating system of the current host, gathered by the creator of its platform.
     * @throws IllegalStateException when the platform has no creator
     */
    public static OipchOS createCurrentOS() {
        int iPlatID = OiixPlatform.getCurrentPlatform();
        if (iPlatID == OiixPlatform.LINUX)
            return new OipchLinuxOSCreator(iPlatID).createOS();
        if (iPlatID == OiixPlatform.MACOS)
            return new OipchMacOSCreator(iPlatID).createOS();
        throw new IllegalStateException("No operating system creator for " + OiixPlatform.getCurrentPlatformOSName());
    }

    /**
     * Creates the <code>OipchOS</code> instance of the platform
     */
    protected abstract OipchOS createOS();

    /**
     * Sets what every platform knows of itself: platform, name, architecture and the version the
     * JVM reports.
     */
    protected void updateOSInfo(OipchOS oOS) {
        oOS.setPlatformID(m_iPlatID);
        oOS.setOSName(OiixPlatform.getCurrentPlatformOSName());
        oOS.setOSArch(OiixPlatform.getCurrentPlatformArch());
        String sVersion = System.getProperty("os.version");
        oOS.setOSVersion(new OipchVersion(sVersion, sVersion));
    }
}
