/*
 * Attaches and detaches an Oracle home by starting the installer as a separate process and waiting
 * for it, with retry. attachHome and detachHome share one loop shape: each round mutes console
 * output if it is on, releases this process's read-write inventory lock if held, runs the command,
 * then restores both in a finally block. On failure the loop either rethrows at once or, when
 * OPatchEnv enables retry, sleeps and tries again until the retry count or the maximum locking
 * wait runs out. runAttachCmd and runDetachCmd build the command line for NextGen, Windows or
 * other platforms, drain the child's two output streams to the log, and turn a nonzero exit code
 * into a RuntimeException.
 */
package oracle.opatch.ipm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiix.OiixFunctionOps;
import oracle.sysman.oii.oiix.OiixLanguage;

public class IPMAuxServices implements IIPMAuxServices {

  // The singleton instance
  private static IPMAuxServices  instance = null;
  
  private IPMAuxServices() {
  }
   
  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized IPMAuxServices getInstance() {
    if (instance == null) {
      instance = new IPMAuxServices();
    }
    return instance;
  }
  
  public String[] symbolResolve(String binLib, String regKey, String symbol) {
    return null;
  }

  public String getCentralInventoryLocation() {
    return null;
  }
    
  public void attachHome(String OracleHome,
                         String OracleHomeName,
                         String allSuppFiles) {
    OiixFunctionOps.explodeString(allSuppFiles, " ");
    
    // Seconds to sleep between rounds; it is multiplied by 1000 for Thread.sleep.
    int DELAY     = OPatchEnv.getDelay();

    // retry means "This is not so-called retry. This is non-stop try".
    boolean isRetry =  OPatchEnv.isRetry();
    
    // Number of extra rounds after the first: with retry 2, rounds 1 and 2 fail and sleep, and
    // round 3 fails with retry at -1 so the loop throws, giving at most three runs.
    int retry = OPatchEnv.getRetry();
    if (isRetry) {
      OLogger.debug("IPMAuxServices::attachHome() will retry "+retry+
          "  times with " + DELAY +" second(s) interval.");
    } else {
      OLogger.debug("IPMAuxServices::attachHome() has no retry.");
    }
    
    int count = 0;    
    // Marks the start of the whole loop, not of the current round, so maxWait caps the total time
    // spent across every round.
    long startTime = System.currentTimeMillis();
    int differenceInSeconds = 0;
    int maxWait = OPatchEnv.getMaxLockingWait();
    while ( true ){
      try {
        count++;
        OLogger.debug("IPMAuxServices::attachHome() try round # "+count);
        
        /*
         * If console output for attach home is disabled at this point,
         * dont enable it now
         */ 
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        // Stays true unless this round turned console output off, so the finally block re-enables
        // only what this round disabled.
        boolean isEnabledForAttachHome = true;
        IIPMRWServices rwServices = IPMRWServices.getInstance();
        boolean wasInvLocked = false;
        try {
          if (!isConsoleOutputDisabled){
            OLogger.disableConsoleOutput(false);
            isEnabledForAttachHome = false;
          }
          // The read-write lock is dropped before the child runs and taken again by OracleHome in
          // the finally block, so it is not held while the child process works and is held again
          // afterward whether the command succeeded or failed.
          wasInvLocked = rwServices.isLockedAsRW();
          if(wasInvLocked) {
            rwServices.release();
          }
          runAttachCmd(OracleHome, OracleHomeName, allSuppFiles);
        } catch(Throwable th) {
          throw th;
        } finally {
          if (!isEnabledForAttachHome){
            OLogger.enableConsoleOutput(false);
          }
          if(wasInvLocked) {
            rwServices.lock(OracleHome);
          }
        }
        // attach succeeded
        return;
      } catch (Throwable t) {
        // Without retry, the first failure is wrapped with the original as its cause and with its
        // stack trace.
        if (!(isRetry)) {
          RuntimeException re = new RuntimeException(t.getMessage(), t);
          re.setStackTrace(t.getStackTrace());
          throw (re);
        }
        
        retry--;
        
        // Once the retry count is used up, the thrown exception carries the last failure's message
        // and stack trace.
        if (retry < 0) {
          isRetry = false;
          RuntimeException re = new RuntimeException(t.getMessage());
          re.setStackTrace(t.getStackTrace());
          throw (re);
        }
        
        // Check total elapsed time we have retry
        long now = System.currentTimeMillis();

        // Counts whole seconds, truncated: 59999 ms counts as 59, so with maxWait 60 another round
        // is still allowed.
        differenceInSeconds = (int)((now - startTime)/1000L);
        OLogger.debug( "  attachHome starts at "+startTime+
            ", now is "+now+", "+differenceInSeconds+
            " second(s) has passed.");        
        if ( differenceInSeconds >= maxWait ){
          String log = "Cannot attach Oracle Home. Total retry time has exceeded "+ 
          maxWait+" second(s) allowed.";
          RuntimeException re = new RuntimeException(log);
          re.setStackTrace(t.getStackTrace());
          OLogger.debug(log+" attachHome started at "+startTime+
              " and now is "+now + "("+differenceInSeconds+
              " second(s) has passed)");     
          throw re; 
        }
        
        OLogger.printlnOnLog("OPatch will sleep for some time, before re-trying to attach Oracle Home");        
        
        try {
          OLogger.debug("IPMAuxServices::attachHome() failed.  Will sleep for "+
                        DELAY+" second(s).");
          // An interrupt during the sleep is ignored, and the next round simply starts early.
          Thread.sleep(DELAY * 1000);
        } catch (InterruptedException ie) {
        } // kill warning
      }
      
      // if no retry, get out of loop
      if (!isRetry)
         break;
    }
  }
  
  /**
   * Uses the same round structure as attachHome, including the retry count, elapsed-time cap,
   * console muting and release and re-lock of the read-write inventory lock.
   */
  public void detachHome(String OracleHome, String OracleHomeName, String allSuppFiles) {
    
    OiixFunctionOps.explodeString(allSuppFiles, " ");
    
    int DELAY     = OPatchEnv.getDelay();
    // retry means "This is not so-called retry. This is non-stop try".
    boolean isRetry =  OPatchEnv.isRetry();
    
    int retry = OPatchEnv.getRetry();
    if (isRetry) {
      OLogger.debug("IPMAuxServices::detachHome() will retry "+retry+
          "  times with " + DELAY +" second(s) interval.");
    } else {
      OLogger.debug("IPMAuxServices::detachHome() has no retry.");
    }
    
    int count = 0;
    
    long startTime = System.currentTimeMillis();
    int differenceInSeconds = 0;
    int maxWait = OPatchEnv.getMaxLockingWait();
    
    while ( true ){
      try {
        count++;
        OLogger.debug("IPMAuxServices::detachHome() try round # "+count);
        
        /*
         * If console output for detach home is disabled at this point,
         * dont enable it now
         */ 
        boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
        boolean isEnabledForDetachHome = true;
        IIPMRWServices rwServices = IPMRWServices.getInstance();
         boolean wasInvLocked = false;
        try {
         if (!isConsoleOutputDisabled){
           OLogger.disableConsoleOutput(false);
           isEnabledForDetachHome = false;
         }
         // As in attachHome, the lock is taken again by OracleHome in the finally block only if it
         // was held before this round.
         wasInvLocked = rwServices.isLockedAsRW();
         if(wasInvLocked) {
           rwServices.release();
         }
         runDetachCmd(OracleHome, OracleHomeName, allSuppFiles);
       
       } catch(Throwable th) {
         throw th;
       } finally {
         if (!isEnabledForDetachHome){
           OLogger.enableConsoleOutput(false);
         }
         if(wasInvLocked) {
           rwServices.lock(OracleHome);
         }
       }
       // detach succeeded
       return;
      } catch (Throwable t) {
        if (!(isRetry)) {
          RuntimeException re = new RuntimeException(t.getMessage(), t);
          re.setStackTrace(t.getStackTrace());
          throw (re);
        }
        
        retry--;
        
        // Once retries are exhausted, the thrown exception carries the last failure's message and
        // stack trace.
        if (retry < 0) {
          isRetry = false;
          RuntimeException re = new RuntimeException(t.getMessage());
          re.setStackTrace(t.getStackTrace());
          throw (re);
        }
        
        // Check total elapsed time we have retry
        long now = System.currentTimeMillis();

        // Counts whole elapsed seconds since the first round, compared against maxWait below.
        differenceInSeconds = (int)((now - startTime)/1000L);
        OLogger.debug( "  detachHome starts at "+startTime+
            ", now is "+now+", "+differenceInSeconds+
            " second(s) has passed.");
        if ( differenceInSeconds >= maxWait ){
          String log = "Cannot detach Oracle Home. Total retry time has exceeded "+ 
          maxWait+" second(s) allowed.";
          RuntimeException re = new RuntimeException(log);
          re.setStackTrace(t.getStackTrace());
          OLogger.debug(log+" detachHome started at "+startTime+
              " and now is "+now + "("+differenceInSeconds+
              " second(s) has passed)");      
          throw re; 
        }
        
        OLogger.printlnOnLog("OPatch will sleep for some time, before re-trying to detach Oracle Home");        
        
        try {
          OLogger.debug("IPMAuxServices::detachHome() failed.  Will sleep for "+
                        DELAY+" second(s).");
          Thread.sleep(DELAY * 1000);
        } catch (InterruptedException ie) {
        } // kill warning
      }
      
      // if no retry, get out of loop
      if (!isRetry)
         break;
    }
  }
    
  public static void destroyObject() {
    if (instance != null) {
      instance = null;
    }
  }

  /*
   * Runs the installer's attach command in a separate process and logs its output.
   */
  private void runAttachCmd(String oracleHome, String oracleHomeName, String extraArgs) throws IOException, InterruptedException {
    
    OLogger.printlnOnLog("Run attach command:");
    
    StringBuilder attachCmd = new StringBuilder();
    // The inventory pointer file comes from OPatchEnv's Oracle home, not from the oracleHome
    // argument being attached.
    final String invPtrPath = OPatchEnv.getOracleHome() + File.separator + "oraInst.loc";
    final String javaHome = System.getProperty("java.home");
    final String javaPath = javaHome + File.separator + "bin" + File.separator + "java";
    
    // NextGen homes run the launcher jar with this JVM's java binary; Windows and other platforms
    // run the OUI bin launcher and pass this JVM's home as -jreLoc.
    if(OPatchEnv.isNextGen()) {
      // NextGen homes are attached through the launcher jar
      attachCmd.append(javaPath);
      attachCmd.append("  -jar " + OPatchEnv.getOUILocation() + File.separator + "modules" + File.separator +
          "ora-launcher.jar -noconsole -attachHome");    
    }
    else if(OPatchEnv.isWindows()) {
      final String attachCmdLoc = OPatchEnv.getOUILocation() + File.separator + "bin" + File.separator +
      "setup.exe -noconsole -attachhome ";
      attachCmd.append(attachCmdLoc);
      attachCmd.append(" -jreLoc " + javaHome);
    } else  {
      final String attachCmdLoc = OPatchEnv.getOUILocation() + File.separator + "bin" + File.separator +
        "runInstaller -attachhome";
      attachCmd.append(attachCmdLoc);
      attachCmd.append(" -jreLoc " + javaHome);
    }
    // For example, oracleHome /u01/shadow and name SH add " ORACLE_HOME=/u01/shadow
    // ORACLE_HOME_NAME=SH", followed by -invPtrLoc and the extra arguments verbatim.
    attachCmd.append(" ORACLE_HOME=" + oracleHome);
    attachCmd.append(" ORACLE_HOME_NAME=" + oracleHomeName);
    attachCmd.append(" -invPtrLoc " + invPtrPath);
    attachCmd.append(" " + extraArgs);
    
    OLogger.printlnOnLog(attachCmd.toString());
    // Runtime.exec(String) splits the command on whitespace into arguments, and the child runs
    // with this process's environment and with OUI's bin directory as its working directory.
    Process process = Runtime.getRuntime().exec(attachCmd.toString(), null, new File(OPatchEnv.getOUILocation() +  File.separator + "bin"));
    
    final BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    String line;
    // Standard output is read on a thread of its own while standard error is read here, so that
    // neither pipe fills up and stops the process. Both streams go only to the log.
    final BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
    Thread output = logLines(input);
    try {
      while((line = error.readLine()) != null) {
        OLogger.printlnOnLog(line);
      }
    } finally {
      error.close();
    }
    // Waits for the stdout thread so that every line is logged before the exit code is checked.
    output.join();
    int retCode = process.waitFor();
    if(retCode != 0) {
      throw new RuntimeException("OPatch failed to attach shadow home.");
    }

    // After a NextGen attach, the current inventory session is ended and the install-area state
    // reset; an exception here is only printed, so the attach still counts as successful.
    if (OPatchEnv.isNextGen()) {
      OUIInventorySession iSession = OUISessionManager.getInventorySession();
      try {
        iSession.endSession();
        OiiiInstallAreaControl.reset();
      } catch (Exception e) {
        e.printStackTrace();
      }    
    }
  }

  /*
   * Runs the installer's detach command in a separate process and logs its output.
   */
  private void runDetachCmd(String oracleHome, String oracleHomeName, String extraArgs) throws IOException, InterruptedException {
    OLogger.printlnOnLog("Run detach command:");
    
    StringBuilder detachCmd = new StringBuilder();
    final String invPtrPath = OPatchEnv.getOracleHome() + File.separator + "oraInst.loc";
    final String javaHome = System.getProperty("java.home");
    final String javaPath = javaHome + File.separator + "bin" + File.separator + "java";
    if(OPatchEnv.isNextGen()) {
      // NextGen homes are detached through the launcher jar
      detachCmd.append(javaPath);
      detachCmd.append("  -jar " + OPatchEnv.getOUILocation() + File.separator + "modules" + File.separator +
          "ora-launcher.jar -noconsole -detachHome");    
    }
    else if(OPatchEnv.isWindows()) {
      final String detachCmdLoc = OPatchEnv.getOUILocation() + File.separator + "bin" + File.separator +
      "setup.exe -noconsole -detachhome ";
      detachCmd.append(detachCmdLoc);
      detachCmd.append(" -jreLoc " + javaHome);
    } else  {
      final String attachCmdLoc = OPatchEnv.getOUILocation() + File.separator + "bin" + File.separator +
        "runInstaller -detachhome";
      detachCmd.append(attachCmdLoc);
      detachCmd.append(" -jreLoc " + javaHome);
    }
    detachCmd.append(" ORACLE_HOME=" + oracleHome);
    detachCmd.append(" ORACLE_HOME_NAME=" + oracleHomeName);
    // A NextGen detach gets neither -invPtrLoc nor the extra arguments, unlike attach.
    if (!OPatchEnv.isNextGen()) {
      detachCmd.append(" -invPtrLoc " + invPtrPath);
      detachCmd.append(" " + extraArgs);
    }
    
    OLogger.printlnOnLog(detachCmd.toString());
    Process process = Runtime.getRuntime().exec(detachCmd.toString(), null, new File(OPatchEnv.getOUILocation() + File.separator + "bin"));
    
    final BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    String line;
    final BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // Uses the same stream handling as runAttachCmd: stdout is read on its own thread and stderr
    // is read here.
    Thread output = logLines(input);
    try {
      while((line = error.readLine()) != null) {
        OLogger.printlnOnLog(line);
      }
    } finally {
      error.close();
    }
    output.join();
    // Only a zero exit code counts as success; any other value fails this round and feeds the
    // retry loop in detachHome.
    int retCode = process.waitFor();
    if(retCode != 0) {
      throw new RuntimeException("OPatch failed to detach shadow home.");
    }
  }

  /*
   * Logs the reader's lines on a new thread and closes the reader at its end.
   */
  private static Thread logLines(final BufferedReader reader) {
    Thread thread = new Thread() {
      public void run() {
        // Try-with-resources closes the reader when the stream ends or a read fails; an
        // IOException ends reading, and only its message is logged.
        try (BufferedReader lines = reader) {
          String line;
          while((line = lines.readLine()) != null) {
            OLogger.printlnOnLog(line);
          }
        } catch (IOException e) {
          OLogger.printlnOnLog(e.getMessage());
        }
      }
    };
    thread.start();
    // The thread is already started when returned, and callers join it to know all lines have been
    // logged.
    return thread;
  }

  public String convertToOUIPatchLanguage(String languagesString){
    // Parses the language string into a Vector and formats it back when that yields any entries; a
    // null or empty result leaves the input string as it was.
    Vector nonOUILang = OiixLanguage.strToVect( languagesString );
    
    if((nonOUILang!=null) && !nonOUILang.isEmpty() ){
      languagesString = OiixLanguage.vectToStr(nonOUILang);
    }
    
    return languagesString;
  }
}
