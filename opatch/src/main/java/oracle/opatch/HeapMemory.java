/*
 * Reports the JVM's heap figures in whole megabytes through OLogger, with used heap always taken
 * as total minus free memory from Runtime. The methods share no state and can be called in any
 * order. printVerboseUsage and printHeapUsed print through OLogger.println, getHeapUsedMB returns
 * the figure to the caller, and logMemoryInfo writes the JVM input arguments and the same figures
 * as INFO log entries.
 */
package oracle.opatch;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import oracle.opatch.opatchlogger.OLogger;

public class HeapMemory
{


    /**
     * Bytes per megabyte (2^20). Division by it truncates, so 1572864 bytes (1.5 MB) is reported
     * as 1.
     */
    static final int mb = 1048576;


    public static void printVerboseUsage()
    {
        Runtime runtime = Runtime.getRuntime();

        OLogger.println("##### Heap utilization statistics [MB] #####");
                 
        //Print used memory
        OLogger.println("Used Memory:" + (runtime.totalMemory() - runtime.freeMemory()) / mb);

        //Print free memory
        OLogger.println("Free Memory:" + runtime.freeMemory() / mb);
        
        //Print total available memory
        OLogger.println("Total Memory:" + runtime.totalMemory() / mb);

        //Print Maximum available memory
        OLogger.println("Max Memory:" + runtime.maxMemory() / mb);
    }


    public static void printHeapUsed()
    {
        Runtime runtime = Runtime.getRuntime();
        OLogger.println("##### Used Heap Memory [MB]:" + (runtime.totalMemory() - runtime.freeMemory()) / mb ); 

    }

    public static long getHeapUsedMB()
    {
        Runtime runtime = Runtime.getRuntime();        
        // Integer division drops the fraction, so anything under 1048576 bytes in use returns 0.
        return (runtime.totalMemory() - runtime.freeMemory()) / mb ; 
    }
    
    public static void logMemoryInfo()
    {
    	RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    	OLogger.justlog(OLogger.INFO, "Runtime args: "+runtimeMXBean.getInputArguments());
		
    	Runtime runtime = Runtime.getRuntime();
    	// Shifting right by 20 divides by 2^20, which for these non-negative byte counts gives the
    	// same result as dividing by mb.
    	String memoryOutput = "Heap in use : " + ((runtime.totalMemory() - runtime.freeMemory()) >> 20) + " MB" +
                			"\nTotal memory: " + ((runtime.totalMemory()) >> 20) + " MB" +
                			"\nFree memory : " + ((runtime.freeMemory()) >> 20) + " MB" +
                			"\nMax memory  : " + (runtime.maxMemory() >> 20) + " MB";
    	
    	OLogger.justlog(OLogger.INFO, memoryOutput);
    	
    }


}
