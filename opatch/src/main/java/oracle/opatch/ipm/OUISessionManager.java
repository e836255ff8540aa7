package oracle.opatch.ipm;

/**
 * Hands out OPatch's session on the installer inventory.
 */
public class OUISessionManager {
  private static final OUIInventorySession inventorySession = new OUIInventorySession();

  public static OUIInventorySession getInventorySession() {
    return inventorySession;
  }
}
