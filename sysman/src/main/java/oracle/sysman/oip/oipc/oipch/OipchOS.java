/*
 * Plain holder for the operating-system facts shared by all platforms; subclasses add
 * platform-specific lists. Each field stays 0 or null until its setter is called.
 */
package oracle.sysman.oip.oipc.oipch;

/**
 * Operating system information: platform, name, architecture and version.
 */
public class OipchOS {
    /**
     * OipchOSCreator sets it from OiixPlatform.getCurrentPlatform, for example OiixPlatform.LINUX.
     */
    private int m_iPlatformID;
    private String m_sOSName;
    private String m_sOSArch;
    private OipchVersion m_oOSVersion;

    public int getPlatformID() {
        return m_iPlatformID;
    }

    public void setPlatformID(int iPlatformID) {
        m_iPlatformID = iPlatformID;
    }

    public String getOSName() {
        return m_sOSName;
    }

    public void setOSName(String sOSName) {
        m_sOSName = sOSName;
    }

    public String getOSArch() {
        return m_sOSArch;
    }

    public void setOSArch(String sOSArch) {
        m_sOSArch = sOSArch;
    }

    public OipchVersion getOSVersion() {
        return m_oOSVersion;
    }

    public void setOSVersion(OipchVersion oOSVersion) {
        m_oOSVersion = oOSVersion;
    }
}
