/*
 * Static front for logging: messages are sent to a log file, to standard output, or to both. The
 * file handler is opened lazily by getLogger and reopened under a new name whenever OPatch's home
 * changes. Console output is governed by a flag that has no effect on the file.
 */
package oracle.opatch.opatchlogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.OPatchEnv;

/**
 * OPatch's logger. Log lines go to opatch<time>.log under OPatchEnv.getLogFileLocation(home),
 * formatted by FileFormatter; console lines go to standard output unless console output is
 * disabled. The log file follows the home: when the home setting changes, a new file is opened.
 */
public class OLogger
{
   /**
    * Re-exported so that callers pass levels without importing java.util.logging.
    */
   public static final Level INFO = Level.INFO;
   public static final Level WARNING = Level.WARNING;
   public static final Level SEVERE = Level.SEVERE;
   public static final Level FINE = Level.FINE;

   /**
    * Shared by every call; it stays the same as handlers come and go.
    */
   private static final Logger logger = Logger.getLogger("oracle.opatch");
   private static FileHandler fileHandler = null;
   private static String logHome = null;
   private static boolean consoleOutputDisabled = false;

   static {
      // Stops records from also reaching the root logger's console handler, so log-only messages
      // stay off the screen.
      logger.setUseParentHandlers(false);
      // Without ALL, the level inherited from the root would drop the FINE records that debug
      // writes.
      logger.setLevel(Level.ALL);
   }

   /**
    * Synchronized so that two threads seeing a new home do not open two files.
    */
   private static synchronized Logger getLogger()
   {
      String home = OPatchEnv.getOracleHome();
      // A null home keeps the current handler; before any home is set, records go to no handler.
      if (home != null && !home.equals(logHome)) {
         // The old file is closed before the new one is opened; going from home A to B and back to
         // A creates three files.
         if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
         }
         // Set before opening, so a failed open is not retried until the home changes again.
         logHome = home;
         File dir = new File(OPatchEnv.getLogFileLocation(home));
         try {
            dir.mkdirs();
            // Millisecond timestamps make each reopening produce a new file name.
            String name = "opatch" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS").format(new Date()) + ".log";
            fileHandler = new FileHandler(new File(dir, name).getPath(), true);
            fileHandler.setFormatter(new FileFormatter());
            fileHandler.setLevel(Level.ALL);
            logger.addHandler(fileHandler);
         }
         catch (IOException e) {
            // If opening fails, logging continues with no file handler and the error is reported
            // on standard error.
            System.err.println("Cannot open the log file in " + dir + ": " + e.getMessage());
         }
      }
      return logger;
   }

   public static void println(String msg)
   {
      // Console output comes first, and the log always gets the message even when console output
      // is off.
      printlnOnConsole(msg);
      justlog(INFO, msg);
   }

   public static void printlnOnLog(String msg)
   {
      justlog(INFO, msg);
   }

   public static void printlnOnLog(Level level, String msg)
   {
      justlog(level, msg);
   }

   public static void printlnOnConsole(String msg)
   {
      if (!consoleOutputDisabled)
         System.out.println(msg);
   }

   public static void debug(Object msg)
   {
      // String.valueOf lets a null message be logged as "null" without throwing.
      justlog(FINE, String.valueOf(msg));
   }

   public static void justlog(Level level, String msg)
   {
      getLogger().log(level, msg);
   }

   /**
    * Logs the message and shows it on the console as well.
    */
   public static void log(Level level, String msg)
   {
      printlnOnConsole(msg);
      justlog(level, msg);
   }

   public static void printStackTrace(Throwable t)
   {
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      // Stack traces go to the log only, never to the console.
      justlog(SEVERE, trace.toString());
   }

   public static boolean isConsoleOutputDisabled()
   {
      return consoleOutputDisabled;
   }

   /**
    * @param noteInLog whether the switch itself is written to the log
    */
   public static void disableConsoleOutput(boolean noteInLog)
   {
      // The note is written after the switch and goes only to the log.
      consoleOutputDisabled = true;
      if (noteInLog)
         printlnOnLog("Console output disabled.");
   }

   public static void enableConsoleOutput(boolean noteInLog)
   {
      consoleOutputDisabled = false;
      if (noteInLog)
         printlnOnLog("Console output enabled.");
   }
}
