/*
 * Linux operating-system record filled in piece by piece. The vendor and glibc version are single
 * values that stay null until set. Service packs and packages accumulate in lists, and kernel
 * properties go into one OipchKernelInfo created with the object. The getters return the stored
 * lists and kernel object themselves, so additions made through them change this record.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.ArrayList;
import java.util.List;

/**
 * Linux information: vendor, service packs, installed packages, kernel properties and the glibc
 * version.
 */
public class OipchLinuxOS extends OipchOS implements OipchIHasPatches, OipchIHasPackages, OipchIHasKernel {
    private OipchVendor m_oVendor;
    private List<String> m_servicePacks = new ArrayList<String>();
    private List<OipchPackage> m_packages = new ArrayList<OipchPackage>();
    private OipchKernelInfo m_oKernel = new OipchKernelInfo();
    private OipchLinuxGlibcVersion m_oGlibcVersion;

    public OipchVendor getOSVendor() {
        return m_oVendor;
    }

    public void setOSVendor(OipchVendor oVendor) {
        m_oVendor = oVendor;
    }

    /**
     * Adds a service pack; null (none) is not recorded.
     */
    public void addOSServicePack(String sServicePack) {
        if (sServicePack != null)
            m_servicePacks.add(sServicePack);
    }

    public List<String> getOSServicePacks() {
        return m_servicePacks;
    }

    public void addPackage(OipchPackage oPackage) {
        m_packages.add(oPackage);
    }

    public List<OipchPackage> getPackages() {
        return m_packages;
    }

    public OipchKernelInfo getKernel() {
        return m_oKernel;
    }

    /**
     * Null until setGLibCVersion is called.
     */
    public OipchLinuxGlibcVersion getGLibCVersion() {
        return m_oGlibcVersion;
    }

    public void setGLibCVersion(OipchLinuxGlibcVersion oGlibcVersion) {
        m_oGlibcVersion = oGlibcVersion;
    }
}
