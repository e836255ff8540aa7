package oracle.sysman.oip.oipc.oipch;

/**
 * A Linux package. Its version is [epoch:]version[-release], the version starting with a digit;
 * rpm prints a missing epoch as "(none)".
 */
public class OipchLinuxPackage extends OipchPackage {
    public void setVersion(String sVersion) throws OipchIncorrectVersionFormatException {
        String sBare = sVersion.substring(sVersion.indexOf(':') + 1);
        if (sBare.isEmpty() || !Character.isDigit(sBare.charAt(0)))
            throw new OipchIncorrectVersionFormatException(sVersion);
        setVersionText(sVersion);
    }
}
