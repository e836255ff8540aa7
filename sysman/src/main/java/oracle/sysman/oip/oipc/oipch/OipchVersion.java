package oracle.sysman.oip.oipc.oipch;

/**
 * A version: the text shown for it and the bare version.
 */
public class OipchVersion {
    private String m_sDisplayVersion;
    private String m_sVersion;

    public OipchVersion(String sDisplayVersion, String sVersion) {
        m_sDisplayVersion = sDisplayVersion;
        m_sVersion = sVersion;
    }

    public String getDisplayVersion() {
        return m_sDisplayVersion;
    }

    public String getVersion() {
        return m_sVersion;
    }

    public String toString() {
        return m_sDisplayVersion;
    }
}
