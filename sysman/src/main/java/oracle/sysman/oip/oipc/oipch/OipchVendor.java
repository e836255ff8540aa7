package oracle.sysman.oip.oipc.oipch;

/**
 * An operating system vendor, as named in LinuxVendors.xml.
 */
public class OipchVendor {
    private String m_sName;

    public OipchVendor(String sName) {
        m_sName = sName;
    }

    public String getName() {
        return m_sName;
    }
}
