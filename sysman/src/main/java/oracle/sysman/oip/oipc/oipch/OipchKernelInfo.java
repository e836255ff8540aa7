/*
 * Holds a host's kernel properties in the order they are added; getProperties returns the stored
 * list itself, so additions made through it show up here.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.List;

/**
 * The kernel properties of an operating system.
 */
public class OipchKernelInfo {
    private List<OipchKernelProperty> m_properties = new ArrayList<OipchKernelProperty>();

    public void addProperty(OipchKernelProperty oProperty) {
        m_properties.add(oProperty);
    }

    public List<OipchKernelProperty> getProperties() {
        return m_properties;
    }
}
