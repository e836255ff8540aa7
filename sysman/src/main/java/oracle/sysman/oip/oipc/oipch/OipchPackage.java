/*
 * Holds one package's name, version and architecture. The version has only a protected setter, so
 * a subclass such as OipchLinuxPackage can check the text before storing it.
 */
package oracle.sysman.oip.oipc.oipch;

/**
 * An installed operating system package: name, version and architecture.
 */
public class OipchPackage {
    private String m_sName;
    private String m_sVersion;
    private String m_sArch;

    public String getName() {
        return m_sName;
    }

    public void setName(String sName) {
        m_sName = sName;
    }

    public String getVersion() {
        return m_sVersion;
    }

    protected void setVersionText(String sVersion) {
        m_sVersion = sVersion;
    }

    public String getArch() {
        return m_sArch;
    }

    public void setArch(String sArch) {
        m_sArch = sArch;
    }
}
