/*
 * Builds an OipchLinuxOS describing the running Linux host. createOS makes a fresh OipchLinuxOS in
 * m_oLinuxOS, and updateOSInfo then fills it in turn with the platform id, name and architecture,
 * the vendor and version, the installed packages, the kernel parameters and the glibc version, so
 * every private update method relies on createOS having set that field first. The vendor is the
 * first entry of the LinuxVendors.xml list under the prereq location whose /etc/<vendor>-release
 * file exists or whose name matches the ID in /etc/os-release. Versions come from lsb_release, the
 * release file and rpm output, and the package list comes from rpm or apt output cached as
 * pkginfo.txt in the scratch path.
 */
package oracle.sysman.oip.oipc.oipch;

import com.oracle.cie.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import oracle.sysman.oii.oiic.OiicSystemPropertyOps;
import oracle.sysman.oii.oiil.OiilNativeException;
import oracle.sysman.oii.oiip.osd.unix.OiipuUnixOps;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixPathOps;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oix.oixd.OixdDOMReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 *  Class that gathers Linux operating system information
 *  This class extends OipchOSCreator and does Linux specific operations 
 */
public class OipchLinuxOSCreator extends OipchOSCreator {
  private static final Logger _logger = Logger.getLogger(OipchLinuxOSCreator.class.getName());

  private static final String LINUX_VENDOR_LIST_FILE = "LinuxVendors.xml";
  private static final String PKGINFO_FILE = "pkginfo.txt";
  /**
   * Prints one line per installed package as name, epoch:version-release and architecture
   * separated by spaces, the layout that OipchLinuxPackageReader.readPackageDetails(String) splits
   * on whitespace.
   */
  private static final String PKGINFO_SCRIPT =
    "/bin/rpm -qa --queryformat \"%{NAME} %{EPOCH}:%{VERSION}-%{RELEASE} %{ARCH}\n\"";

  /**
   * Used instead of the rpm query when /etc/os-release gives an ID listed in
   * SUPPORTED_APT_BASED_DISTROS; the apt overload of the package reader skips the first line of
   * this output.
   */
  private static final String PKGINFO_APT_SCRIPT = "apt list --installed";


  private static final String GLIBC_FILE = "glibc.txt";
  /**
   * Prints epoch:version-release once per installed glibc package, so several lines can come back;
   * updateGlibcInfo keeps the greatest.
   */
  private static final String GLIBC_SCRIPT =
    "/bin/rpm -q glibc --queryformat \"%{EPOCH}:%{VERSION}-%{RELEASE}\n\"";

  /**
   * Its first output line, such as PATCHLEVEL = 3, is split on '=' by getServicePack.
   */
  private static final String SERVICE_PACK_SCRIPT = "/bin/grep PATCHLEVEL /etc/SuSE-release";
  private static final String SERVICE_PACK_FILE = "ServicePack.txt";

  /**
   * Set by createOS; every update method below writes its results into this object.
   */
  private OipchLinuxOS m_oLinuxOS;
  private static final String LINUX_RELEASE_SCRIPT = "/usr/bin/lsb_release -r";
  private static final String LINUX_RELEASE_FILE = "LinuxRelease_output.txt";
  public static final String VENDOR_SUSE = "SuSE";
  public static final String VENDOR_SUSE_LINUX = "SLES";
  private static final String OS_RELEASE_FILE = "/etc/os-release";
  /**
   * Matched exactly against the os-release ID, so only these lowercase ids choose the apt command
   * and parser.
   */
  private static final List<String> SUPPORTED_APT_BASED_DISTROS = Arrays.asList("ubuntu", "debian");

  /**
   * Constructor
   * @param iPlatID
   */
  protected OipchLinuxOSCreator(int iPlatID) {
    super(iPlatID);
  }

  /**
   * Creates <code>OipchLinuxOS</code> instance by gathering OS information
   * 
   * @return OipchLinuxOS The instance of the created object
   */
  protected OipchOS createOS() {
    // A new object on each call, so results from an earlier createOS are not carried over.
    m_oLinuxOS = new OipchLinuxOS();
    updateOSInfo();
    return m_oLinuxOS;
  }

  /**
   * Gathers Operating System information 
   */
  protected void updateOSInfo() {
    m_oLinuxOS.setPlatformID(OiixPlatform.getCurrentPlatform());
    m_oLinuxOS.setOSName(OiixPlatform.getCurrentPlatformOSName());

    this.setOSVendorAndVersion();
    m_oLinuxOS.setOSArch(OiixPlatform.getCurrentPlatformArch());
    // Chooses between rpm and apt output by reading /etc/os-release itself, independent of the
    // vendor found above.
    this.updatePackageInfo();
    this.updateKernelInfo();
    this.updateGlibcInfo();

  }

  /**
   * Updates glibc version
   */
  private void updateGlibcInfo() {
    String[] output = OipchRunCommand.runLocalUnixCommand(GLIBC_SCRIPT, GLIBC_FILE);


    // With no output the glibc version is left unset.
    if (output == null || output.length == 0)
      return;

    //this block gets the max of the version inputs from the rpm ( glibc package)
    String max = output[0];
    // Starts from the first line as the maximum; for lines A then B, max becomes B only when
    // compare() returns 4 for B against A.
    for (String line : output) {
      try {
        OipchLinuxGlibcVersion curVer = new OipchLinuxGlibcVersion(line);
        OipchLinuxGlibcVersion maxVer = new OipchLinuxGlibcVersion(max);
        // compare() returns 4 when the current version is greater
        if (curVer.compare(maxVer) == 4) {
          max = line;
        }
      } catch (OipchIncorrectVersionFormatException e) {
        // A line that OipchLinuxGlibcVersion cannot parse is skipped and max keeps its value.
        continue;
      }
    }

    try {
      if (!max.equals("")) {
        // Parses max once more to store it; a parse failure here is logged as a warning and leaves
        // the glibc version unset.
        m_oLinuxOS.setGLibCVersion(new OipchLinuxGlibcVersion(max));
      }
    } catch (OipchIncorrectVersionFormatException e) {
      _logger.warning(StringUtil.getStackTrace(e));
    }
  }

  /**
   * Returns the list of currently supported vendors
   * @param sFile 
   * @return List The list of the supported vendors
   */
  private List<String> getVendorList(String sFile) {
    List<String> vendorList = new ArrayList<String>();
    try {
      // An IO, SAX or parser-configuration failure is logged at finest and the list comes back
      // empty, so setOSVendorAndVersion then finds no vendor.
      Document oDoc = OixdDOMReader.getDocument(sFile);
      Element root = oDoc.getDocumentElement();
      NamedNodeMap vendors = root.getAttributes();
      Node oAttrib = vendors.getNamedItem("VALUES");

      if (oAttrib != null) {
        // The vendors are the comma-separated VALUES attribute of the root element, each trimmed;
        // e.g. VALUES="redhat, SuSE" gives redhat then SuSE, and that order decides which vendor
        // is tried first.
        String[] arr = oAttrib.getNodeValue().split(",");

        for (String v : arr) {
          vendorList.add(v.trim());
        }
      }

    } catch (IOException e) {
      _logger.finest(StringUtil.getStackTrace(e));
    } catch (SAXException e) {
      _logger.finest(StringUtil.getStackTrace(e));
    } catch (ParserConfigurationException e) {
      _logger.finest(StringUtil.getStackTrace(e));
    }

    return vendorList;
  }

  /**
   * This method determines the OS vendor and it's version from the respective
   * <LINUX_VENDOR> - release file
   */
  private void setOSVendorAndVersion() {
    String osVendor;
    String sVendors = OiixPathOps.concatPath(this.getPrereqLoc(), LINUX_VENDOR_LIST_FILE);

    // if the vendor list file does not exists, obviously we will not find any vendor.
    if (!(new File(sVendors)).exists()) {
      _logger.finest("LinuxVendors.xml does not exist: " + sVendors);
      return;
    }
    List<String> vendorList = this.getVendorList(sVendors);

    for (String vendor : vendorList) {
      // E.g. vendor redhat is looked up as /etc/redhat-release; when that file exists it is used
      // without checking the os-release ID.
      String sCurrentFile = "/etc/" + vendor + "-release";
      // fall back to /etc/os-release when the vendor specific release file is missing
      boolean isSuSEVendor = isSuSE(vendor);

      if (!(new File(sCurrentFile)).exists()) {
        // The fallback only counts when the os-release ID names this vendor; otherwise the loop
        // moves on to the next vendor.
        sCurrentFile = OS_RELEASE_FILE;
        if (!(new File(sCurrentFile)).exists()) {
          _logger.finest("Neither /etc/" + vendor + "-release nor /etc/os-release exists");
          continue;
        }
        osVendor = getOsIdFromOsReleaseFile();
        // For SuSE the match is case-sensitive: getOsIdFromOsReleaseFile maps ID sles to
        // VENDOR_SUSE, so only a list entry spelled SuSE matches it, and a null id never matches.
        if (isSuSEVendor) {
          if (!vendor.equals(osVendor)) {
            _logger.finest("Vendor from /etc/os-release " + osVendor +
                           " doesn't match vendor from list " + vendor);
            continue;
          }
        } else {
          // Other vendors match the ID ignoring case, e.g. list entry Debian with ID=debian.
          if (!(vendor.equalsIgnoreCase(osVendor))) {
            _logger.finest("Vendor from /etc/os-release " + osVendor +
                           " doesn't match vendor from list " + vendor);
            continue;
          }
        }
      }
      // Both versions are read before one is chosen; sCurrentFile may now be /etc/os-release,
      // which getVersionFromVendorFile parses differently.
      String versionFromLsbRelease = getVersionFromLsbRelease();
      String versionFromVendorFile = getVersionFromVendorFile(sCurrentFile, vendor);
      OipchVendor vendorName = new OipchVendor(vendor);
      // The vendor is recorded as soon as one matches, before the version is worked out.
      m_oLinuxOS.setOSVendor(vendorName);
      // Null unless the vendor is SuSE and /etc/SuSE-release exists.
      String sServicePack = getServicePack(vendor);
      // for SUSE, prefer the version from the vendor file over lsb_release -r output
      String version = versionFromLsbRelease;
      if (isSuSEVendor) { // use the vendor file version when it has one
        if (!StringUtil.isNullOrEmpty(versionFromVendorFile))
          version = versionFromVendorFile;
        // A SuSE service pack not found through /etc/SuSE-release is taken from the release file
        // in use, such as the VERSION line of /etc/os-release.
        if (StringUtil.isNullOrEmpty(sServicePack))
          sServicePack = getServicePackFromVendorFile(sCurrentFile);
      } else { // if lsb_release -r output has nothing about version, use version from the vendor file
        if (StringUtil.isNullOrEmpty(version)) {
          version = versionFromVendorFile;
        }
      }
      _logger.finest("vendor=" + vendor + " version=" + version + " servicepack=" + sServicePack +
                     " versionFromLsbRelease=" + versionFromLsbRelease + " versionFromVendorFile=" +
                     versionFromVendorFile);
      // Joins vendor and version with a dash, e.g. SuSE and 15 give SuSE-15.
      OipchLinuxOSVersion v = new OipchLinuxOSVersion(vendor + "-" + version);
      v.setServicePack(sServicePack);
      m_oLinuxOS.setOSVersion(v);


      // The same service pack is stored both on the version object and in the OS service pack
      // list.
      m_oLinuxOS.addOSServicePack(sServicePack);

      // Only the first matching vendor is used; later list entries are not tried.
      break;
    }
  }

  /**
   * For /etc/os-release the service pack comes from a VERSION= line, and for any other file from
   * the last usable PATCHLEVEL line; the result is null when none is found or the file cannot be
   * read.
   */
  private String getServicePackFromVendorFile(String sVendorFile) {
    String result = null;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(sVendorFile));
      String line = reader.readLine();
      if (sVendorFile.equals(OS_RELEASE_FILE)) {
        while (line != null) {
          if (line.startsWith("VERSION=")) {
            if (line.indexOf("SP") > 0) {
              // E.g. VERSION="15-SP3" contains SP, so the text after its last 'P' is kept and
              // passed through stripQuotes.
              result = StringUtil.stripQuotes(line.substring(line.lastIndexOf('P') + 1));
              break;
            } else {
              // Without SP the piece after the first dot is used, e.g. VERSION="12.4" gives 4 plus
              // the closing quote before stripQuotes; a VERSION line with no dot is passed over
              // and reading continues.
              String[] splitLine = line.split("\\.");
              if (splitLine.length > 1) {
                result = StringUtil.stripQuotes(splitLine[1]);

                break;
              }
            }
          }
          line = reader.readLine();
        }
      } else {
        while (line != null) {
          // There is no break here, so when several lines contain PATCHLEVEL the last one that
          // splits into exactly two parts on '=' wins; e.g. PATCHLEVEL = 2 gives 2.
          if (line.contains("PATCHLEVEL")) {
            String[] arr = line.split("=");
            if (arr.length == 2) {
              result = arr[1].trim();
            }
          }
          line = reader.readLine();
        }
      }

    } catch (Exception e) {
      _logger.finest(StringUtil.getStackTrace(e));
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      }
    }
    _logger.fine("getServicePackFromVendorFile=" + result);
    return result;
  }

  private String getVersionFromLsbRelease() {
    String result = null;
    String[] output = OipchRunCommand.runLocalUnixCommand(LINUX_RELEASE_SCRIPT, LINUX_RELEASE_FILE);
    // lsb_release -r prints a label, a colon and the release, e.g. Release: 15.4 gives 15.4;
    // output without a colon leaves the result null.
    int index = output[0].indexOf(":");
    if (index != -1)
      result = output[0].substring(index + 1).trim();
    _logger.fine("getVersionFromLsbRelease=" + result);
    return result;
  }

  /**
   * For /etc/os-release the version is the first VERSION= value with its quotes stripped; for any
   * other release file it is the first token of the first line that parses as a float, or null.
   */
  private String getVersionFromVendorFile(String sVendorFile, String vendor) {
    String result = null;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(sVendorFile));
      String line = reader.readLine();
      if (sVendorFile.equals(OS_RELEASE_FILE)) {
        while (line != null) {
          if (line.startsWith("VERSION=")) {
            result = StringUtil.stripQuotes(line.substring("VERSION=".length()));
            // For SuSE only the part before the first dash is kept, e.g. 15-SP3 becomes 15.
            if (isSuSE(vendor) && result.indexOf('-') > 0) {
              result = result.split("-")[0];
            }
            break;
          }
          line = reader.readLine();
        }
      } else if (line != null) {
        // E.g. a first line reading Example Linux release 7.9 (Core) gives 7.9, while a token like
        // 7.9.1 fails Float.parseFloat and is skipped.
        String[] ss = line.split(" ");
        for (String token : ss) {
          try {
            Float.parseFloat(token);
            result = token;
            break;
          } catch (NumberFormatException nfe) {
            // don't print stack here, it is too verbose
            continue;
          }
        }
      }

    } catch (Exception e) {
      _logger.finest(StringUtil.getStackTrace(e));
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      }
    }
    _logger.fine("getVersionFromVendorFile=" + result);
    return result;
  }

  /**
   * Reads the ID entry from /etc/os-release; "sles" is reported as SuSE.
   * @return the OS id, or null if it could not be read
   */
  private String getOsIdFromOsReleaseFile() {
    String result = null;

    // Only the first line starting with ID= counts, and lines such as ID_LIKE= do not match that
    // prefix; a missing file or no ID line gives null.
    try (BufferedReader reader = new BufferedReader(new FileReader(OS_RELEASE_FILE))) {
      String line = reader.readLine();
      while (line != null) {
        if (line.startsWith("ID=")) {
          result = StringUtil.stripQuotes(line.substring("ID=".length()));
          if (result.equalsIgnoreCase("sles")) {
            result = VENDOR_SUSE;
          }
          break;
        }
        line = reader.readLine();
      }
    } catch (Exception e) {
      _logger.finest(StringUtil.getStackTrace(e));
    }
    _logger.fine("getOsIdFromOsReleaseFile=" + result);
    return result;
  }

  /**
   * Updates packages information
   */
  private void updatePackageInfo() {
    // The package list is cached in the scratch path: an existing pkginfo.txt is parsed as it is,
    // and the command is not rerun.
    String sFile = OiixPathOps.concatPath(this.getScratchPath(), PKGINFO_FILE);
    File oFile = new File(sFile);

    if (!oFile.exists()) {
      // run the package reader script
      String sParent = OiixPathOps.getParentDir(sFile);
      // The parent directory is created first because the shell redirection into sFile cannot
      // create it.
      OiixFileOps.mkdirs(new File(sParent));

      String sCommand;
      if (SUPPORTED_APT_BASED_DISTROS.contains(getOsIdFromOsReleaseFile())) {
        sCommand = PKGINFO_APT_SCRIPT + ">" + sFile;
      }else {
        sCommand = PKGINFO_SCRIPT + ">" + sFile;
      }
      try {
        // A native failure is ignored here; whether the output file now exists decides if parsing
        // goes ahead.
        OiipuUnixOps.sysFunctionEnglish(sCommand);
      } catch (OiilNativeException e) {
      }
      if (!(new File(sFile)).exists()) {
        _logger.fine("no package information because output file does not exist");
        return;
      }
    }

    // now parse the pkginfo file
    try {
      // The parser is chosen the same way as the command, so apt output goes to the overload that
      // skips the first line and strips the /suite part of each name.
      if (SUPPORTED_APT_BASED_DISTROS.contains(getOsIdFromOsReleaseFile())) {
        for (OipchPackage pkg : OipchLinuxPackageReader.readPackageDetails(sFile, true)) {
          m_oLinuxOS.addPackage(pkg);
        }
      }else {
        for (OipchPackage pkg : OipchLinuxPackageReader.readPackageDetails(sFile)) {
          m_oLinuxOS.addPackage(pkg);
        }
      }

    } catch (IOException e) {
      _logger.warning(StringUtil.getStackTrace(e));
    }
  }

  /**
  * update Kernel information in the OS Node
  */
  private void updateKernelInfo() {
    //Get the OsKernel Info
    OipchKernelInfo oOSKernelInfo = m_oLinuxOS.getKernel();

    // Each kernel property from OipchLinuxKernelReader is added to the kernel info object already
    // held by m_oLinuxOS.
    for (OipchKernelProperty prop : OipchLinuxKernelReader.getKernelParameters()) {
      oOSKernelInfo.addProperty(prop);
    }
  }

  private String getServicePack(String vendor) {
    String servicePack = null;

    // Only SuSE vendors get a service pack here, and only when /etc/SuSE-release exists; otherwise
    // null is returned.
    if (isSuSE(vendor)) {
      if ((new File("/etc/SuSE-release")).exists()) {
        String[] output = OipchRunCommand.runLocalUnixCommand(SERVICE_PACK_SCRIPT,
                                                              SERVICE_PACK_FILE);
        if (output != null && output.length > 0) {
          // E.g. PATCHLEVEL = 3 splits on '=' into two parts and gives 3; any other count leaves
          // null.
          String[] arr = output[0].split("=");
          if (arr.length == 2) {
            servicePack = arr[1].trim();
          }
        }
      } else {
        _logger.fine("Can't determine SuSE service pack because /etc/SuSE-release does not exist");
      }

    }
    _logger.fine("servicePack=" + servicePack + " vendor=" + vendor);
    return servicePack;
  }

  /**
   * Method used to check if Vendor is SuSE, it will consider VENDOR_SUSE and VENDOR_SUSE_LINUX as same.
   */
  public static boolean isSuSE(String vendor) {
    // Case-insensitive, so SuSE, suse and SLES all match, and null gives false.
    return VENDOR_SUSE.equalsIgnoreCase(vendor) || VENDOR_SUSE_LINUX.equalsIgnoreCase(vendor);
  }

  /**
   * Returns file system path of the ScratchPath
   */

  private String getScratchPath() {
    return OiicSystemPropertyOps.getScratchPath();
  }

  /**
   * Returns file system path of the PrereqLoc
   */

  private String getPrereqLoc() {
    return OiicSystemPropertyOps.getPrereqLoc();

  }
}
