/*
 * Two helpers for patching sessions. deleteRecurse removes a tree bottom-up with a file-tree walk,
 * logging instead of throwing. commitChecksumXML builds a DOM of SHA-1 sums for the home files
 * that a patch's actions copy, writes it, and turns any failure into OPatchException.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.glcm.opatch.common.api.Utility;
import oracle.opatch.opatchlogger.OLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Work shared by the patching sessions.
 */
public class OPatchSessionHelper
{
    /**
     * Deletes a file or a directory with everything below it; links are removed, not followed.
     * Failures are logged.
     */
    public static void deleteRecurse(String path)
    {
        Path root = Paths.get(path);
        // Files.exists follows links, so a dangling link counts as absent. The isSymbolicLink test
        // lets such a link still be removed.
        if (!Files.exists(root) && !Files.isSymbolicLink(root))
            return;
        try
        {
            // The walk does not follow links, so a link reaches visitFile and is deleted itself. A
            // directory is deleted in postVisitDirectory only after its entries. The first
            // IOException thrown ends the walk, and what is left stays on disk.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
                {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e)
        {
            OLogger.printlnOnLog(OLogger.WARNING, "Cannot delete " + path + ": " + e);
        }
    }

    /**
     * Writes checksum.xml for the patch: the SHA-1 of each file its actions placed in the home
     * (checksums/file with path and sha1). With no such file in the home, nothing is written.
     */
    public static void commitChecksumXML(String checksumXmlPath, PatchObject patch, String oracleHome)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("checksums");
            root.setAttribute("patch_id", patch.getPatchID());
            doc.appendChild(root);
            // Paths are relative to oracleHome. A path listed under two components gets two
            // entries.
            for (List<String> files : patch.getComponentFiles().values())
            {
                for (String path : files)
                {
                    File file = new File(oracleHome, path);
                    // Missing files and directories are skipped.
                    if (!file.isFile())
                        continue;
                    Element entry = doc.createElement("file");
                    entry.setAttribute("path", path);
                    entry.setAttribute("sha1", Utility.getSha1sum(file));
                    root.appendChild(entry);
                }
            }
            // With no entries, nothing is written and any existing file at checksumXmlPath is left
            // as it is.
            if (root.hasChildNodes())
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                    new StreamResult(new File(checksumXmlPath)));
        }
        catch (Exception e)
        {
            // Parse, hash and write failures all surface as unchecked OPatchException, with the
            // cause's text in the message.
            throw new OPatchException("Cannot write " + checksumXmlPath + ": " + e);
        }
    }
}
