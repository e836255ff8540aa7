// Stand-in for the installer's messages. getString(bundle, key, args) formats the key of the named
// bundle; getString(key, args) uses the bundle of the calling class's package,
// <package>.resources.Messages. Arguments fill {0}, {1}, ... as in MessageFormat.
package oracle.sysman.oii.oiix;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class OiixResourceBundle {
    public static String getString(String bundle, String key, String[] args) {
        return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), (Object[]) args);
    }

    public static String getString(String key, Object... args) {
        String caller = new Throwable().getStackTrace()[1].getClassName();
        String bundle = caller.substring(0, caller.lastIndexOf('.')) + ".resources.Messages";
        return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), args);
    }
}
