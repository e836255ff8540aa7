package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oix.oixd.OixdDOMReader;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a System Model XML file: a SYSTEM element with a PLATFORM attribute (the platform ID),
 * holding an OS element (NAME, VERSION and ARCHITECTURE with VALUE attributes, PACKAGES, PATCHES,
 * KERNEL) and optional PARTITIONS, DEVICES and USERS_GROUPS elements. Each platform has its own
 * reader; readSystem picks it.
 */
public abstract class OipchSystemReader {
    /**
     * The SYSTEM node
     */
    protected Node m_oNode;

    /**
     * Platform ID
     */
    protected int m_iPlatID;

    /**
     * Constructor
     * @param oNode - The SYSTEM node
     * @param iPlatID - Platform ID
     */
    protected OipchSystemReader(Node oNode, int iPlatID) {
        m_oNode = oNode;
        m_iPlatID = iPlatID;
    }

    /**
     * Reads the system, with its operating system, from a System Model XML file.
     * @throws OixdInvalidDocumentException if the document is invalid or its platform has no reader
     */
    public static OipchSystem readSystem(String sFile) throws OixdInvalidDocumentException {
        Element oRoot;
        int iPlatID;
        try {
            oRoot = OixdDOMReader.getDocument(sFile).getDocumentElement();
            iPlatID = Integer.parseInt(oRoot.getAttribute("PLATFORM"));
        } catch (Exception e) {
            throw new OixdInvalidDocumentException("SYSTEM", "Cannot read " + sFile + ": " + e.getMessage());
        }
        if (iPlatID != OiixPlatform.MACOS)
            throw new OixdInvalidDocumentException("PLATFORM", "No system model reader for platform " + iPlatID);
        return new OipchMacSystemReader(oRoot, iPlatID).createSystem();
    }

    /**
     * Creates the system: its OS through the platform's OS reader, then the platform's details.
     */
    OipchSystem createSystem() throws OixdInvalidDocumentException {
        OipchSystem oSystem = new OipchSystem(m_iPlatID);
        NodeList oNodes = m_oNode.getChildNodes();
        for (int i = 0; i < oNodes.getLength(); i++) {
            Node oNode = oNodes.item(i);
            String sName = oNode.getNodeName();
            if (oNode.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (sName.equalsIgnoreCase("OS"))
                oSystem.setOS(new OipchMacOSReader(oNode, m_iPlatID).createOS());
            else if (sName.equalsIgnoreCase("PARTITIONS"))
                addPartitionDetails(oSystem, oNode);
            else if (sName.equalsIgnoreCase("DEVICES"))
                addDeviceDetails(oSystem, oNode);
            else if (sName.equalsIgnoreCase("USERS_GROUPS"))
                addUsersGroupsDetails(oSystem, oNode);
        }
        return oSystem;
    }

    abstract void addPartitionDetails(OipchSystem oSystem, Node oPartitionsNode) throws OixdInvalidDocumentException;

    abstract void addDeviceDetails(OipchSystem oSystem, Node oDevicessNode) throws OixdInvalidDocumentException;

    abstract void addUsersGroupsDetails(OipchSystem oSystem, Node oUGNode) throws OixdInvalidDocumentException;
}
