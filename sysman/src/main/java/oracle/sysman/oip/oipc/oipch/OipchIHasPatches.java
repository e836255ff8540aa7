package oracle.sysman.oip.oipc.oipch;

/**
 * Marks an operating system whose system model may list OS patches.
 */
public interface OipchIHasPatches {
}
