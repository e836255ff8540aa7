package oracle.sysman.oip.oipc.oipch;

/**
 * Marks an operating system whose system model may list installed packages.
 */
public interface OipchIHasPackages {
}
