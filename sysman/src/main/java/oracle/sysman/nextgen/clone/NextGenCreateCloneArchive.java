/*
 * Builds a clone archive of an Oracle home: one or more jar files holding the home's files, plus
 * cloning.properties, a manifest, a permissions file and the classes of the CloneLauncher package.
 * runCreateCloneArchive drives a fixed sequence: initialize reads the options, validate checks the
 * archive path and free disk space, prepare sizes the package count and opens one JarHelper per
 * package, and createArchive walks the home and appends everything. Files are read from the
 * inventory's product directories, then inventory and .patch_storage, then any extra include
 * directories. Files matching a required pattern go to the first jar, and the rest are spread by
 * size across all jars. While walking, a permissions file is written to a temporary directory; it
 * and the other metadata are appended to the first jar last, and runCreateCloneArchive removes the
 * temporary directory when the run ends.
 */
package oracle.sysman.nextgen.clone;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryUtil;
import com.oracle.cie.gdr.utils.ACLPermissionUtil;
import com.oracle.cie.gdr.utils.POSIXPermissionUtil;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;
import com.oracle.glcm.installer.common.platform.PlatformHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.impl.InstallerBase;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oii.oiix.OiixResourceBundle;

/**
 * Main utility class for creating the Oracle Home archive for cloning.
 */
public class NextGenCreateCloneArchive extends InstallerBase
{
    private static final Logger _logger = Logger.getLogger(NextGenCreateCloneArchive.class.getName());
    /**
     * Joins alternatives into one regex; the default and user exclude patterns are combined with
     * it into a single alternation, which an entry name must match completely to be excluded.
     */
    private final String REGEX_OR_SEPARATOR = "|";

        /**
         * Bytes per megabyte; the maxArchiveSize option is given in megabytes and multiplied by
         * this.
         */
        private final long MB = 1024*1024L;  // 1MB
        /**
         * Used when maxArchiveSize is absent, unparsable or not positive: 4 × 1024 × 1 MB, that is
         * 4096 MB.
         */
        private final long DEFAULT_PACKAGE_SIZE = 4 * 1024 * MB;  // 4GB
        /**
         * When true, validate reports the disk check but does not fail when the archive location
         * has too little free space.
         */
        private boolean _ignoreDiskWarning = false;


    /**
     * Temporary file that the second walk in processElementsFromPath fills with permission
     * records; generatePermissionsFile appends it to the first jar as clone_permissions.
     */
    private File _clonePermissionsFile;
    /**
     * Working directory created by prepare for generated files and extracted classes;
     * runCreateCloneArchive deletes it when the run ends. It is static, so it is shared by every
     * use of the class.
     */
    private static File _tempDir;

    /**
     * Archive path as given; validate may make it absolute, and prepare rewrites it to the first
     * jar's path ending in .jar.
     */
    private String _archiveLoc;
    private String _oracleHome;
    /**
     * Comma separated directories, relative to the Oracle home, archived after the inventory
     * directories; the names are not trimmed.
     */
    private String _includeDirs;
    private File _oracleHomeFile;
    private File _archiveLocFile;
    
    /**
     * Matched with matches() against each file's path relative to the home with a leading
     * separator, so a pattern must cover that whole path.
     */
    private Pattern _excludePattern;
    
    /**
     * Total size in bytes of the home, set by getPackagesRequired during prepare and written to
     * cloning.properties.
     */
    private long _oracleHomeSize;
    /**
     * Per-jar size threshold in bytes, used both to compute the package count and to choose a jar
     * for each file.
     */
    private long _maxArchiveSize;
    private int _packages;
    /**
     * Bytes appended so far to each jar; index i tracks _jarHelpers.get(i). createArchive deletes
     * a numbered jar whose entry is still zero when the helpers are closed.
     */
    private long[] _packagersSize;

    /**
     * One writer per package: index 0 writes base.jar, and each index i ≥ 1 writes base_(i+1).jar.
     */
    private List<JarHelper> _jarHelpers;
    
    /**
     * Single instance handed out by getInstance, created lazily on the first call.
     */
    private static NextGenCreateCloneArchive _instance = null;

    /**
     * Registers the createCloneArchive and silent installer options as soon as the instance
     * exists, before initialize parses any arguments.
     */
    private NextGenCreateCloneArchive() {
        super("NextGen Create Clone Archive");
        OiixInstallUtil.setOption("oracle.installer.createCloneArchive");
        OiixInstallUtil.setOption("oracle.installer.silent");

        _logger.finest("Initializing the NextGenCreateCloneArchive class");
    }

    /**
     * Returns the shared instance, creating it on the first call; later calls get the same object
     * with the field values left by earlier runs.
     */
    public static NextGenCreateCloneArchive getInstance() {
        if (_instance == null)
            _instance = new NextGenCreateCloneArchive();
        return _instance;
    }
    
    /**
     * Lets the base class parse args first, then copies the parsed Inputs into fields. The inputs
     * are read even when parsing reports failure, and runCreateCloneArchive checks the returned
     * flag afterwards; a missing ORACLE_HOME throws here, before that check.
     */
    @Override
    public boolean initialize(String[] args) throws NextGenInstallerException
    {
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_PARSING_ARGS");
        boolean success = super.initialize(args);
        initialize(InputHandler.getInputs());
        return success;
    }

    /**
     * Initialize the valiables.
     * @param in Inputs
     * @throws NextGenInstallerException
     */
    private void initialize(Inputs in) throws NextGenInstallerException
    {
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_INITIALIZE_VARIABLES");
        // The exclude pattern is built first. The remaining values are copied into fields with no
        // check other than ORACLE_HOME being present.
        initExcludePattern(in.getStringValue("oracle.installer.excludeFilesPattern"), in.getStringValue("oracle.installer.ignoreDefaultExcludes"));
            //include dirs
            _includeDirs = in.getStringValue("oracle.installer.includeDirs");
            _logger.fine("Setting include directories to " + _includeDirs);
        // max archive size
            String maxSizeVal = in.getStringValue("oracle.installer.maxArchiveSize");
        // The default applies unless a positive whole number of megabytes is given. For example,
        // 2048 gives 2048 × 1 MB = 2 GB. "abc" logs a warning and leaves size at 0, and 0 or -5
        // also keep the 4096 MB default.
        _maxArchiveSize = DEFAULT_PACKAGE_SIZE;
            if (!StringUtil.isNullOrEmpty(maxSizeVal))
        {
                    long size = 0;
                        try
                        {
                            size = Long.parseLong(maxSizeVal);
                        }
                        catch (NumberFormatException e)
                        {
                            _logger.warning("Maximum archive size value could not be parsed. Setting value to default: " + DEFAULT_PACKAGE_SIZE);
                        }
                    if (size > 0)
                        _maxArchiveSize = size * MB;
        }
            _logger.fine("Setting maximum archive size to " + _maxArchiveSize);
            // oracle home
            String oracleHomeVal = in.getStringValue("ORACLE_HOME");
        // Surrounding whitespace is trimmed; a null or blank value fails initialization with a
        // NextGenInstallerException.
        _oracleHome = oracleHomeVal == null ? null : oracleHomeVal.trim();
        if (StringUtil.isNullOrEmpty(_oracleHome))
            throw new NextGenInstallerException("ORACLE_HOME variable was not provided or is invalid");
        _oracleHomeFile = new File(_oracleHome);
            _logger.fine("Setting Oracle Home to " + _oracleHome);
            // archive location
        _archiveLoc = in.getStringValue("oracle.installer.archiveLoc");
            _logger.fine("Setting archive location to " + _archiveLoc);
            String ignoreDiskWarningVal = in.getStringValue("oracle.installer.ignoreDiskWarning");
        // Boolean.parseBoolean is true only for "true" in any letter case; null or any other text
        // leaves the disk warning in force.
        _ignoreDiskWarning = Boolean.parseBoolean(ignoreDiskWarningVal);
        _logger.fine("Setting ignore disk warning to " + _ignoreDiskWarning);
    }
    /**
     * Obtain the number of packages required for the Oracle Home size.
     * @return
     */
    private int getPackagesRequired() {
        // Measures the whole home and divides by the per-jar limit, rounding up. With a 10 GB home
        // and the 4 GB default, 10/4 = 2.5 becomes 3 packages.
        _oracleHomeSize = OiixFileOps.getTotalFileSize(_oracleHomeFile, true);            
        double packagesDouble = (double)_oracleHomeSize/_maxArchiveSize;
        int packages = (int)Math.ceil(packagesDouble);
        
        // An empty home gives 0 packages, which is raised to 1 so there is a first jar to receive
        // the metadata.
        if (packages <= 0)
            return 1;
        return packages;        
    }

    
    /**
     * Initialize the exclude patterns to be used.
     * @param excludeVal Value of oracle.installer.excludeFilesPattern
     * @param ignoreDefaultVal  Value of oracle.installer.ignoreDefaultExcludes
     */
    private void initExcludePattern(String excludeVal, String ignoreDefaultVal)
    {
        // The platform defaults are used unless ignoreDefaultExcludes parses as true, and any
        // other value keeps them. The comma separated user patterns follow the defaults.
        boolean ignoreDefaultExclude = false;
        String exclude = "";
        
        ignoreDefaultExclude = Boolean.parseBoolean(ignoreDefaultVal);
        if (!ignoreDefaultExclude)
        {
            exclude = getDefaultExCludePatternString();
        }
        
        if (!StringUtil.isNullOrEmpty(excludeVal))
        {
            // User patterns are appended after the defaults with an OR separator, so a path is
            // excluded if it fully matches any one of them.
            exclude += REGEX_OR_SEPARATOR +  getExCludePatternStringWithOr(excludeVal);
        }

        _logger.fine("Setting exclude pattern to " + exclude);
        // Compiled once here and reused for every file visited; an invalid user regex raises
        // PatternSyntaxException from this call.
        _excludePattern = Pattern.compile(exclude);
    }

    /**
     * Default list of exclude patters.
     * @return
     */
    private String getDefaultExCludePatternString()
    {
        // Patterns are written against the path relative to the home with its leading separator,
        // for example /logs/server.log on Unix. The Windows list covers the same locations with
        // backslashes, each written as four backslashes in Java source so the regex sees one
        // escaped backslash.
        List<String> defaultPatterns = new ArrayList<String>();
        
        if (OiixPlatform.isUnix())
        {
            defaultPatterns.add("/logs/.*\\.log");
            defaultPatterns.add("/logs/.*\\.out");
            defaultPatterns.add("/logs/.*\\.error");
            defaultPatterns.add("/inventory/Scripts/prereq/log/.*");
            defaultPatterns.add("/inventory/backup/.*");
            // The .ouibak and py.class patterns contain no separator, so they match files at any
            // depth.
            defaultPatterns.add(".*\\.ouibak.*");
            defaultPatterns.add(".*py\\.class");
            defaultPatterns.add("/oracle_common/ccr/domainlocation\\.properties");
            defaultPatterns.add("/network/log/cgisock.*");
        }
        else
        {
            defaultPatterns.add("\\\\logs\\\\.*\\.log");
            defaultPatterns.add("\\\\logs\\\\.*\\.out");
            defaultPatterns.add("\\\\logs\\\\.*\\.error");
            defaultPatterns.add("\\\\inventory\\\\Scripts\\\\prereq\\\\log\\\\.*");
            defaultPatterns.add("\\\\inventory\\\\backup\\\\.*");
            defaultPatterns.add(".*\\.ouibak.*");
            defaultPatterns.add(".*py\\.class");
            defaultPatterns.add("\\\\oracle_common\\\\ccr\\\\domainlocation\\.properties");
            defaultPatterns.add("\\\\network\\\\log\\\\cgisock.*");
        }
        StringBuilder sb = new StringBuilder();
        for (String str : defaultPatterns)
        {
            sb.append(REGEX_OR_SEPARATOR);
            sb.append(str);
        }
    
        return sb.toString().replaceFirst("|", "");        
    }

    /**
     * Transform comma separated list into regex OR separated list.
     * @param excludePattern
     * @return
     */
    private String getExCludePatternStringWithOr(String excludePattern)
    {
        StringBuilder sb = new StringBuilder();
        
        // Splits on commas without trimming, so spaces around a comma become part of a pattern;
        // each piece is used as a regex exactly as written.
        for (String str : excludePattern.split(","))
        {
            sb.append(REGEX_OR_SEPARATOR);
            sb.append(str);
        }
        
        return sb.toString().replaceFirst("|", "");
    }

    /**
     * Validate input parameters.
     * @throws CloneException
     */
    private void validate() throws CloneException
    {
        // An archive path is required; a null or empty value stops the run before anything is
        // created.
        if (StringUtil.isNullOrEmpty(_archiveLoc))
        {
            String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_MISSING_ARCHIVELOC");
            throw new CloneException(msg);
        }

            _archiveLocFile = new File(_archiveLoc);
        // The archive path must not exist yet: an existing file or directory goes to the else
        // branch and fails as an invalid archive location.
        if (null != _archiveLocFile && !_archiveLocFile.exists())
        {
            // Checked here because the containment and size checks below read the home.
            if (!_oracleHomeFile.exists())
            {
                _logger.severe(StringUtil.getStackTrace(new Throwable()));
                String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_MISSING_ORACLEHOME", new String[] {_oracleHome});
                throw new CloneException(msg);
            }
            
            // Compares absolute path strings, so a path that begins with the home's path, for
            // example <home>/out/clone.jar, is refused.
            if (_archiveLocFile.getAbsolutePath().startsWith(_oracleHomeFile.getAbsolutePath()))
            {
                _logger.severe(StringUtil.getStackTrace(new Throwable()));
                    String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_ARCHIVELOC_IN_ORACLEHOME");
                throw new CloneException(msg);
            }
            
            File archiveParent = _archiveLocFile.getParentFile();
            // A relative archive location is resolved against the working directory, as the checks
            // above did.
            if (!_archiveLocFile.isAbsolute())
            {
                _archiveLocFile = _archiveLocFile.getAbsoluteFile();
                _archiveLoc = _archiveLocFile.getAbsolutePath();
                archiveParent = _archiveLocFile.getParentFile();
            }
            // Missing parent directories are created so that getUsableSpace, which reports 0 for a
            // path that does not exist, measures the target file system.
            if (!archiveParent.exists())
                archiveParent.mkdirs();
            
            // The whole home is measured, including files that the exclude pattern or the
            // directory selection later leave out.
            long sizeOracleHome = OiixFileOps.getTotalFileSize(_oracleHomeFile, true);            
            long usableSpaceArchiveLoc = archiveParent.getUsableSpace();

            String msg = null;
            // A negative usable space is treated as unlimited, so the comparison below cannot fail
            // on it.
            if (usableSpaceArchiveLoc < 0)
                usableSpaceArchiveLoc = Long.MAX_VALUE;
            
                msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_INFO_DISK_TO_ARCHIVE", new String[]{String.valueOf(sizeOracleHome)});
            _logger.info(msg);
            OiiolTextLogger.writeMessageToConsole(msg);

                msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_INFO_DISK_USABLE", new String[]{String.valueOf(usableSpaceArchiveLoc)});
            _logger.info(msg);
            OiiolTextLogger.writeMessageToConsole(msg);

                // With ignoreDiskWarning the check is only announced. Otherwise a 10 GB home with
                // 8 GB free, for example, stops the run here.
                if (_ignoreDiskWarning)
                    {
                        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_IGNORE_DISK_WARNING");
                    }
                else
                {
                    if (usableSpaceArchiveLoc < sizeOracleHome)
                     {
                    _logger.severe(StringUtil.getStackTrace(new Throwable()));
                        throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_DISK_SPACE_INSUFFICIENT"));
                    }
                }
        }            
        else
        {
            _logger.severe(StringUtil.getStackTrace(new Throwable()));
                String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_INVALID_ARCHIVELOC", new String[] {_archiveLocFile.getAbsolutePath()});
            throw new CloneException(msg);
        }
    }
    
    /**
     * Create the temporary directory and the jar helpers for the archive packages.
     * @throws IOException
     */
    private void prepare() throws IOException
    {
        // Must run after validate, which sets _archiveLocFile. Computes the package count, creates
        // the temporary directory and one JarHelper per package, and derives the jar names from
        // the archive path with any .jar suffix removed.
        _packages = getPackagesRequired();
        _packagersSize = new long[_packages];
            _jarHelpers = new ArrayList<JarHelper>();
        _tempDir = Files.createTempDirectory("oracleHome").toFile();
        _clonePermissionsFile = new File(_tempDir, "clone_permissions");
        String fileName = _archiveLocFile.getName();
        String parentDir = _archiveLocFile.getParent();
        // Example: archive /out/clone.jar with 3 packages gives the base /out/clone and the jars
        // /out/clone.jar, /out/clone_2.jar and /out/clone_3.jar. /out/clone without a suffix gives
        // the same names, and the suffix check ignores case.
        if (_archiveLocFile.getName().toLowerCase().endsWith(".jar"))
            fileName = fileName.substring(0, fileName.length() - 4);
        _archiveLoc = parentDir + File.separator + fileName;
            // The extra jars are numbered from 2, so the first jar keeps the plain base name.
            _packagersSize[0] = 0;
            _jarHelpers.add(new JarHelper(_archiveLoc+".jar", 1));
            for (int i = 1; i < _packages; i++) {
                _packagersSize[i] = 0;
                _jarHelpers.add(new JarHelper(_archiveLoc+"_"+(i+1)+".jar", 1));
            }
        // From here on _archiveLocFile names the first jar, which later messages and the cleanup
        // in createArchive use.
        _archiveLoc = _archiveLoc + ".jar";
        _archiveLocFile = new File(_archiveLoc);
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_ARCHIVE_LOCATION", new Object[] {_archiveLocFile});
    }

    /**
     * Main logic is to process each element of the ORACLE_HOME and append it to the archive. Also generate
     * the cloning.properties, MANIFEST file, the permissions file and add the main class that triggers the 
     * clone logic to the resulting jar.
     * @throws CloneException
     */
    private void createArchive() throws CloneException
    {
            // Order matters: processElements closes the permissions writer, so its content is
            // flushed before generatePermissionsFile appends it, and all metadata and classes go
            // to the first jar after the home's files.
            try
            {
        processElements();
        generatePropertyFile();
        generateManifestFile();
        generatePermissionsFile();  
                addExecutableClass();
            }
            catch (CloneException e)
            {
                // On failure the first jar is deleted and every size is reset to zero, so the
                // finally block below also deletes each numbered jar before the exception is
                // passed on.
                Delete.delete(_archiveLocFile);
                for (int i = 0; i < _packagersSize.length; i++) {
                    _packagersSize[i] = 0;
                }
                    throw e;
            }
            finally
            {
                // Runs on both success and failure: every helper is closed, and a jar that
                // received no bytes is removed. For the helper at index 1 the computed path is
                // base_2.jar, the name prepare gave it.
                try {
                    int index = 0;
                    for (JarHelper helper : _jarHelpers){
                        helper.close();
                        if (_packagersSize[index] == 0){
                            String fileName = _archiveLocFile.getName();
                            if (_archiveLocFile.getName().toLowerCase().endsWith(".jar"))
                                fileName= fileName.substring(0,fileName.length() - 4);
                            String filePath = _archiveLocFile.getParent() + File.separator + fileName;
                            filePath += "_" + (index+1) +".jar";
                            File jar = new File(filePath);
                            jar.delete();
                        }
                        index++;
                    }
                }
                catch (IllegalArgumentException e) {
                    // An IllegalArgumentException raised while closing or cleaning up is reported
                    // as a CloneException.
                    throw new CloneException(e);
                }
            }
    }
    
    /**
     * Process the elements of the ORACLE_HOME. These elements can be from the inventory, or from EXTRA directories
     * specified in the _includeDirs.
     * @throws CloneException
     */
    private void processElements() throws CloneException
    {
        // The permissions file is opened once, in UTF-8, for the whole walk and is closed after
        // both directory sets are done; an IOException on it is reported as denied access to that
        // file.
        try (Writer wr = new OutputStreamWriter(new FileOutputStream(_clonePermissionsFile), StandardCharsets.UTF_8);
                        BufferedWriter bw = new BufferedWriter(wr);
                        PrintWriter pw = new PrintWriter(bw))
                {

                // The inventory is processed completely before any of the includeDirs.
            getOUIInstalledFiles(pw);
            getIncludedDirs(pw);
                }
                catch (IOException e)
                {
            String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_PERMISSIONS_ACCESS_DENIED", new String[] {_clonePermissionsFile.getAbsolutePath()});
            throw new CloneException(msg);
                }
    }

    /**
     * Generate cloning.properties file and append it to the first archive jar. This will happen after the ORACLE_HOME
     * contents have been put into the archive.
     * @throws CloneException
     */
    private void generatePropertyFile() throws CloneException
    {
            // Records the running Java version, the home directory's name and the size measured
            // during prepare; if prepare has not run, ORACLE_HOME_SIZE is 0.
            String java_version = System.getProperty("java.version");

        Properties props = new Properties();
            props.setProperty("JAVA_VERSION", java_version);
            props.setProperty("ORACLE_HOME_NAME", _oracleHomeFile.getName());
            props.setProperty("ORACLE_HOME_SIZE", _oracleHomeSize+"");
            
            // The properties are first stored to a file in the temporary directory, because
            // JarHelper.append is given a File.
            try (FileOutputStream fos = new FileOutputStream(_tempDir + File.separator + "cloning.properties"))
                {
            props.store(fos, "Packaging properties.");
                }
                catch (IOException e)
                {
                    String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_CREATION_PROPERTIES", new String[] {"cloning.properties"});
                    throw new CloneException(msg);
                }

            try
            {
            File propsFile = new File(_tempDir, "cloning.properties");
            // Only the first jar receives cloning.properties.
            _jarHelpers.get(0).append("cloning.properties", propsFile);
            }
            catch (IOException e)
            {
                String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_PROPERTIES", new String[] {"cloning.properties"});
                throw new CloneException(msg);
            }
    }
    
    /**
     * Genreate and add the Manifest file to the first archive jar.
     * @throws CloneException
     */
    private void generateManifestFile() throws CloneException
    {
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GENERATE_MANIFEST");
        // CloneManifest writes META-INF/MANIFEST.MF under the temporary directory, and that file
        // is then appended under the standard manifest entry name.
        CloneManifest cm = new CloneManifest();
        try
        {
            cm.createManifestForCloneInTmpFolder(_tempDir);
        }
        catch (IOException e)
        {
            throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_CREATION_MANIFEST", new String[] {_tempDir.getAbsolutePath()}));
        }
        
        try
        {
            File metaInfPath = new File(_tempDir, "META-INF");
            File manifest = new File(metaInfPath, "MANIFEST.MF");
            _jarHelpers.get(0).append(JarFile.MANIFEST_NAME, manifest);
        }
        catch (IOException e)
        {
            throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_MANIFEST"));
        }
    }
    
    /**
     * Add the permissions file to the clone jar.
     * @throws CloneException
     */
    private void generatePermissionsFile() throws CloneException
    {       
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GENERATE_PERMISSIONS_FILE");

            try
            {
            // Appends the file written during processElements, whose writer has already been
            // closed.
            _jarHelpers.get(0).append("clone_permissions", _clonePermissionsFile);
            }
            catch (IOException e)
            {
                throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_PERMISSIONS"));
            }
        }

    /**
     * Append the files of the CloneLauncher package to the clone jar. Only the entries under that package
     * are added since the other classes are not needed.
     * @throws CloneException
     */
    private void addExecutableClass() throws CloneException
    {
        // FIRST, dump classes, to be then added to jar
        ClassLoader classLoader = NextGenCreateCloneArchive.class.getClassLoader();
        // Turns the CloneLauncher package name into a resource path, for example a.b.c becomes
        // a/b/c, which is also the prefix of its jar entries.
        String pack = CloneLauncher.class.getPackage().getName().replaceAll("[.]", "/");
        URL url = classLoader.getResource(pack);
        ArrayList<File> added = new ArrayList<File>();

        try
        {
            URLConnection connection = url.openConnection();
            // Classes are extracted only when the package was loaded from a jar; for any other
            // kind of URL nothing is extracted, and nothing is appended below.
            if (connection instanceof JarURLConnection)
            {
                JarURLConnection conn = (JarURLConnection) connection;
                JarFile jarFile = conn.getJarFile();
                for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();)
                {
                    JarEntry je = e.nextElement();
                    // Only entries whose names start with the package path are used.
                    if (!je.getName().startsWith(pack))
                    {
                        continue;
                    }
                    // Each entry is written under the temporary directory at its jar path, with
                    // directories created as needed, and the extracted files are remembered for
                    // the second step.
                    File f = new File(_tempDir, je.getName());
                    if (je.isDirectory())
                    {
                        if (!f.exists())
                            f.mkdirs();
                        continue;
                }
                    else
                    {
                        added.add(f);
                        //extract jar entry to disk into the temporary directory
                        f.getParentFile().mkdirs();
                        CloneLauncher.extract(jarFile, je, f);
                    }
                }
            }
        }
        catch (IOException e)
        {
            String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_CLASSES", new String[] {_archiveLocFile.getAbsolutePath()});
            throw new CloneException(msg);
        }

        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_ADD_JAR_TO_CLASS");

        // SECOND, add to archive
        try
            {
            for (File outFile: added)
            {
                // The entry name is the package path plus the bare file name.
                _jarHelpers.get(0).append(pack + '/' + outFile.getName(), outFile);
                }
        }
        catch (IOException e)
        {
            throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_MAIN_CLASS"));
        }

        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_ARCHIVE_CREATED_SUCCESSFULLY", new Object[]{_archiveLocFile.getAbsolutePath()});
    }

    /** Get the folders and files under the --includeDirs option provided and add their elements to the archive.
     * @param printWriter
     * @throws CloneException
     */
    private void getIncludedDirs(PrintWriter printWriter) throws CloneException
    {
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GETTING_TOPDIRS");
            // Without include directories nothing extra is archived. Each comma separated name is
            // resolved against the home; missing names and symbolic links are logged as missing
            // and skipped, and the rest are walked with the oracleHome entry prefix.
            if (!StringUtil.isNullOrEmpty(_includeDirs))
            {
                String[] dirs = _includeDirs.split(",");
                    for (String dir : dirs)
                    {
                    File dirPath = new File(_oracleHomeFile, dir);
                        if (dirPath.exists() && (!Files.isSymbolicLink(dirPath.toPath())))
                        {
                            writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_PROCESSING_DIR", new Object[] { dir });
                            processElementsFromPath(dirPath, "oracleHome", printWriter);
                        }
                        else
                        {
                            _logger.warning("Top level dir: " + dir + " doesn't exists");
                        }
                    }
            }
    }
    
    /**
     * Recursively add the product directories listed in the inventory, plus the inventory and .patch_storage
     * directories, to the archive. Files are spread over separate packs in case they exceed the maximum
     * archive size.
     * @param printWriter
     * @throws CloneException
     */
    private void getOUIInstalledFiles(PrintWriter printWriter) throws CloneException
    {
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GETTING_OUI_FILES");
        
        Set<String> topDirs = new TreeSet<String>();
        try
        {
            // Product directories come from the home's inventory; a failure to read it stops the
            // archive with the home named in the message.
            InventoryUtil invUtil = new InventoryUtil(_oracleHomeFile);
            topDirs = invUtil.getProductDirectories(true);
        }
        catch (InventoryException e)
        {
            throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_RETRIEVE_TOP_PRODUCTS", new String[] {_oracleHome}));
        }
        
        // inventory and .patch_storage are added to whatever the inventory lists; adding a name
        // that is already present has no effect, since topDirs is a Set.
        topDirs.add("inventory");
        topDirs.add(".patch_storage");
        
        for (String dir : topDirs)
        {
            File dirToProcess = new File(_oracleHomeFile, dir);
            // Directories that do not exist or are symbolic links are skipped without a log
            // message, unlike in getIncludedDirs.
            if (dirToProcess.exists() && (!Files.isSymbolicLink(dirToProcess.toPath())))
            {
                writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_PROCESSING_DIR", new Object[] {dir});
            processElementsFromPath(dirToProcess, "oracleHome", printWriter);
            }
        }
    }
    
    /**
     * Recursively add the path element to the archive. All files below will also be added.
     * @param path File path.
     * @param entryNamePrefix
     * @param printWriter
     * @throws CloneException
     */
    private void processElementsFromPath(File path, final String entryNamePrefix, final PrintWriter printWriter) throws CloneException
    {
        try
        {

            // The required pattern lists paths whose files go to the first jar regardless of size:
            // shared modules, the oui bin, lib and modules directories, both inis directories and
            // oui/oraparam.ini, plus the EXT_CLASSPATH entries of that ini. The ini must exist, or
            // the IOException ends this directory with an error.
            String ext = getExtClasspathPattern();
            String pattern = "oracleHome/oracle_common/modules/.*|oracleHome/oui/bin/.*|oracleHome/oui/lib/.*|oracleHome/oui/modules/.*|oracleHome/oui/inventory/inis/.*|oracleHome/inventory/inis/.*|oracleHome/oui/oraparam.ini";

            if (null != ext)
                {
                    pattern = pattern + "|" + ext;

                }

            final Pattern executableFilesPattern = Pattern.compile(pattern);

            Path p = Paths.get(path.getAbsolutePath());
                
            // First pass: adds only files that match the required pattern, so they reach the first
            // jar before any other file.
            FileVisitor<Path> fvRequired = new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    // The walk does not follow links, so symbolic links, including links to
                    // directories, reach visitFile and are skipped here.
                    if (Files.isSymbolicLink(file))
                    {
                        return FileVisitResult.CONTINUE;
                    }                    
                
                    String FS = "";
                    if (!StringUtil.isNullOrEmpty(entryNamePrefix))
                        FS = File.separator;

                    // Example on Unix with home /u01/oh: /u01/oh/logs/a.log gives /logs/a.log,
                    // which the default exclude pattern matches. A kept file /u01/oh/oui/bin/x
                    // becomes the entry oracleHome/oui/bin/x after the prefix and slash
                    // conversion.
                    String entryName = FS + Paths.get(_oracleHome).relativize(file).toString();
                    Matcher m = _excludePattern.matcher(entryName);
                    
                    if (!m.matches())
                    {
                        entryName = entryNamePrefix + entryName;
                        // Backslashes become forward slashes, so Windows paths produce the same
                        // entry names as Unix ones and can match the slash-based required pattern.
                        entryName = entryName.replace('\\', '/');
                        addFileToFirstJar(file.toFile(), entryName, executableFilesPattern);
                    }            
                    return FileVisitResult.CONTINUE;
                }
            };

            // Second pass: appends each non-excluded file that does not match the required pattern
            // to a jar chosen by size, and writes a permission record for every non-excluded file,
            // required ones included.
            FileVisitor<Path> fvAll = new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    if (Files.isSymbolicLink(file))
                    {
                        return FileVisitResult.CONTINUE;
                    }                  
                
                    String FS = "";
                    if (!StringUtil.isNullOrEmpty(entryNamePrefix))
                        FS = File.separator;
                
                    String entryName = FS + Paths.get(_oracleHome).relativize(file).toString();
                    Matcher m = _excludePattern.matcher(entryName);
                    
                    if (!m.matches())
                    {
                        entryName = entryNamePrefix + entryName;
                        entryName = entryName.replace('\\', '/');
                        addFileToJarFilesList(file.toFile(), entryName, executableFilesPattern);
                        
                        // Records are written only for the oracleHome prefix, which both callers
                        // pass.
                        if (entryNamePrefix.equals("oracleHome"))
                        {
                            // strip the "oracleHome" prefix, keeping the leading separator
                            String fileName = entryName.substring("oracleHome".length());
                            String permission = "";
                            if (OiixPlatform.isUnix())
                            {
                                permission = POSIXPermissionUtil.getPermissions(file.toFile());
                                // Each record is the permission text, then ###, then the path
                                // relative to the home with a leading slash, such as
                                // ###/oui/bin/x. On Windows one record is written per ACL entry,
                                // so a file can have several lines.
                                printWriter.println(permission+"###"+fileName);
                            }
                            else
                            {
                                List<AclEntry> entries = ACLPermissionUtil.getPermissions(file);
                                for (AclEntry entry: entries)
                                {
                                    permission = entry.toString();
                                    printWriter.println(permission+"###"+fileName);
                                }
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            };
            try
            {

                // The first pass covers the whole tree before the second starts, so the tree is
                // walked twice.
                Files.walkFileTree(p, fvRequired);
                Files.walkFileTree(p, fvAll);
                
            }
            catch (IOException e) {
                // A walk failure is reported with the directory and the I/O message.
                String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_DIR", new String[] {path.getAbsolutePath(), e.getMessage()});
                  throw new CloneException(msg);
                }

        }
        catch (Exception e)
        {
            // Any other exception in this method, such as a missing oraparam.ini or an
            // EXT_CLASSPATH value that is not a valid regex, is reported with the directory and
            // the exception message.
            String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_ELEMENT", new String[] {path.getAbsolutePath(), e.getMessage()});
            throw new CloneException(msg);
        }
    }

    /**
     * Append the file to the first jar if it matches the required files pattern. An oraparam.ini file
     * gets an empty EXT_CLASSPATH filled in before it is checked, and is restored after it is appended.
     * @param file
     * @param entryName
     * @param executableFilesPattern
     * @throws IOException 
     */
        private void addFileToFirstJar(File file, String entryName, Pattern executableFilesPattern) throws IOException
        {
            // Matched against the full entry name, for example oracleHome/oui/bin/x.
            Matcher m = executableFilesPattern.matcher(entryName);

            // oraparam.ini is edited in place before it is archived: its permissions are opened
            // up, an empty EXT_CLASSPATH line gets the combined value from inventory/inis, and the
            // original lines and permissions are put back in the finally block below. This happens
            // for each oraparam.ini the first pass visits, whether it matches or not.
            if (file.getName().contentEquals("oraparam.ini")){
                List<String> fileContent = new ArrayList<>();
                BufferedReader reader = null;
                BufferedWriter writer = null;
                String prevPermsUnix = "";
                List<Boolean> prevPerms = new ArrayList<>();
                List<String> backupLines;

                try {
                    // On Unix the mode is saved and then set to 755. Elsewhere the readable and
                    // writable flags are saved at indexes 0 and 1 and turned on if they were off.
                    if (PlatformHelper.isUnix()) {
                        prevPermsUnix = POSIXPermissionUtil.getPermissions(file);
                        POSIXPermissionUtil.setPermissions(file.toPath(),"755");
                    }
                    else {
                        if (file.canRead()){
                            prevPerms.add(true);
                        }
                        else {
                            file.setReadable(true);
                            prevPerms.add(false);
                        }

                        if (file.canWrite()) {
                            prevPerms.add(true);
                        } else {
                            file.setWritable(true);
                            prevPerms.add(false);
                        }
                    }

                    // The original lines are kept for the restore below before the file is
                    // rewritten.
                    backupLines = Files.readAllLines(Paths.get(file.getAbsolutePath()));
                    reader = new BufferedReader(new FileReader(file));
                    String line;
                    while((line = reader.readLine()) != null) {
                        // Only a line that is exactly EXT_CLASSPATH= with nothing after it,
                        // ignoring surrounding whitespace, is filled; a line with a value is
                        // copied as is. With inis values a.jar and b.jar, the line becomes
                        // EXT_CLASSPATH=a.jar,b.jar.
                        if (line.startsWith("EXT_CLASSPATH=") && line.trim().split("=",2)[1].isEmpty()) {
                            fileContent.add(line.replace("EXT_CLASSPATH=","EXT_CLASSPATH=".concat(calculateExtClasspath())));
                        }
                        else {
                            fileContent.add(line);
                        }
                    }

                    // The whole file is rewritten with the possibly changed lines, each ended with
                    // the platform line separator.
                    writer = new BufferedWriter(new FileWriter(file));
                    for(String updatedLine : fileContent) {
                        writer.write(updatedLine);
                        writer.newLine();
                    }
            } finally {
                    try {
                        if (reader != null) reader.close();
                        if (writer != null) writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Appended only when it matches the required pattern; the size added to the first
                // jar is that of the rewritten file.
                long fileSize = OiixFileOps.getTotalFileSize(file, true);
                try {
                    if (m.matches())
                    {
                        _jarHelpers.get(0).append(entryName, file);
                        _packagersSize[0] += fileSize;
                    }
                } finally {
                    // Restore backup of oraparam.ini file, whether or not it was appended
                    Path target = Paths.get(file.getAbsolutePath());
                    try {
                        // The saved lines are written back and the saved permissions reapplied; a
                        // failure here is printed to standard error and not rethrown.
                        Files.write(target, backupLines);
                        if (PlatformHelper.isUnix()) {
                            POSIXPermissionUtil.setPermissions(file.getPath(),prevPermsUnix);
                        }
                        else {
                            file.setReadable(prevPerms.get(0));
                            file.setWritable(prevPerms.get(1));
                        }
                    } catch (IOException e) {
                        System.err.println("An error occurred while restoring oraparam.ini from backup: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Other files go to the first jar only if they match the required pattern, and the
                // rest are left for the second pass.
                long fileSize = OiixFileOps.getTotalFileSize(file, true);
                if (m.matches())
                {
                    _jarHelpers.get(0).append(entryName, file);
                    _packagersSize[0] += fileSize;
                }
            }
    }

    /**
     * Append a file that does not match the required files pattern to the first jar with room for it.
     * Files larger than the maximum archive size, or that fit in no jar, go to the jar with the lowest size.
     * @param file
     * @param entryName
     * @param executableFilesPattern
     * @throws IOException
     */
        private void addFileToJarFilesList(File file, String entryName, Pattern executableFilesPattern) throws IOException
        {
            Matcher m = executableFilesPattern.matcher(entryName);
            long fileSize = OiixFileOps.getTotalFileSize(file, true);
            // Required files were already put into the first jar by the first pass, so only files
            // that do not match are placed here.
            if (!m.matches())
            {
                    // A file larger than the limit fits in no jar. For example, with sizes [3 GB,
                    // 1 GB, 2 GB] a 5 GB file goes to the second jar, which then holds 6 GB.
                    if (fileSize > _maxArchiveSize) {
                        // Append file in the jar with lowest size in this case
                        long lowestSize = _packagersSize[0];
                        int lowestJar = 0;
                        for (int i = 1; i < _packagersSize.length; i++) {
                            if (_packagersSize[i] < lowestSize) {
                                lowestJar = i;
                                lowestSize = _packagersSize[i];
                            }
                        }
                        _jarHelpers.get(lowestJar).append(entryName, file);
                        _packagersSize[lowestJar] += fileSize;
                    }
                    else {
                        // Append file to the first .jar with space
                        // so that the maximum archive size is not exceeded; with no jar of room
                        // left it goes to the one holding the fewest bytes
                        int lowestJar = 0;
                        boolean appended = false;
                        // Takes the first jar where the file keeps the total strictly below the
                        // limit. With a 4 GB limit and sizes [3.5 GB, 1 GB], a 1 GB file skips the
                        // first jar (4.5 GB) and goes to the second (2 GB). The jar with the
                        // fewest bytes is tracked as the loop runs.
                        for (int i = 0; i < _packagersSize.length; i++) {
                            long currentSize = _packagersSize[i];
                            // The comparison is strict, so a file that would bring a jar to
                            // exactly the limit is not put there.
                            if ((currentSize+fileSize) < _maxArchiveSize) {
                                _jarHelpers.get(i).append(entryName, file);
                                _packagersSize[i] += fileSize;
                                appended = true;
                                break;
                            }
                            if (currentSize < _packagersSize[lowestJar])
                                lowestJar = i;
                        }
                        // No jar had room. With sizes [3.5 GB, 3.8 GB] and a 0.6 GB file, both
                        // totals exceed 4 GB, so the file goes to the first jar, which holds fewer
                        // bytes.
                        if (!appended) {
                            _jarHelpers.get(lowestJar).append(entryName, file);
                            _packagersSize[lowestJar] += fileSize;
                        }
                    }
            }
    }

    /**
     * Returns the EXT_CLASSPATH value of /oui/oraparam.ini as a regex, with its comma separated values
     * in the form oracleHome/<path1>|oracleHome/<path2>|oracleHome/<path3>, or null if it is not set.
     * @return
     * @throws IOException
     */
        private String getExtClasspathPattern() throws IOException
        {
            // Reads oui/oraparam.ini as a Java properties file, and a missing file throws.
            // EXT_CLASSPATH=lib/a.jar,lib/b.jar becomes oracleHome/lib/a.jar|oracleHome/lib/b.jar,
            // adding those paths to the required pattern.
            File iniFile = new File(_oracleHomeFile, "oui/oraparam.ini");

            Properties prop = new Properties();

            try (InputStream input = new FileInputStream(iniFile))
            {
                prop.load(input);
            }

            String ext = prop.getProperty("EXT_CLASSPATH");
            // An absent or empty value returns null, and the caller leaves the required pattern
            // unchanged.
            if (StringUtil.isNullOrEmpty(ext))
                return null;
            return "oracleHome/" + ext.replace(",", "|oracleHome/");
    }

    /**
     * Write into the console by using context aware messages.
     * @param key message key.
     * @param args arguments.
     */
    private void writeToConsole(String key, Object... args)
    {
        // Resolves the message key with the arguments, then sends the same text to the log at info
        // level and to the console.
        String msg = OiixResourceBundle.getString(key, args);
        _logger.info(msg);
        OiiolTextLogger.writeMessageToConsole(msg);
    }
    
    /**
     * Joins the EXT_CLASSPATH values of the regular files directly inside inventory/inis with
     * commas, in the order listFiles returns them. Files without the property or with an empty
     * value add nothing. A missing directory or no values give an empty string, and a read failure
     * is rethrown unchecked.
     */
    private String calculateExtClasspath() {
        String newExtClasspath = "";
        File inisFolder = new File(_oracleHomeFile, "inventory/inis");
        if (inisFolder.isDirectory()) {
            File[] listOfFiles = inisFolder.listFiles();
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    if (file.isFile()) {
                        try (InputStream iniStream = new FileInputStream(file)) {
                            Properties properties = new Properties();
                            properties.load(iniStream);
                            if (!StringUtil.isNullOrEmpty(properties.getProperty("EXT_CLASSPATH"))) {
                                if (newExtClasspath.isEmpty())
                                    newExtClasspath = newExtClasspath.concat(properties.getProperty("EXT_CLASSPATH"));
                                else
                                    newExtClasspath = newExtClasspath.concat("," + properties.getProperty("EXT_CLASSPATH"));
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        if (StringUtil.isNullOrEmpty(newExtClasspath))
            return "";
        else
            return newExtClasspath;
    }
    
    /**
     * Runs one archive creation and exits the JVM with its code: 0 on success or -1 on failure.
     */
    public static void main(String [] args) {
        NextGenCreateCloneArchive packer = getInstance();
        int exitCode = packer.runCreateCloneArchive(args);
        System.exit(exitCode);
    }
    
    public int runCreateCloneArchive(String [] args) {
        // The steps run in a fixed order: initialize fills the fields, validate makes the archive
        // path absolute and checks space, prepare opens the jars, and createArchive fills them.
        int exitCode = 0;
        try
        {
            // A failure to set up logging is ignored, and the run continues.
            OUILogManagerFactory.getInstance().setupLogging("NextGenCreateCloneArchive");
        }
        catch (Exception e)
        {}
        
        try
        {
            // A false result from argument parsing becomes a failure carrying the parse error
            // message.
            if (!initialize(args))
                throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_SEVERE_FAIL_PARSING"));
            
            validate();
            prepare();
            createArchive();
        }
        catch (Exception e)
        {
            // Any exception ends the run with its message written to the log and the console, and
            // exit code -1.
            _logger.severe( e.getMessage());
            OiiolTextLogger.writeMessageToConsole(e.getMessage());
            exitCode =-1;
        }
        finally {
            // The temporary directory is removed on both success and failure; it stays null when
            // the run stopped before prepare created it.
            if (_tempDir != null) {
                Delete.delete(_tempDir);
            }
        }
        return exitCode;
    }

}
