package oracle.sysman.oip.oipc.oipch;

/**
 * A kernel parameter and its value, e.g. kernel.shmmax.
 */
public class OipchKernelProperty {
    private String m_sName;
    private String m_sValue;

    public OipchKernelProperty(String sName, String sValue) {
        m_sName = sName;
        m_sValue = sValue;
    }

    public String getName() {
        return m_sName;
    }

    public String getValue() {
        return m_sValue;
    }
}
