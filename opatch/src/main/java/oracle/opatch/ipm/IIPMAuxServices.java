package oracle.opatch.ipm;

/**
 * Services that run the installer on a home: attach, detach and language lists.
 */
public interface IIPMAuxServices {
  public String[] symbolResolve(String binLib, String regKey, String symbol);
  public String getCentralInventoryLocation();
  public void attachHome(String OracleHome, String OracleHomeName, String allSuppFiles);
  public void detachHome(String OracleHome, String OracleHomeName, String allSuppFiles);
  public String convertToOUIPatchLanguage(String languagesString);
}
