/*
 * Builds an OipchMacOS from an OS node of a system model document instead of the live host.
 * createOS walks the element children of m_oNode and matches their names ignoring case. VERSION,
 * NAME and ARCHITECTURE must each carry a VALUE attribute, and a missing one throws
 * OixdInvalidDocumentException with message OUI-11101 naming the element and the attribute.
 * PACKAGES, PATCHES and KERNEL nodes go to the private helpers below. After the walk the name and
 * version are joined into one OipchVersion, so the order of the child elements does not matter.
 */
package oracle.sysman.oip.oipc.oipch;

import java.util.logging.Logger;

import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oix.oixd.OixdInvalidDocumentException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class used to read Mac OS specific attributes from xml files.
 */
public class OipchMacOSReader extends OipchOSReader
{
   private static final Logger _logger = Logger.getLogger(OipchMacOSReader.class.getName());

   /**
    * An OipchMacOS reference
    */
   private OipchMacOS m_oMacOS = null;

   /**
    * Constructor
    * @param oNode - Input Node
    * @param iPlatID - Platform ID
    */
   protected OipchMacOSReader(Node oNode, int iPlatID) {
      super(oNode, iPlatID);
   }

   /**
    * Creates <code>OipchMacOS</code> instance from information contained in the system model document
    * 
    * @return OipchMacOS The instance of the created object
    */
   protected OipchOS createOS() throws OixdInvalidDocumentException {
      m_oMacOS = new OipchMacOS();
      // The platform id comes from the constructor argument, not from the document.
      m_oMacOS.setPlatformID(m_iPlatID);

      NodeList oOSNodes = m_oNode.getChildNodes();

      if (oOSNodes != null) {
         int nOSNodes = oOSNodes.getLength();
         Node oAttrib = null;
         NamedNodeMap oOSNodeAttribs = null;
         // Holds the VERSION value until the loop ends, because the combined version also needs
         // the NAME value, which may come later.
         String full_ver = null;
         for (int i = 0; i < nOSNodes; i++) {
            Node oOSNode = oOSNodes.item(i);

            // Text, comment and other non-element children are skipped.
            if (oOSNode.getNodeType() == Node.ELEMENT_NODE) {
               if (oOSNode.getNodeName().equalsIgnoreCase("VERSION")) {
                  oOSNodeAttribs = oOSNode.getAttributes();

                  if (oOSNodeAttribs != null) {
                     oAttrib = oOSNodeAttribs.getNamedItem("VALUE");

                     if (oAttrib == null) {
                        // These two names fill the OUI-11101 message from OipchRuntimeRes with the
                        // element and attribute at fault in the document.
                        String[] args = { "VERSION", "VALUE" };
                        throw new OixdInvalidDocumentException("OUI-11101",
                                                               OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes",
                                                                                            "OUI-11101",
                                                                                            args));
                     }

                     // If VERSION appears more than once, the last value wins; NAME and
                     // ARCHITECTURE follow the same rule.
                     full_ver = oAttrib.getNodeValue();
                  }
               } else if (oOSNode.getNodeName().equalsIgnoreCase("NAME")) {

                  oOSNodeAttribs = oOSNode.getAttributes();

                  if (oOSNodeAttribs != null) {
                     oAttrib = oOSNodeAttribs.getNamedItem("VALUE");

                     if (oAttrib == null) {
                        String[] args = { "NAME", "VALUE" };
                        throw new OixdInvalidDocumentException("OUI-11101",
                                                               OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes",
                                                                                            "OUI-11101",
                                                                                            args));
                     }
                     m_oMacOS.setOSName(oAttrib.getNodeValue());
                  }
               } else if (oOSNode.getNodeName().equalsIgnoreCase("ARCHITECTURE")) {

                  oOSNodeAttribs = oOSNode.getAttributes();

                  if (oOSNodeAttribs != null) {
                     oAttrib = oOSNodeAttribs.getNamedItem("VALUE");

                     if (oAttrib == null) {
                        String[] args = { "ARCHITECTURE", "VALUE" };
                        throw new OixdInvalidDocumentException("OUI-11101",
                                                               OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipch.resources.OipchRuntimeRes",
                                                                                            "OUI-11101",
                                                                                            args));
                     }
                     // The architecture is taken as written in the document, with no check of its
                     // value.
                     m_oMacOS.setOSArch(oAttrib.getNodeValue());
                  }

               } else if (oOSNode.getNodeName().equalsIgnoreCase("PACKAGES")) {
                  // The node is passed with the OS seen through OipchIHasPackages; PATCHES and
                  // KERNEL are handled the same way through their own interfaces.
                  addPackageDetails(m_oMacOS, oOSNode);
               } else if (oOSNode.getNodeName().equalsIgnoreCase("PATCHES")) {
                  addPatchDetails(m_oMacOS, oOSNode);
               } else if (oOSNode.getNodeName().equalsIgnoreCase("KERNEL") &&
                          !(Boolean.getBoolean(OipchRefHostReader.S_IF_REFHOST))) {
                  // Reached only when the system property named by OipchRefHostReader.S_IF_REFHOST
                  // is not true, since Boolean.getBoolean reads that property; otherwise a KERNEL
                  // node is ignored.
                  NodeList oKernelProps = oOSNode.getChildNodes();
                  addKernelDetails(m_oMacOS, oKernelProps);
               }
            }
         }
         // E.g. NAME macOS and VERSION 14.2 give the name macOS-14.2 with version 14.2.
         OipchVersion ver = new OipchVersion(m_oMacOS.getOSName() + "-" + full_ver, full_ver);
         m_oMacOS.setOSVersion(ver);
      }

      // When getChildNodes returns null, the OS keeps only its platform id and no version.
      return m_oMacOS;
   }
   
   private void addPatchDetails(OipchIHasPatches oOS, Node oPatches) throws OixdInvalidDocumentException {
      _logger.fine("addPatchDetails not implemented for Mac");
   }
   
   private void addPackageDetails(OipchIHasPackages oOS, Node oPackages)
   throws OixdInvalidDocumentException {
       _logger.fine("addPackageDetails not implemented for Mac");
   }
    
   /**
   * Adds kernel information into the OS Node
   * @param oOS the OS to which kernel information is added
   * @param oKernelProps kernel property nodes
   */
    private void addKernelDetails(OipchIHasKernel oOS, NodeList oKernelProps) throws OixdInvalidDocumentException {
        
        _logger.fine("addKernelDetails not implemented for Mac");

    }
   
}
