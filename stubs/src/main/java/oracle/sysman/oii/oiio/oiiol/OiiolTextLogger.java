// Stand-in for the installer's console logger.
package oracle.sysman.oii.oiio.oiiol;

public class OiiolTextLogger {
    public static void writeMessageToConsole(String message) {
        System.out.println(message);
    }
}
