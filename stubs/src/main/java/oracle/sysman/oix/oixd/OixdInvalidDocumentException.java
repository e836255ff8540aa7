// Stand-in for the installer's error of an XML document that breaks its rules; the message starts
// with the message id, e.g. "OUI-11101: ...".
package oracle.sysman.oix.oixd;

public class OixdInvalidDocumentException extends Exception {
    public OixdInvalidDocumentException(String id, String message) {
        super(id + ": " + message);
    }
}
