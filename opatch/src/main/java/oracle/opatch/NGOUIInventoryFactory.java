package oracle.opatch;

import com.oracle.cie.gdr.external.OracleHomeInventory;

/**
 * Hands out the NextGen inventory of a home.
 */
public class NGOUIInventoryFactory
{
    public static OracleHomeInventory getOracleHomeInventory(String oracleHome) throws Exception
    {
        return OracleHomeInventory.load(oracleHome);
    }
}
