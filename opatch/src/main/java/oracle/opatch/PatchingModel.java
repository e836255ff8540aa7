package oracle.opatch;

import oracle.opatch.ipm.IPMReadServices;

/**
 * The patching model of a home, recorded as the home property PATCHING_MODEL.
 */
public class PatchingModel
{
    public static final int DEFAULT_MODEL = 1;

    /**
     * The home's model code; a home that records none has the default model.
     */
    public static int returnModelCode(String oracleHome)
    {
        String model = IPMReadServices.readHomeProperty(oracleHome, "PATCHING_MODEL");
        return model == null ? DEFAULT_MODEL : Integer.parseInt(model.trim());
    }
}
