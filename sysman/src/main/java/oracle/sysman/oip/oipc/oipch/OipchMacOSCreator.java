package oracle.sysman.oip.oipc.oipch;

import java.util.logging.Logger;

/**
 * Class that gathers Mac OS information
 * and creates <code>OipchMacOS</code> instance.
 */
class OipchMacOSCreator extends OipchOSCreator {
    private static final Logger _logger = Logger.getLogger(OipchMacOSCreator.class.getName());
    
    private static final String PRODUCT_NAME = "macOS";
    
    /**
   * OipchMacOS instance
   */
    private OipchMacOS m_oMacOS;
    
    /**
   * Constructor
   * @param iPlatID
   */
    protected OipchMacOSCreator(int iPlatID) {
        super(iPlatID);
    }
    
    /**
   * Creates <code>OipchMacOS</code> instance by gathering OS information
   * @return OipchMacOS The instance of the created object
   */
    protected OipchOS createOS() {
        m_oMacOS = new OipchMacOS();
        
        updateOSInfo(m_oMacOS);
        
        return m_oMacOS;
    }
    
   
    /**
   * Gathers Operating System information
   */
    private void updateOSInfo(OipchMacOS m_oMacOS) {
        
     
        // The parameter shadows the field but is the same object passed in from createOS. The base
        // class must leave an OS version set, or getOSVersion() below cannot be read.
        super.updateOSInfo(m_oMacOS);
       
        String version = m_oMacOS.getOSVersion().getVersion();
        
        // The bare version is kept as the second argument, and the display form gets a fixed
        // prefix, e.g. "14.2" becomes "macOS-14.2".
        m_oMacOS.setOSVersion(new OipchVersion(PRODUCT_NAME + "-" + version, version));
    
        
        
    }
    
}
