package oracle.opatch.ipm;

/**
 * OPatch's session on the installer inventory: the inventory read so far and its lock.
 */
public class OUIInventorySession {

  /**
   * Ends the session: the lock is released and the inventory read so far is dropped, so the next
   * read sees what the installer wrote.
   */
  public void endSession() {
    new IPMReadServices().destroy();
  }
}
