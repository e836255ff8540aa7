/*
 * Guards the run's state (a phase's order and name, and the user's exit request) and a padding
 * helper. Every public method first checks that the caller object's class sits directly in one of
 * the listed packages, and throws IllegalAccessException otherwise.
 */
package oracle.opatch;

import java.util.Arrays;
import java.util.List;

/**
 * Gives classes of OPatch's own packages access to the run's state, checked by the caller's
 * package as OLoggerACL does.
 */
public class OPatchACL
{
    private static final List<String> allowedPackages = Arrays.asList("oracle.opatch",
        "oracle.opatch.opatchsdk", "oracle.opatch.gi", "oracle.opatch.opatchutil",
        "oracle.opatch.opatchlogger");

    private static void check(Object caller) throws IllegalAccessException
    {
        // The package is taken from the caller's runtime class name up to its last dot.
        // oracle.opatch.OPatch$Inner yields oracle.opatch and passes. A class in the default
        // package yields "", and a subpackage such as oracle.opatch.gi.sub matches nothing, so
        // both fail. A null caller throws NullPointerException.
        String callerName = caller.getClass().getName();
        int dot = callerName.lastIndexOf(".");
        String packageName = dot == -1 ? "" : callerName.substring(0, dot);
        if (!allowedPackages.contains(packageName))
            throw new IllegalAccessException("Permission denied. Access is available only for class in package "
                + allowedPackages);
    }

    public static String getSpaceString(Object caller, int length) throws IllegalAccessException
    {
        check(caller);
        StringBuffer spaces = new StringBuffer();
        // A length of zero or less gives the empty string.
        for (int i = 0; i < length; i++)
            spaces.append(' ');
        return spaces.toString();
    }

    public static int getStateOrder(Object caller, OPatchState state) throws IllegalAccessException
    {
        check(caller);
        return state.getOrder();
    }

    public static String getStateName(Object caller, OPatchState state) throws IllegalAccessException
    {
        check(caller);
        return state.getStateName();
    }

    public static boolean isExitWithUserReq(Object caller) throws IllegalAccessException
    {
        check(caller);
        return OPatchStateManagerFactory.getInstance().isExitWithUserReq();
    }
}
