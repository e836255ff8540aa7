// Stand-in for the installer's install area control: reset() drops the inventories read so far,
// so the next read sees the files as they are now.
package oracle.sysman.oii.oiii;

public class OiiiInstallAreaControl {
    public static void reset() {
        OiiiInstallInventory.forgetAll();
    }
}
