package oracle.sysman.oip.oipc.oipch;

/**
 * A version text that does not have the expected form.
 */
public class OipchIncorrectVersionFormatException extends Exception {
    public OipchIncorrectVersionFormatException(String sVersion) {
        super("Incorrect version format: '" + sVersion + "'");
    }
}
