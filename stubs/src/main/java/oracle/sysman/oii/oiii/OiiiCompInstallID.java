// Stand-in for the installer's id of an installed component: its name and version.
package oracle.sysman.oii.oiii;

public class OiiiCompInstallID {
    private final String name;
    private final String version;

    public OiiiCompInstallID(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
