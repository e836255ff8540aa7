package oracle.sysman.oip.oipc.oipch;

/**
 * Reading the system model of a reference host.
 */
public class OipchRefHostReader {
    /**
     * System property set to true while a reference host's model is read; its kernel properties are
     * then not taken.
     */
    public static final String S_IF_REFHOST = "oracle.sysman.oip.oipc.oipch.ifRefHost";
}
