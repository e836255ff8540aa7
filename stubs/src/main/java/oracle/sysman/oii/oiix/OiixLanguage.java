// Stand-in for the installer's language lists: a list is written as codes joined by commas,
// such as "en,fr".
package oracle.sysman.oii.oiix;

import java.util.Vector;

public class OiixLanguage {
    /** The language codes of a list written with commas or spaces between them. */
    public static Vector<String> strToVect(String languages) {
        return OiixFunctionOps.explodeString(languages, ", ");
    }

    public static String vectToStr(Vector<String> languages) {
        StringBuilder list = new StringBuilder();
        for (String language : languages) {
            list.append(list.length() == 0 ? "" : ",").append(language.trim());
        }
        return list.toString();
    }
}
