/*
 * Checks that HeapMemory prints its reports to standard output and also writes them to the home's
 * newest log, with a fixed header layout. System.out is swapped for a buffer and restored in
 * finally, so a failing call does not leave the console redirected for later tests.
 */
package oracle.opatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeapMemoryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsGoToConsoleAndToTheFormattedLogFile() throws Exception
    {
        File home = tmp.newFolder("home");
        // The home set here is where TestHomes.readLog later looks for the log.
        System.setProperty("OPatch.ORACLE_HOME", home.getPath());
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        try
        {
            HeapMemory.printVerboseUsage();
            HeapMemory.printHeapUsed();
            HeapMemory.logMemoryInfo();
        }
        finally
        {
            System.setOut(out);
        }
        // Splitting on an optional carriage return lets the line count hold for both line-ending
        // styles.
        String[] lines = console.toString().split("\\r?\\n");
        // The three calls together must print exactly six lines, the fifth starting with Max
        // Memory.
        assertEquals(6, lines.length);
        assertEquals("##### Heap utilization statistics [MB] #####", lines[0]);
        assertTrue(lines[4].startsWith("Max Memory:"));
        assertTrue(HeapMemory.getHeapUsedMB() >= 0);

        String log = TestHomes.readLog(home);
        // The header "[date time] [INFO]" is padded to column 36, where the message starts.
        String usedLine = log.substring(log.indexOf("Used Memory:") - 36, log.indexOf("Used Memory:"));
        assertTrue(usedLine.startsWith("[") && usedLine.contains("] [INFO]") && usedLine.endsWith(" "));
        // A multi-line message continues under the message column.
        assertTrue(log.contains("\n" + String.format("%36s", "") + "Total memory: "));
        assertTrue(log.contains("Runtime args: "));
    }
}
