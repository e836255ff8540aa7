// Stand-in for the installer's failure of a native (operating system) call.
package oracle.sysman.oii.oiil;

public class OiilNativeException extends Exception {
    public OiilNativeException(String message) {
        super(message);
    }
}
