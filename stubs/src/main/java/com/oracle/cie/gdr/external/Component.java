// Stand-in for the NextGen inventory's component: a name and a version.
package com.oracle.cie.gdr.external;

public class Component {
    private final String name;
    private final String version;

    Component(String name, String version) {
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
