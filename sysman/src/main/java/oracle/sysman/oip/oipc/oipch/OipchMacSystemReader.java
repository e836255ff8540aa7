package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Node;

/**
 * This class is used to read data from a System Model XML file.
 */
public class OipchMacSystemReader extends OipchSystemReader {
    private OipchSystem m_oSystem = null;
    
    /**
   * Constructor
   * @param oNode - The input node
   * @param iPlatID - Platform ID
   */
    protected OipchMacSystemReader(Node oNode, int iPlatID) {
        // The partition, device and users/groups handlers below have empty bodies, so those nodes
        // are accepted without validation and add nothing to the OipchSystem.
        super(oNode, iPlatID);
    }
    //Not Implemented
    /**
   * Reads the part node information
   * @param oSystem The <code>OipchSystem</code> to which the partition is added to.
   * @param oPartitionsNode PART node
   * @throws OixdInvalidDocumentException if an invalid System Model XML Document is encountered
   */
    void addPartitionDetails(OipchSystem oSystem, Node oPartitionsNode)
        throws OixdInvalidDocumentException {
    }
    //Not Implemented 
    /**
   * Reads the Devices node information
   * @param oSystem The <code>OipchSystem</code> to which the devices node
   * information is added.
   * @param oDevicessNode DEVICES node
   * @throws OixdInvalidDocumentException if an invalid System Model XML Document is encountered
   */
    void addDeviceDetails(OipchSystem oSystem, Node oDevicessNode)
        throws OixdInvalidDocumentException {

    }
    //Not Implemented
    /**
   * Reads the Users and Groups information for OipchSystem.
   * @param oSystem The system to which information is to be added
   * @param oUGNode Node that represents Users/Groups node
   * 
   * @throws OixdInvalidDocumentException if an invalid System Model XML Document is encountered
   */
    void addUsersGroupsDetails(OipchSystem oSystem, Node oUGNode)
        throws OixdInvalidDocumentException {

    }
}
