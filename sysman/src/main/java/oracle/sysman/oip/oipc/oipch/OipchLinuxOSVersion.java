package oracle.sysman.oip.oipc.oipch;

/**
 * A Linux version, such as "SuSE-15", with its service pack.
 */
public class OipchLinuxOSVersion extends OipchVersion {
    private String m_sServicePack;

    public OipchLinuxOSVersion(String sVersion) {
        super(sVersion, sVersion);
    }

    public String getServicePack() {
        return m_sServicePack;
    }

    public void setServicePack(String sServicePack) {
        m_sServicePack = sServicePack;
    }
}
