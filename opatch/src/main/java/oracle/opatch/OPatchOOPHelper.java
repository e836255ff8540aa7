/*
 * Prepares and hands off an out-of-place run. launchOOP mirrors the OPatch home, OUI, a Java home
 * and the classpath jars under ORACLE_HOME into a fresh folder below ORACLE_HOME/.patch_storage,
 * then throws OPatchRestartException carrying the three copied locations. invokeOPatch turns those
 * locations and the original arguments into a shell or batch script that sets OOP_TEMP_OH and the
 * restart command. In a process where OOP_TEMP_OH names an existing folder, loadExternalLibs
 * copies more classpath entries into it and updateClassPath rewrites java.class.path to point
 * there. The dependency walkers share one path set that is both the result and the visited set,
 * and each copy treats a true result from SystemCall.copyRecurse as failure.
 */
package oracle.opatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.opatch.opatchlogger.OLogger;

/** OPatchOOPHelper
 * Helpers for the out-of-place (OOP) flow: copying the OPatch, Java, OUI and
 * dependency files into a temporary Oracle home and preparing the restart.
 */

public class OPatchOOPHelper {
  /**
   * Base name of the launcher in the copied OPatch home; invokeOPatch tries it with .cmd and then
   * .bat on Windows, and bare and then with .sh elsewhere.
   */
  private static final String FILE_OPATCH_SCRIPT = "opatch";

  /**
   * Names of the variables the generated restart script sets; OOP_TEMP_OH is also read back by
   * loadExternalLibs and updateClassPath to tell whether this is the restarted run.
   */
  private static final String ENV_TEMP_ORACLE_HOME = "OOP_TEMP_OH";
  private static final String ENV_TEMP_JAVA_HOME = "OOP_TEMP_JAVA";
  private static final String ENV_RESTART_CMD = "OOP_RESTART_CMD";

  /**
   * Entry-point arguments, held only through setArgs and null until it is called.
   */
  private static String[] args = null;

  /** Get arguments which passed in from entry point
   * @return arguments
   */
  public static String[] getArgs() {
    return args;
  }

  /** Set arguments which passed in from entry point
   *
   * @param args arguments
   */
  public static void setArgs(String[] args) {
    OPatchOOPHelper.args = args;
  }

  /** Get OPATCH_HOME
   * @return OPATCH_HOME
   * @throws IOException
   */
  public static String getOPatchHomePath() throws IOException {
    // A null, empty or nonexistent location is reported as an OPatchException rather than
    // returned.
    String loc = OPatchEnv.getOPatchHome();
    if (loc == null || loc.isEmpty() || !new File(loc).exists())
      throw new OPatchException("Can not find opatch home.");
    return loc;
  }

  /** Get JAVA_HOME
   * @return JAVA_HOME
   */
  public static String getJavaHomePath() {
    String loc = OPatchEnv.getJdkLoc();
    // Lookup order is the JDK location, then the JRE location, then the running JVM's java.home,
    // which is returned without an existence check.
    if (loc == null || loc.isEmpty() || !new File(loc).exists()) {
      // Fall back to the JRE location, then to the running JVM's home.
      loc = OPatchEnv.getJreLoc();
      if (loc == null || loc.isEmpty() || !new File(loc).exists())
        loc = System.getProperty("java.home");
    }
    return loc;
  }

  /** Get the executable PATH (the PATH variable plus the 'OPatch.PATH' property, if set)
   * @return the path
   */
  public static String getExecutablePath() {
    StringBuffer path = new StringBuffer();
    // OPatch.PATH is appended after the process PATH, so for PATH=/bin and OPatch.PATH=/opt/x the
    // result on Unix is /bin:/opt/x and /bin is searched first.
    path.append(System.getenv("PATH"));
    String pathProperty = System.getProperty("OPatch.PATH");
    if (pathProperty != null && !pathProperty.isEmpty()) {
      path.append(File.pathSeparator);
      path.append(pathProperty);
    }

    // Only logged, not shown on the console
    OLogger.justlog(OLogger.INFO, "OPatchOOPHelper.getExecutablePath() -> get the PATH variable : " + path.toString());
    return path.toString();
  }

  /** Get OUI path
   * @return OUI path
   */
  public static String getOUIPath() {
    // Same validation as getOPatchHomePath; copyOUI falls back to this when no usable source is
    // given.
    String loc = OPatchEnv.getOUILocation();
    if (loc == null || loc.isEmpty() || !new File(loc).exists())
      throw new OPatchException("Can not find oui.");
    return loc;
  }

  /**
   * Get the jars and directories of the classpath and dependencies in the given 'ClassLoader'
   * and its parents.
   * Notes: the limitDir can be null
   * @param classLoader the ClassLoader
   * @param limitDir the root directory that need to limit to, can be null
   * @param pathSet collection of the file/directory paths
   * @return the set of file/directory paths
   * @throws IOException
   */
  public static Set<String> getDependencies(ClassLoader classLoader, File limitDir, Set<String> pathSet) throws IOException {
    // limitDir may be null, meaning no limit, but a given limit must be an existing directory.
    if (classLoader == null || (limitDir != null && (!limitDir.exists() || !limitDir.isDirectory())) || pathSet == null)
      throw new OPatchException("Parameters given are invalid.");

    // Loaders that are not URLClassLoaders contribute nothing, and because the method returns here
    // their parents are not walked either.
    if (!URLClassLoader.class.isAssignableFrom(classLoader.getClass()))
      return pathSet;
    String limitPath = limitDir == null ? null : limitDir.getCanonicalPath();
    URL[] urls = ((URLClassLoader) classLoader).getURLs();
    // Marks the default NG flow whenever a URLClassLoader is walked; launchOOP reads this flag
    // before it calls copyDependencies, so only an earlier walk in the same process, not its own,
    // decides its branch.
    OPatchEnv.setNotCustomOOPFlowForNG(true);
    if (urls != null && urls.length > 0) {
      for (URL url : urls) {
        // Only file: URLs map to local paths; other protocols are skipped.
        if (url.getProtocol().equals("file")) {
          String filePath = new File(url.getPath()).getCanonicalPath();
          // pathSet doubles as the visited set, so a jar reached twice, or through a manifest
          // cycle, is expanded once.
          if (new File(filePath).exists() && !pathSet.contains(filePath)) {
            pathSet.add(filePath);
            // Jars are expanded before the limit check below, so an out-of-limit jar is removed
            // afterwards while in-limit jars named by its manifest stay in the set.
            if (filePath.toLowerCase().endsWith(".jar")) {
              JarFile jarFile = new JarFile(filePath);
              try {
                // Follows the jar's manifest Class-Path; the jar is closed even if that walk
                // throws.
                getDependencies(jarFile, limitDir, pathSet);
              } finally {
                jarFile.close();
              }
            }
            // Remove out of limit file
            if (limitPath != null && !filePath.startsWith(limitPath))
              pathSet.remove(filePath);
          }
        }
      }
    }
    // Walks up the parent chain with the same set, so paths already seen through a child loader
    // are not added again.
    ClassLoader parentClassLoader = classLoader.getParent();
    if (parentClassLoader != null)
      getDependencies(parentClassLoader, limitDir, pathSet);
    return pathSet;
  }

  /**
   * Get the jars/classes and directories on the 'Class-Path' attribute of the manifest in the given 'JarFile',
   * following nested jars.
   * Notes: the limitDir can be null
   * @param jarFile the JarFile
   * @param limitDir the root directory that need to limit to, can be null
   * @param pathSet collection of the file/directory paths
   * @return the set of file/directory paths
   * @throws IOException
   */
  public static Set<String> getDependencies(JarFile jarFile, File limitDir, Set<String> pathSet) throws IOException {
    if (jarFile == null || (limitDir != null && (!limitDir.exists() || !limitDir.isDirectory())) || pathSet == null)
      throw new OPatchException("Parameters given are invalid.");

    String limitPath = limitDir == null ? null : limitDir.getCanonicalPath();

    // Class-Path entries resolve against the jar's own folder: for /h/lib/a.jar an entry
    // ../x/b.jar becomes /h/x/b.jar after canonicalisation.
    String parentPath = new File(jarFile.getName()).getParentFile().getCanonicalPath();
    Manifest manifest = jarFile.getManifest();
    if (manifest != null) {
      Attributes attributes = manifest.getMainAttributes();
      if (attributes != null) {
        String classpath = attributes.getValue(Attributes.Name.CLASS_PATH);
        if (classpath != null) {
          // Entries are split on any run of whitespace; entries naming files that do not exist are
          // skipped without error.
          String[] relativeFilePaths = classpath.split("\\s+");
          for (String relativeFilePath : relativeFilePaths) {
            File file = new File(parentPath, relativeFilePath);
            // Same visited-set rule and after-recursion limit check as the class loader walk; each
            // nested jar is closed in finally.
            if (file.exists() && !pathSet.contains(file.getCanonicalPath())) {
              String filePath = file.getCanonicalPath();
              pathSet.add(filePath);
              if (filePath.toLowerCase().endsWith(".jar")) {
                JarFile newJarFile = new JarFile(filePath);
                try {
                  getDependencies(newJarFile, limitDir, pathSet);
                } finally {
                  newJarFile.close();
                }
              }
              // Remove out of limit file
              if (limitPath != null && !filePath.startsWith(limitPath))
                pathSet.remove(filePath);
            }
          }
        }
      }
    }
    return pathSet;
  }

  /**
   * Get the existing entries of the given classpath as canonical paths,
   * and filter them with the given limitDir if it is not null.
   * Notes: the limitDir can be null
   * @param classpath the classpath, entries separated by File.pathSeparator
   * @param limitDir the root directory that need to limit to, can be null
   * @return the set of file/directory paths
   * @throws IOException
   */
  public static Set<String> getClassFiles(String classpath, File limitDir) throws IOException {
    // Unlike getDependencies, which accepts an empty set, a null or empty classpath is rejected
    // here.
    if (classpath == null || classpath.isEmpty() || (limitDir != null && (!limitDir.exists() || !limitDir.isDirectory())))
      throw new OPatchException("Parameters given are invalid.");

    Set<String> pathSet = new HashSet<String>();

    String limitPath = limitDir == null ? null : limitDir.getCanonicalPath();
    // Split on the platform separator, ':' on Unix and ';' on Windows; empty and nonexistent
    // entries are dropped, and the rest are canonicalised before the prefix test against limitDir.
    String[] classFilePaths = classpath.split(File.pathSeparator);
    for (String classFilePath : classFilePaths) {
      File classFile = new File(classFilePath);
      if (classFilePath != null && !classFilePath.isEmpty() && classFile.exists()) {
        String classFileAbsolutePath = classFile.getCanonicalPath();
        if (limitPath == null || classFileAbsolutePath.startsWith(limitPath))
          pathSet.add(classFileAbsolutePath);
      }
    }

    if(!pathSet.isEmpty())
      OLogger.justlog(OLogger.INFO, "OPatchOOPHelper.getClassFiles() -> get the classpath : "+pathSet);
    return pathSet;
  }

  /**
   * Convenience overloads: a missing source falls back to getOPatchHomePath and a null destination
   * to a new opatch-home-* folder under ORACLE_HOME/.patch_storage.
   */
  public static File copyOPatchHome() throws IOException {
    return copyOPatchHome(null);
  }

  public static File copyOPatchHome(File dstHome) throws IOException {
    return copyOPatchHome(null, dstHome);
  }

  public static File copyOPatchHome(File srcHome, File dstHome) throws IOException {
    // A null or nonexistent source falls back to the configured OPatch home instead of failing.
    if (srcHome == null || !srcHome.exists())
      srcHome = new File(getOPatchHomePath());
    // Destination rule: null creates a temp folder, a missing path is created, and an existing
    // non-directory is rejected; copyDependencies, copyClassFiles, copyJavaHome and copyOUI use
    // the same three cases.
    if (dstHome == null) {
      try {
        dstHome = createTempFolder("opatch-home", null);
      }
      catch (IOException e) {
        throw new OPatchException("Can not find destination opatch home.");
      }
    } else if (!dstHome.exists())
      dstHome.mkdirs();
    else if (!dstHome.isDirectory())
      throw new OPatchException("Parameters given are invalid.");
    // A true result from copyRecurse is treated as a copy failure and aborts with OPatchException.
    if (SystemCall.copyRecurse(srcHome, dstHome, false, false))
      throw new OPatchException("Errors occurred while copying files.");
    return dstHome;
  }

  public static File copyDependencies(Class<?> clazz) throws IOException {
    return copyDependencies(clazz, null);
  }

  public static File copyDependencies(Class<?> clazz, File dstDir) throws IOException {
    return copyDependencies(clazz, null, dstDir);
  }

  /**
   * Copies each existing file path reachable from clazz's class loader chain, and from the
   * manifests of the jars on it, into dstDir, keeping paths relative to limitDir.
   */
  public static File copyDependencies(Class<?> clazz, File limitDir, File dstDir) throws IOException {
    if (limitDir != null && (!limitDir.exists() || !limitDir.isDirectory()))
      throw new OPatchException("Parameters given are invalid.");
    if (dstDir == null) {
      try {
        dstDir = createTempFolder("opatch-dependencies", null);
      }
      catch (IOException e) {
        throw new OPatchException("Can not find destination folder.");
      }
    } else if (!dstDir.exists())
      dstDir.mkdirs();
    else if (!dstDir.isDirectory())
      throw new OPatchException("Parameters given are invalid.");

    Set<String> pathSet = new HashSet<String>();

    // Copy class path of the clazz Classloader
    getDependencies(clazz.getClassLoader(), limitDir, pathSet);

    // pathSet already excludes out-of-limit entries; the private copy applies the same prefix test
    // again before mapping each path.
    copyClassFiles(pathSet, limitDir, dstDir);
    return dstDir;
  }

  public static File copyClassFiles(String classpath) throws IOException {
    return copyClassFiles(classpath, null);
  }

  public static File copyClassFiles(String classpath, File dstDir) throws IOException {
    return copyClassFiles(classpath, null, dstDir);
  }

  /**
   * According to the classpath, copy the directories and jars which were on the classpath
   * into the given destination directory.
   * @param classpath
   * @param limitDir the root directory that need to limit to, can be null
   * @param dstDir
   * @return the destination directory
   * @throws IOException
   */
  public static File copyClassFiles(String classpath, File limitDir, File dstDir) throws IOException {
    if (classpath == null)
      throw new OPatchException("Parameters given are invalid.");
    // An empty classpath returns dstDir as given, possibly null, without creating any folder.
    if (classpath.isEmpty())
      return dstDir;
    if (limitDir != null && (!limitDir.exists() || !limitDir.isDirectory()))
      throw new OPatchException("Parameters given are invalid.");
    if (dstDir == null) {
      try {
        dstDir = createTempFolder("opatch-dependencies", null);
      }
      catch (IOException e) {
        throw new OPatchException("Can not find destination folder.");
      }
    } else if (!dstDir.exists())
      dstDir.mkdirs();
    else if (!dstDir.isDirectory())
      throw new OPatchException("Parameters given are invalid.");

    Set<String> pathSet = getClassFiles(classpath, limitDir);

    copyClassFiles(pathSet, limitDir, dstDir);
    return dstDir;
  }

  /**
   * Maps each source path to a destination path and copies it only if that destination does not
   * exist yet, so rerunning into the same folder skips items copied before.
   */
  private static File copyClassFiles(Set<String> pathSet, File limitDir, File dstDir) throws IOException {
    if (pathSet == null)
      throw new OPatchException("Parameters given are invalid.");
    if (pathSet.isEmpty())
      return dstDir;

    String dstDirPath = dstDir.getCanonicalPath();
    String replacePath = dstDirPath;
    String limitPath = limitDir == null ? null : limitDir.getCanonicalPath();
    // Regex metacharacters in the limit path are escaped so it matches literally as the
    // replaceFirst pattern. The same escaping on the destination works in the replacement string,
    // since a backslash there makes the next character literal; without a limit the destination's
    // path is used as it is.
    String limitPathRegex = limitPath == null ? null : limitPath
    .replace("\\", "\\\\")
    .replace(".", "\\.")
    .replace("*", "\\*")
    .replace("$", "\\$")
    .replace("+", "\\+")
    .replace("?", "\\?")
    .replace("|", "\\|")
    .replace("(", "\\(")
    .replace(")", "\\)")
    ;
    replacePath = replacePath == null ? null : replacePath
    .replace("\\", "\\\\")
    .replace(".", "\\.")
    .replace("*", "\\*")
    .replace("$", "\\$")
    .replace("+", "\\+")
    .replace("?", "\\?")
    .replace("|", "\\|")
    .replace("(", "\\(")
    .replace(")", "\\)")
    ;
    Iterator<String> iterator = pathSet.iterator();
    while (iterator.hasNext()) {
      String srcPath = iterator.next();
      // Entries outside the limit are skipped even when the caller has filtered already.
      if (limitPath != null && !srcPath.startsWith(limitPath))
        continue;
      String dstPath;
      // Without a limit the absolute path is nested under dstDir with its first ':' dropped:
      // C:\lib\a.jar goes to <dst>\C\lib\a.jar, and /opt/a.jar to <dst>//opt/a.jar, which File
      // normalises to <dst>/opt/a.jar. With a limit of /u01/db and dstDir
      // /u01/db/.patch_storage/oracle-home-10007, /u01/db/lib/a.jar becomes
      // /u01/db/.patch_storage/oracle-home-10007/lib/a.jar.
      if(limitPathRegex == null)
        dstPath = dstDirPath + File.separator + srcPath.replaceFirst(":","");
      else
        dstPath = srcPath.replaceFirst(limitPathRegex, replacePath);

      File dstFile = new File(dstPath);
      // An existing destination is left as it is, including a directory, whose contents are then
      // not merged with the source.
      if (!dstFile.exists()) {
        if (SystemCall.copyRecurse(new File(srcPath), dstFile, false, false))
          throw new OPatchException("Errors occurred while copying files.");
      }
    }
    return dstDir;
  }

  public static File copyJavaHome() throws IOException {
    return copyJavaHome(null);
  }

  public static File copyJavaHome(File dstHome) throws IOException {
    return copyJavaHome(null, dstHome);
  }

  /**
   * Same source fallback and destination rules as copyOPatchHome, using getJavaHomePath and a
   * java-home-* temp folder.
   */
  public static File copyJavaHome(File srcHome, File dstHome) throws IOException {
    if (srcHome == null || !srcHome.exists())
      srcHome = new File(getJavaHomePath());
    if (dstHome == null) {
      try {
        dstHome = createTempFolder("java-home", null);
      }
      catch (IOException e) {
        throw new OPatchException("Can not find destination Java home.");
      }
    } else if (!dstHome.exists())
      dstHome.mkdirs();
    else if (!dstHome.isDirectory())
      throw new OPatchException("Parameters given are invalid.");
    if (SystemCall.copyRecurse(srcHome, dstHome, false, false))
      throw new OPatchException("Errors occurred while copying files.");
    return dstHome;
  }

  public static File copyOUI() {
    return copyOUI(null);
  }

  public static File copyOUI(File dst) {
    return copyOUI(null, dst);
  }

  /**
   * Declares no IOException: failures, including a temp folder that cannot be created, surface as
   * OPatchException.
   */
  public static File copyOUI(File src, File dst) {
    if (src == null || !src.exists())
      src = new File(getOUIPath());
    if (dst == null) {
      try {
        dst = createTempFolder("oui", null);
      }
      catch (IOException e) {
        throw new OPatchException("Can not find destination oui.");
      }
    } else if (!dst.exists())
      dst.mkdirs();
    else if (!dst.isDirectory())
      throw new OPatchException("Parameters given are invalid.");
    if (SystemCall.copyRecurse(src, dst, false, false))
      throw new OPatchException("Errors occurred while copying files.");
    return dst;
  }

  /**
   * Copies the com.oracle jars of oracle_common/modules, listed in the installer jar's Class-Path
   * manifest, from the source Oracle home into <dstOracleHome>/oracle_common/modules. Errors while
   * reading the manifest are logged, not thrown; any other error is thrown.
   */
  public static File copyOracle_Common(File dstOracleHome) throws IOException{


    OLogger.printlnOnLog("OOP : Copying oracle_common related jars through custom approach");

    // Forward slashes are used on every platform; java.io.File accepts them on Windows as well.
    String pathSeparator = "/";
    String oracle_commonPath = dstOracleHome.toString()+pathSeparator+"oracle_common"+pathSeparator+"modules"+pathSeparator;
    File ocModulesdstPath = new File(oracle_commonPath);
    if(!ocModulesdstPath.exists())
      ocModulesdstPath.mkdirs();

    // The JVM classpath is used only to find the launcher jar; that jar's manifest lists the
    // modules to copy.
    String cp = System.getProperty("java.class.path");
    OLogger.printlnOnLog("OOP : Class path : "+cp);


    JarFile manifest_to_be_checked = null;
    ArrayList<String> tobeCopied = new ArrayList<String>();

    try{

      // Find the installer jar on the classpath and collect the oracle_common modules listed in its manifest

      String jarNameFromCP = "OraInstaller.jar";
      // Windows looks for installer-launch.jar with ';' between entries, other platforms for
      // OraInstaller.jar with ':'; the first entry whose text contains the name is taken, e.g.
      // /h/oui/jlib/OraInstaller.jar.
      String cpIdent = ":"; //separator of the class path entries
      if(OPatchEnv.isWindows()){
        jarNameFromCP = "installer-launch.jar";
        cpIdent = ";";
      }
      String[] cp_array = cp.split(cpIdent);
      String jar_manifest = "";
      for( String i_cp : cp_array ) {
        if (i_cp.contains(jarNameFromCP)) {
          jar_manifest = i_cp;
          break;
        }
      }
      OLogger.printlnOnLog("OOP : Jar Manifest to be checked : "+jar_manifest);
      // Any failure finding or reading the manifest is only logged, so the method goes on with
      // whatever entries were collected, possibly none, and still returns normally.
      try{  
        if( jar_manifest == null || jar_manifest == "" )
          throw new RuntimeException("OOP Error: unable to get the jar name from classpath");
        manifest_to_be_checked = new JarFile( jar_manifest );
        Manifest read_manifest = manifest_to_be_checked.getManifest();
        Attributes attr = read_manifest.getMainAttributes();
        String cp_manifest = attr.getValue("Class-Path");
        String[] entries_manifest = cp_manifest.split(" ");
        // Unanchored find, so an entry such as ../../oracle_common/modules/com.oracle.foo.jar
        // matches; the unescaped dots match any character.
        Pattern ptr = Pattern.compile(".*/oracle_common/modules/com.oracle.*.jar");
        for( String str : entries_manifest ) {
          Matcher m = ptr.matcher(str);
          if(m.find()){
            OLogger.printlnOnLog("OOP : to be copied : "+str);
            // Greedy match strips everything before the last oracle_common:
            // ../../oracle_common/modules/com.oracle.foo.jar becomes
            // oracle_common/modules/com.oracle.foo.jar, which is then resolved against
            // ORACLE_HOME.
            tobeCopied.add(str.replaceAll(".*.oracle_common","oracle_common"));
          }
        }
      }catch(Throwable t){ 
        OLogger.printStackTrace(t); 
      }		

      OLogger.printlnOnLog("OOP : Final list of jars that will be copied from oracle_common/modules");
      for(String str : tobeCopied){
        OLogger.printlnOnLog(str);
        // Each listed jar is taken from the running ORACLE_HOME and copied to the destination
        // modules folder.
        String jar_path = OPatchEnv.getOracleHome()+"/"+str;
        File jarName = new File(jar_path);
        SystemCall.copyRecurse(jarName,ocModulesdstPath, false);
        OLogger.printlnOnLog("OOP : copied : "+jarName+" to "+ ocModulesdstPath);
      }

      return dstOracleHome;
    }catch(Throwable t){
      // Any Throwable, checked ones included, is rethrown as a RuntimeException carrying only the
      // original message and stack trace.
      RuntimeException re = new RuntimeException(t.getMessage()); 
      re.setStackTrace(t.getStackTrace());
      throw re;
    }finally{
      // The launcher jar is closed on every path, failures included.
      if(manifest_to_be_checked != null) manifest_to_be_checked.close();
    }
  }   

  private static File createTempFolder(String foldername) throws IOException {
    return createTempFolder(foldername, null);
  }

  /**
   * Temp folders go under ORACLE_HOME/.patch_storage unless a usable parentDir is given; if
   * ORACLE_HOME cannot be read, the null parent makes this a relative .patch_storage in the
   * working directory.
   */
  private static File createTempFolder(String foldername, File parentDir) throws IOException {
    String oracleHomePath;
    try{
        oracleHomePath = OPatchEnv.getOracleHome();
    }catch(Exception e){
        oracleHomePath = null;
    }
    // A null or empty name becomes opatch-temp.
    if (foldername == null || foldername.isEmpty())
      foldername = "opatch-temp";
    else
      foldername.replace("/", "_").replace("\\", "_").replace(":", "");

    if (parentDir == null || !parentDir.exists() || !parentDir.isDirectory())
      parentDir = new File(oracleHomePath, ".patch_storage").getAbsoluteFile();

    OLogger.printlnOnLog("parentDir absolute path : "+parentDir);
    // Fails early when the parent is not writable, which also covers a parent that does not exist.
    if (!parentDir.canWrite()) {
      throw new IOException("Cannot create temp folder within " +
      parentDir.getAbsolutePath() + " which is not writable.");
    }
    StringBuffer folderName = new StringBuffer();

    OLogger.printlnOnLog(OLogger.INFO,"OOP: temporary stage directory :"+parentDir);
    // The name is base, dash, millis, then a random 0 to 399 with no separator: base oracle-home
    // with millis 1000 and draw 7 gives oracle-home-10007; deleteOOPStaleEntries matches on the
    // oracle-home, java-home and opatch-temp prefixes.
    folderName.append(foldername).append("-").append(System.currentTimeMillis()).append(new Random().nextInt(400));
    File tempFolder = new File(parentDir, folderName.toString());
    // An existing directory with the same name is reused rather than treated as a clash.
    if (!tempFolder.exists()) {
      if (!tempFolder.mkdirs()) {
        throw new IOException("Cannot create temp folder at " +
        tempFolder.getAbsolutePath());
      }
    } else if (!tempFolder.isDirectory())
      throw new IOException("Cannot create temp folder at " +
      tempFolder.getAbsolutePath() + " because existing location is not a directory.");
    // java.io.File removes a directory at JVM exit only if it is empty by then; stale folders with
    // the matching prefixes are also removed by deleteOOPStaleEntries when launchOOP runs.
    tempFolder.deleteOnExit();
    return tempFolder;
  }

  /**
   * Runs in the restarted process: when OOP_TEMP_OH names an existing folder and ORACLE_HOME
   * resolves, the classpath entries under ORACLE_HOME are copied to the same relative places in
   * the temp home; otherwise nothing happens.
   */
  public static void loadExternalLibs(String classpath) {
    String tempOracleHomePath = System.getenv(ENV_TEMP_ORACLE_HOME);
    File oracleHome = null;
    String oracleHomePath;
    try {
      oracleHome = new File(OPatchEnv.getOracleHome());
      oracleHomePath = oracleHome.getCanonicalPath();
    }
    catch (Exception e) {
      oracleHomePath = null;
    }

    if (tempOracleHomePath == null || tempOracleHomePath.isEmpty() || !new File(tempOracleHomePath).exists() || (oracleHomePath == null || oracleHomePath.isEmpty())) {
      return;
    }

    try {
      // copyClassFiles throws OPatchException itself for a null classpath; its IOExceptions are
      // rewrapped here as OPatchException.
      copyClassFiles(classpath, oracleHome, new File(tempOracleHomePath));
    }
    catch (IOException e) {
      throw new OPatchException("Errors occurred while copying class files during OOP.");
    }
  }

  /**
   * Without a usable OOP_TEMP_OH or ORACLE_HOME, the current java.class.path is returned and the
   * property is left unchanged.
   */
  public static String updateClassPath() {
    String tempOracleHomePath = System.getenv(ENV_TEMP_ORACLE_HOME);
    String oracleHomePath;
    try {
      File oracleHome = new File(OPatchEnv.getOracleHome());
      oracleHomePath = oracleHome.getCanonicalPath();
    }
    catch (Exception e) {
      oracleHomePath = null;
    }

    if (tempOracleHomePath == null || tempOracleHomePath.isEmpty() || !new File(tempOracleHomePath).exists() || (oracleHomePath == null || oracleHomePath.isEmpty())) {
      return System.getProperty("java.class.path");
    }

    // Regex for Windows...
    String oracleHomePathRegex = oracleHomePath
    .replace("\\", "\\\\")
    .replace(".", "\\.")
    .replace("*", "\\*")
    .replace("$", "\\$")
    .replace("+", "\\+")
    .replace("?", "\\?")
    .replace("|", "\\|")
    .replace("(", "\\(")
    .replace(")", "\\)")
    ;

    // The home path is escaped into a regex and quoteReplacement makes the temp path literal, so
    // with ORACLE_HOME /u01/db and OOP_TEMP_OH /t/oh the entry /u01/db/jlib/a.jar becomes
    // /t/oh/jlib/a.jar.
    return updateClassPath(oracleHomePathRegex, Matcher.quoteReplacement(tempOracleHomePath));
  }

  /**
   * Both arguments go straight to replaceFirst, so callers must pass a regex and an already
   * escaped replacement; the pattern is not anchored and its first match anywhere in each entry is
   * replaced.
   */
  public static String updateClassPath(String regex, String replacement) {
    // Modify Path in classpath
    String classpath = System.getProperty("java.class.path");
    StringBuffer newClassPath = new StringBuffer();
    String[] classFilePaths = classpath.split(File.pathSeparator);
    for (String classFilePath : classFilePaths) {
      String classFileAbsolutePath;
      try {
        // Entries are canonicalised first so they match the canonical home path; an entry that
        // cannot be resolved keeps its original text.
        classFileAbsolutePath = new File(classFilePath).getCanonicalPath();
      }
      catch (IOException e) {
        // If we can not know the real path of this, we can not handle it.
        newClassPath.append(classFilePath);
        newClassPath.append(File.pathSeparator);
        continue;
      }
      newClassPath.append(classFileAbsolutePath.replaceFirst(regex, replacement));
      newClassPath.append(File.pathSeparator);
    }

    // Every entry, the last included, is followed by a separator, and the result is written back
    // into java.class.path as well as returned.
    String newclasspath = newClassPath.toString();
    System.setProperty("java.class.path", newclasspath);
    return newclasspath;
  }

  /**
   * Builds the restart command and the environment script from the copied homes and writes it
   * beside the log files; no process is started here.
   */
  public static void invokeOPatch(File tempOracleHome, File tempOpatchHome, File tempJavaHome, Collection<String> args) throws IOException {
    if (tempOpatchHome == null || !tempOpatchHome.exists() || tempJavaHome == null || !tempJavaHome.exists())
      throw new OPatchException("Parameters given are invalid.");
    String opatchHomePath = tempOpatchHome.getCanonicalPath();
    // Find opatch script
    File opatchScriptFile;
    if (OPatchEnv.isWindows()) {
      // Each assignment inside the test leaves the script that was found in opatchScriptFile, with
      // the first name preferred when both exist.
      if ((!(opatchScriptFile = new File(opatchHomePath, FILE_OPATCH_SCRIPT + ".cmd")).exists()) && (!(opatchScriptFile = new File(opatchHomePath, FILE_OPATCH_SCRIPT + ".bat")).exists())) {
        throw new OPatchException("Can not find opatch executable script.");
      }
    } else {
      if ((!(opatchScriptFile = new File(opatchHomePath, FILE_OPATCH_SCRIPT)).exists()) && (!(opatchScriptFile = new File(opatchHomePath, FILE_OPATCH_SCRIPT + ".sh")).exists())) {
        throw new OPatchException("Can not find opatch executable script.");
      }
    }
    // Build commands to invoke OPatch
    StringBuffer command = new StringBuffer();
    command.append(opatchScriptFile.getCanonicalPath());
    String commandName = null;
    // The first argument is taken as the command name as is; -oop is dropped, -oh and its value
    // are dropped because -oh is added again below, and the value after -jre becomes the temp Java
    // home. E.g. apply -oop -oh /h -jre /j -x gives <script> apply -jre <tempJava> -x -oh
    // <ORACLE_HOME> -silent -restart. A trailing -oh or -jre with no value makes iterator.next()
    // throw NoSuchElementException.
    if (args != null && !args.isEmpty()) {
      Iterator<String> iterator = args.iterator();
      commandName = iterator.next();
      command.append(" ").append(commandName);
      while (iterator.hasNext()) {
        String arg = iterator.next();
        if (arg.equals("-oop"))
          continue;
        else if (arg.equals("-oh")) {
          iterator.next();
          continue;
        }
        command.append(" ").append(arg);
        if (arg.equals("-jre")) {
          // Replace the external JRE location to OOP temp folder
          command.append(" ").append(tempJavaHome.getCanonicalPath());
          iterator.next();
        }
      }
    }
    // -oh points at the original ORACLE_HOME, so the restarted run, launched from the copied
    // script, works on the real home.
    command.append(" -oh ").append(OPatchEnv.getOracleHome());

    // Apply and rollback commands are restarted in silent mode
    if (commandName != null && (commandName.equals("apply") || commandName.equals("rollback") || commandName.equals("napply") || commandName.equals("nrollback")))
      command.append(" -").append("silent");

    // -restart ends every command; apply, rollback, napply and nrollback also get -silent just
    // before it.
    command.append(" -").append("restart");

    String lineSeparator = System.getProperty("line.separator");
    StringBuffer envs = new StringBuffer();
    // Build script to set up the environment
    if (OPatchEnv.isWindows()) {
      // Windows script of set lines; the whole OOP_RESTART_CMD assignment is quoted so the spaces
      // in the command stay part of the value.
      envs.append("@echo off").append(lineSeparator);
      envs.append("set ").append("ORACLE_HOME").append("=").append(OPatchEnv.getOracleHome()).append(lineSeparator);
      envs.append("set ").append("PATH").append("=").append(getExecutablePath()).append(lineSeparator);
      envs.append("set ").append("JAVA_HOME").append("=").append(tempJavaHome.getCanonicalPath()).append(lineSeparator);
      envs.append("set ").append(ENV_TEMP_ORACLE_HOME).append("=").append(tempOracleHome.getCanonicalPath()).append(lineSeparator);
      envs.append("set \"").append(ENV_RESTART_CMD).append("=").append(command.toString()).append("\"");
    } else {
      // Unix script of plain assignments followed by export lines, with the restart command in
      // double quotes; only this branch also sets OOP_TEMP_JAVA and logs the script.
      envs.append("#!/bin/sh").append(lineSeparator).append(lineSeparator);
      envs.append("ORACLE_HOME").append("=").append(OPatchEnv.getOracleHome()).append(lineSeparator);
      envs.append("PATH").append("=").append(getExecutablePath()).append(lineSeparator);
      envs.append("JAVA_HOME").append("=").append(tempJavaHome.getCanonicalPath()).append(lineSeparator);
      envs.append(ENV_TEMP_ORACLE_HOME).append("=").append(tempOracleHome.getCanonicalPath()).append(lineSeparator);
      envs.append(ENV_TEMP_JAVA_HOME).append("=").append(tempJavaHome.getCanonicalPath()).append(lineSeparator);
      envs.append(ENV_RESTART_CMD).append("=\"").append(command.toString()).append("\"").append(lineSeparator).append(lineSeparator);
      envs.append("export ").append("ORACLE_HOME").append(lineSeparator);
      envs.append("export ").append("PATH").append(lineSeparator);
      envs.append("export ").append("JAVA_HOME").append(lineSeparator);
      envs.append("export ").append(ENV_TEMP_ORACLE_HOME).append(lineSeparator);
      envs.append("export ").append(ENV_TEMP_JAVA_HOME).append(lineSeparator);
      envs.append("export ").append(ENV_RESTART_CMD).append(lineSeparator);

      OLogger.printlnOnLog("OOP: envionment variables configured");
      OLogger.printlnOnLog(envs.toString());
    }
    // Write the script to temp file
    writeIntoTempFile(envs.toString());
  }

  /**
   * Writes content in the platform default charset to oop_temp.bat on Windows or oop_temp.out
   * elsewhere in the log folder of ORACLE_HOME, replacing any earlier script. On failure the file
   * is deleted and a console message is printed instead of throwing; the path is returned either
   * way, and invokeOPatch does not use it.
   */
  private static String writeIntoTempFile(String content)
  {
    String filePath=null;
    File file=null;
    try
    {
      // The script is written next to the OPatch log files
      filePath=OPatchEnv.getLogFileLocation(OPatchEnv.getOracleHome())+ File.separator +"oop_temp"+(OPatchEnv.isWindows()?".bat":".out");
      file=new File(filePath);
      file.createNewFile();

      try (FileOutputStream fos=new FileOutputStream(file,false))
      {
        fos.write(content.getBytes());
      }
    }
    catch(Exception e)
    {
      if (file != null && file.exists())
        file.delete();
      OLogger.printlnOnConsole("Errors occurred while operating oop temp file.");
    }
    return filePath;
  }

  /**
   * Only the causes of t are searched, not t itself; returns the first OPatchRestartException
   * found, or null when the chain ends without one.
   */
  public static OPatchRestartException getOPatchRestartExceptionFromCauseChain(Throwable t) {
    OPatchRestartException e = null;
    while (t != null && (t = t.getCause()) != null) {
      if (t instanceof OPatchRestartException) {
        e = (OPatchRestartException) t;
        break;
      }
    }
    return e;
  }

  /**
   * Removes folders under <home>/.patch_storage whose names start, ignoring case, with
   * opatch-temp, java-home or oracle-home; folders with other names are kept.
   */
  public static void deleteOOPStaleEntries(String oracleHomePath){
    OLogger.printlnOnLog("Delete the stale entries from home");
    String tempAppend = "/";
    if(OPatchEnv.isWindows())
      tempAppend = "\\";
    File path = new File(oracleHomePath+tempAppend+".patch_storage");
    File[] dirNames = path.listFiles(new FilenameFilter() {
      public boolean accept(File dirpath, String requiredName) {
        if (requiredName.toLowerCase().startsWith("opatch-temp")||requiredName.toLowerCase().startsWith("java-home")||requiredName.toLowerCase().startsWith("oracle-home")) {
          return true;
        }
        return false;
      }
    });
    // listFiles gives null when .patch_storage is missing or unreadable, and the loop then throws
    // NullPointerException, which launchOOP catches and logs.
    for(File f:dirNames){
      OLogger.printlnOnLog("Delete stale entry:"+f.getName());
      OPatchSessionHelper.deleteRecurse(f.getAbsolutePath());
    }
  }

  /**
   * Runs in the original process and does not return normally: on success it throws
   * OPatchRestartException with the temp ORACLE_HOME, OPatch home and Java home, which
   * getOPatchRestartExceptionFromCauseChain can recover from a wrapping exception.
   */
  public static void launchOOP() throws IOException {

    File srcJavaHome = new File(getJavaHomePath());
    File srcOPatchHome = new File(getOPatchHomePath());
    File srcOracleHome = new File(OPatchEnv.getOracleHome());
    String srcJavaHomePath = srcJavaHome.getCanonicalPath();
    String srcOPatchHomePath = srcOPatchHome.getCanonicalPath();
    String srcOracleHomePath = srcOracleHome.getCanonicalPath();

    //deleting OOP related stale entries
    try{
      // A cleanup failure is logged and does not stop the launch.
      deleteOOPStaleEntries(srcOracleHomePath);
      
    }catch(Exception e){
      OLogger.printlnOnLog("Deletion of OOP related stale entries is failed" +e.getMessage());
    }
    
    // Every copy is placed under this one oracle-home-* folder, except a Java home found outside
    // both the OPatch home and ORACLE_HOME.
    File dstOracleHome = createTempFolder("oracle-home");

    File dstOPatchHome = copyOPatchHome(new File(dstOracleHome, "OPatch"));

    File dstJavaHome = null;

    copyOUI(new File(dstOracleHome, "oui"));

    // Next Gen homes also need the oracle_common modules jars, unless the default flow was chosen
    if(OPatchEnv.getNotCustomOOPFlowForNG() == true){
      OLogger.printlnOnLog("OOP : Default OOP Flow");
    }
    else if(OPatchEnv.isNextGenHome() || OPatchEnv.isNextGen()) {
      OLogger.printlnOnLog("OOP : Custom OOP Flow");
      copyOracle_Common(dstOracleHome);
    }

    // Order matters: a JDK inside an OPatch home that lies inside ORACLE_HOME matches both
    // prefixes, and this first branch reuses the copy already made with the OPatch home, e.g.
    // /h/OPatch/jre maps to <temp>/OPatch/jre. A JDK elsewhere under ORACLE_HOME is copied to the
    // mirrored path, and any other goes to a separate java-home-* folder.
    if (srcJavaHomePath.startsWith(srcOPatchHomePath))
      dstJavaHome = new File(srcJavaHomePath.replace(srcOPatchHomePath, dstOPatchHome.getCanonicalPath()));
    else if (srcJavaHomePath.startsWith(srcOracleHomePath)) {
      dstJavaHome = copyJavaHome(srcJavaHome, new File(srcJavaHomePath.replace(srcOracleHomePath, dstOracleHome.getCanonicalPath())));
    } else {
      dstJavaHome = copyJavaHome(srcJavaHome, null);
    }

    // Classpath files under the original ORACLE_HOME are copied to the same relative place in the
    // temp home; those already present from the copies above are skipped because their
    // destinations exist.
    copyDependencies(OPatch.class, srcOracleHome, dstOracleHome);

    // Signal the caller to restart OPatch from the copied homes
    throw new OPatchRestartException(dstOracleHome, dstOPatchHome, dstJavaHome);
  }
}
