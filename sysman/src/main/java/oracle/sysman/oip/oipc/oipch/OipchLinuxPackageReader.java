/*
 * Turns the package listing saved by OipchLinuxOSCreator.updatePackageInfo into OipchLinuxPackage
 * objects, one per line in file order. The one-argument overload reads rpm query output. The
 * two-argument overload reads apt list --installed output, skips its first line and drops the part
 * of each name after '/'. Its boolean is not read; it only selects that overload.
 */
package oracle.sysman.oip.oipc.oipch;

import com.oracle.cie.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class OipchLinuxPackageReader {
  private static final Logger _logger = Logger.getLogger(OipchLinuxPackageReader.class.getName());

  private OipchLinuxPackageReader() {}

  static Collection<OipchLinuxPackage> readPackageDetails(String sFile) throws IOException {

    BufferedReader reader = new BufferedReader(new FileReader(sFile));

    List<OipchLinuxPackage> oPackages = new ArrayList<OipchLinuxPackage>();

    String currentLine = null;
    while ((currentLine = reader.readLine()) != null) {
      OipchLinuxPackage oPackage = new OipchLinuxPackage();
      // Fields are split on runs of whitespace, e.g. bash 0:5.1.8-6 x86_64 gives the name, version
      // and arch, and a blank line still adds a package with an empty name.
      String[] arr = currentLine.trim().split("\\s+");
      if (arr.length > 0) {
        oPackage.setName(arr[0]);
      }

      if (arr.length > 1) {
        try {
          oPackage.setVersion(arr[1]);
        } catch (OipchIncorrectVersionFormatException e) {
          _logger.warning(StringUtil.getStackTrace(e));
        }
      }

      if (arr.length > 2) {
        oPackage.setArch(arr[2]);

      }

      oPackages.add(oPackage);
    }

    reader.close();
    return oPackages;

  }


  static Collection<OipchLinuxPackage> readPackageDetails(String sFile, boolean isAPTBased) throws IOException {

    BufferedReader reader = new BufferedReader(new FileReader(sFile));

    List<OipchLinuxPackage> oPackages = new ArrayList<OipchLinuxPackage>();

    String currentLine = null;
    //Ignoring first line of apt list --installed output
    currentLine = reader.readLine();
    while ((currentLine = reader.readLine()) != null) {
      OipchLinuxPackage oPackage = new OipchLinuxPackage();
      String[] arr = currentLine.trim().split("\\s+");
      if (arr.length > 0) {
        // E.g. bash/stable,now 5.2.15-2 amd64 [installed] gives name bash, version 5.2.15-2 and
        // arch amd64; the trailing field is ignored.
        oPackage.setName(arr[0].split("/")[0]);
      }

      if (arr.length > 1) {
        try {
          oPackage.setVersion(arr[1]);
        } catch (OipchIncorrectVersionFormatException e) {
          _logger.warning(StringUtil.getStackTrace(e));
        }
      }

      if (arr.length > 2) {
        oPackage.setArch(arr[2]);

      }

      oPackages.add(oPackage);
    }

    reader.close();
    return oPackages;

  }
}
