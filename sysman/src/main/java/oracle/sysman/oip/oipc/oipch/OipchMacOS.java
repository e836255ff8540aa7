package oracle.sysman.oip.oipc.oipch;

/**
 * Mac OS information.
 */
public class OipchMacOS extends OipchOS implements OipchIHasPatches, OipchIHasPackages, OipchIHasKernel {
}
