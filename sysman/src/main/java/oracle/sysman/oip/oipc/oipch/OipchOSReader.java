package oracle.sysman.oip.oipc.oipch;

import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.Node;

/**
 * Reads the operating system of a system model XML document (its OS node). Each platform has its
 * own reader.
 */
public abstract class OipchOSReader {
    /**
     * The OS node
     */
    protected Node m_oNode;

    /**
     * Platform ID
     */
    protected int m_iPlatID;

    /**
     * Constructor
     * @param oNode - The OS node
     * @param iPlatID - Platform ID
     */
    protected OipchOSReader(Node oNode, int iPlatID) {
        m_oNode = oNode;
        m_iPlatID = iPlatID;
    }

    /**
     * Creates the <code>OipchOS</code> instance from the OS node
     * @throws OixdInvalidDocumentException if an invalid System Model XML Document is encountered
     */
    protected abstract OipchOS createOS() throws OixdInvalidDocumentException;
}
