package oracle.sysman.oip.oipc.oipch;

/**
 * A host as its system model describes it: its platform and its operating system.
 */
public class OipchSystem {
    private int m_iPlatformID;
    private OipchOS m_oOS;

    public OipchSystem(int iPlatformID) {
        m_iPlatformID = iPlatformID;
    }

    public int getPlatformID() {
        return m_iPlatformID;
    }

    public OipchOS getOS() {
        return m_oOS;
    }

    public void setOS(OipchOS oOS) {
        m_oOS = oOS;
    }
}
