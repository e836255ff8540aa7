// Stand-in for the NextGen installer's failure.
package oracle.sysman.nextgen;

public class NextGenInstallerException extends Exception {
    public NextGenInstallerException(String message) {
        super(message);
    }
}
