// Stand-in for the installer's string functions.
package oracle.sysman.oii.oiix;

import java.util.StringTokenizer;
import java.util.Vector;

public class OiixFunctionOps {
    /** The pieces of the string between the delimiter characters; none for a null string. */
    public static Vector<String> explodeString(String string, String delimiters) {
        Vector<String> pieces = new Vector<String>();
        if (string != null) {
            StringTokenizer tokens = new StringTokenizer(string, delimiters);
            while (tokens.hasMoreTokens()) {
                pieces.add(tokens.nextToken());
            }
        }
        return pieces;
    }
}
