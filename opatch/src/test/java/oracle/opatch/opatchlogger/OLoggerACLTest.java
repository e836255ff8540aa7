/*
 * Checks OLoggerACL.invokeOLogger, which forwards a named call to OLogger only when the caller's
 * package is allowed and throws IllegalAccessException otherwise. An allowed caller that names an
 * unknown method also gets IllegalAccessException, with a message naming the method and its
 * argument types.
 */
package oracle.opatch.opatchlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import oracle.opatch.OPatchEnv;

import org.junit.Test;

public class OLoggerACLTest
{
    /**
     * Returns the IllegalAccessException message for a refused call, and fails the test if the
     * call goes through instead.
     */
    private static String messageOf(Object caller, String method, Object[] args)
    {
        try
        {
            OLoggerACL.invokeOLogger(caller, method, args);
            fail("refused call went through");
            return null;
        }
        catch (IllegalAccessException e)
        {
            return e.getMessage();
        }
    }

    @Test
    public void callersOfOPatchPackagesReachOLoggerAndOthersAreRefused() throws Exception
    {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is process-wide, so it is swapped for an autoflushing capture and restored in
        // finally.
        System.setOut(new PrintStream(console, true));
        try
        {
            // OPatchEnv lives in oracle.opatch, one of the allowed packages.
            OLoggerACL.invokeOLogger(new OPatchEnv(), "printlnOnConsole", new Object[] {"through the ACL"});
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("through the ACL", console.toString().trim());

        // This test's own package, oracle.opatch.opatchlogger, is not an allowed one, so passing
        // this as the caller is refused.
        assertTrue(messageOf(this, "println", new Object[] {"x"}).startsWith("Permission denied."));
        // The message names the method with the types of the given arguments.
        assertEquals("The method noSuchMethod(java.lang.String) does not exist in OLogger.",
            messageOf(new OPatchEnv(), "noSuchMethod", new Object[] {"x"}));
    }
}
