/*
 * Turns an rpm glibc version into two integer lists, one for version and one for release, and
 * orders versions by them. The release lists are compared only when the version lists are equal.
 */
package oracle.sysman.oip.oipc.oipch;

/**
 * A glibc package version as rpm prints it: epoch:version-release, e.g. "(none):2.34-60.el9".
 */
public class OipchLinuxGlibcVersion extends OipchVersion {
    /**
     * Results of compare.
     */
    public static final int LESS = 1;
    public static final int EQUAL = 2;
    public static final int GREATER = 4;

    private int[] m_version;
    private int[] m_release;

    public OipchLinuxGlibcVersion(String sVersion) throws OipchIncorrectVersionFormatException {
        // With no colon, indexOf gives -1, so the whole text is kept; "(none):2.34-60.el9" keeps
        // "2.34-60.el9".
        super(sVersion, sVersion.substring(sVersion.indexOf(':') + 1));
        String sVersionRelease = getVersion();
        // Only the first dash divides version from release: "2.34-60.el9" gives [2, 34] and [60,
        // 9], and with no dash the release list is empty.
        int iDash = sVersionRelease.indexOf('-');
        m_version = numbers(iDash < 0 ? sVersionRelease : sVersionRelease.substring(0, iDash), sVersion);
        m_release = iDash < 0 ? new int[0] : numbers(sVersionRelease.substring(iDash + 1), sVersion);
    }

    /**
     * The leading numbers of each dot-separated part, e.g. "60.el9" gives [60, 9].
     */
    private static int[] numbers(String sText, String sVersion) throws OipchIncorrectVersionFormatException {
        String[] parts = sText.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("^\\D*(\\d*).*$", "$1");
            if (digits.isEmpty())
                throw new OipchIncorrectVersionFormatException(sVersion);
            numbers[i] = Integer.parseInt(digits);
        }
        return numbers;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, so [2, 34] equals [2, 34, 0], while [2, 9] is less than
            // [2, 10] because parts compare as numbers, not text.
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y)
                return x > y ? GREATER : LESS;
        }
        return EQUAL;
    }

    /**
     * GREATER when this version is newer than the other, by version and then release.
     */
    public int compare(OipchLinuxGlibcVersion oOther) {
        int iResult = compare(m_version, oOther.m_version);
        return iResult != EQUAL ? iResult : compare(m_release, oOther.m_release);
    }
}
