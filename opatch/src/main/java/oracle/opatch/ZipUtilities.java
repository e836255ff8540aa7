/*
 * Extracts zip, jar-family and gzip-compressed tar archives into a directory, and builds zip
 * archives from a directory tree, carrying POSIX permission bits and modification times across on
 * non-Windows hosts. depressFiles picks an extractor from the file name via getType. Every
 * extractor passes each entry name through resolveEntry, which rejects names that normalize to a
 * path outside the target directory. Tar.gz extraction runs in two steps: unGzip writes a
 * temporary .tar under the patch unzip location and unTar expands it. Permissions move between
 * PosixFilePermission sets and the nine low mode bits through toPerms and toInt.
 */
package oracle.opatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import oracle.opatch.opatchlogger.OLogger;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ZipUtilities
{

    private static String fileSeparator = File.separator;
    /**
     * Size in bytes of the copy buffers and output buffers used by unzip, unJar and the compress
     * methods.
     */
    static final int BUFFER = 2048;

    /**
     * Shared formatter whose output names the temporary tar file in unGz; SimpleDateFormat is not
     * synchronized, so concurrent callers share its state.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmssSSS");
    /**
     * Codes returned by getType and switched on in depressFiles; DEFAULT falls back to unzip.
     */
    public static final int DEFAULT = 0;
    public static final int ZIP = 1;
    public static final int JAR_WAR_MAR = 2;
    public static final int TAR_GZ_TGZ = 3;

    /**
     * unzip the input src file
     * 
     * @param zipFile
     * @param toLocation
     * @return the unzip top level
     * @throws RuntimeException
     */
    public static String unzip(String zipFile, String toLocation) throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("ZipUtilities::unzip");
        OLogger.debug(buff);

        // dest holds the current entry's output stream so the catch block can close one left open
        // by a failed write.
        BufferedOutputStream dest = null;
        OPatchZipInputStream zis = null;
        boolean topLevel = true;
        String topLevelDir = "";
        try
        {
            InputStream fis = Files.newInputStream(Paths.get(zipFile));
            zis = new OPatchZipInputStream(new BufferedInputStream(fis), zipFile);
            // Map from entry name to a mode value, filled by OPatchZipInputStream and looked up by
            // name for each entry below.
            HashMap externalAttrInfo = zis.getPermissionInfo();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null)
            {
                OLogger.debug(new StringBuffer("Extracting : " + entry));

                String extractPath = resolveEntry(toLocation, entry.getName()).toString();

                //to set file permission for not windows
                int mode = Integer.parseInt(externalAttrInfo.get(entry.getName()).toString());
                // Only the low nine bits survive in toPerms, so 0755 (493) gives owner rwx and r-x
                // for group and others. An entry name absent from the map makes get return null,
                // and the resulting NullPointerException reaches the catch as "Unzip failed".
                Set permission = toPerms(mode);

                // The return value is the name of the first entry in archive order, as stored,
                // whether that entry is a directory or a file.
                if (topLevel)
                {
                    topLevel = false;
                    topLevelDir = entry.getName();
                }
                long time = entry.getTime();

                // Directory entries only create the directory and set its permissions; they carry
                // no content and skip the time step.
                if (entry.isDirectory() == true)
                {
                    Path e = Paths.get(extractPath);
                    if (!Files.exists(e))
                    {
                        Files.createDirectories(e);// make a directory
                    }
                    if (!OPatchEnv.isWindows())
                    {
                        if (permission != null)
                        {
                            Files.setPosixFilePermissions(Paths.get(extractPath), permission);
                        }
                    }
                    continue;
                }

                // we just have files
                Path entryFile = Paths.get(extractPath);
                // An existing file is removed before writing. Parent creation is only needed in
                // the other branch, since an existing file implies its parent directory exists.
                if (Files.exists(entryFile))
                {
                    Files.delete(entryFile);
                }
                else
                {
                    if (!Files.exists(entryFile.getParent()))
                    {
                        Files.createDirectories(entryFile.getParent());
                    }
                }
                int count;
                byte data[] = new byte[BUFFER];
                OutputStream fos = Files.newOutputStream(Paths.get(extractPath));
                dest = new BufferedOutputStream(fos, BUFFER);
                // Copies what zis.read yields for the current entry until it returns -1, before
                // getNextEntry is called again.
                while ((count = zis.read(data, 0, BUFFER)) != -1)
                {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();

                // Permissions and time are applied only after the content is written and closed: a
                // read-only mode set earlier would make newOutputStream fail, and writing
                // afterwards would reset the modification time.
                if (!OPatchEnv.isWindows())
                {
                    if (permission != null)
                    {
                        Files.setPosixFilePermissions(Paths.get(extractPath), permission);
                    }
                }

                // to set the last modified time
                if (Long.valueOf(time) != null && time != 0)
                {
                    Path setTimeStampFile = Paths.get(extractPath);
                    Files.setLastModifiedTime(setTimeStampFile, FileTime.fromMillis(time));
                }

            }

            zis.close();
            return topLevelDir;
        }
        catch (Exception e)
        {
            // Any failure, including an out-of-range name from resolveEntry, closes both streams
            // quietly and is rethrown as a RuntimeException wrapping the cause; files already
            // written stay in place.
            buff = new StringBuffer("Failed to unzip the given file : ");
            buff.append(zipFile);
            OLogger.debug(buff);
            IOUtils.closeQuietly(dest);
            IOUtils.closeQuietly(zis);
            RuntimeException re = new RuntimeException("Unzip failed", e);
            throw re;
        }
    }

    public static void depressFiles(String fileLoc, String parentLoc)
    {
        try
        {
            // For example "p.zip" unzips, "p.war" unjars and "p.tgz" goes through unGz, while an
            // unmatched name such as "p.rar" is still tried as a zip.
            switch (getType(fileLoc))
            {
            case ZIP:
                unzip(fileLoc, parentLoc);
                break;
            case JAR_WAR_MAR:
                unJar(fileLoc, parentLoc);
                break;
            case TAR_GZ_TGZ:
                unGz(fileLoc, parentLoc);
                break;
            default:
                unzip(fileLoc, parentLoc);
                break;
            }
        }
        catch (Exception e)
        {
            // Checked failures from unGz surface here, and the unchecked ones from unzip and unJar
            // are wrapped once more.
            throw new RuntimeException(e);
        }

    }

    /**
     * @param fileLoc
     * @param parentLoc
     */
    public static void unJar(String fileLoc, String parentLoc)
    {
        StringBuffer buff = new StringBuffer("ZipUtilities::depressFiles");
        OLogger.debug(buff);

        InputStream is = null;
        OutputStream fos = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        JarFile jar = null;
        try
        {
            // Entries are visited in the order the JarFile enumerates them; a file entry whose
            // directory entry comes later or is absent still gets its parents created below.
            jar = new JarFile(fileLoc);
            Enumeration enums = jar.entries();
            while (enums.hasMoreElements())
            {
                JarEntry file = (JarEntry) enums.nextElement();
                Path f = resolveEntry(parentLoc, file.getName());

                if (file.isDirectory())
                { // if its a directory, create it
                    // createDirectories succeeds when the directory already exists, so repeated or
                    // implied directory entries do not fail.
                    Files.createDirectories(f);
                    continue;
                }
                else
                {
                    // we just have files
                    if (!Files.exists(f.getParent()))
                    {
                        Files.createDirectories(f.getParent());
                    }
                }
                int count = 0;
                byte data[] = new byte[BUFFER];
                is = jar.getInputStream(file); // get the input stream
                bis = new BufferedInputStream(is);
                // newOutputStream with no options creates the file or truncates an existing one.
                // No permissions or times are restored for jar entries.
                fos = Files.newOutputStream(f);
                bos = new BufferedOutputStream(fos, BUFFER);
                while ((count = bis.read(data, 0, BUFFER)) != -1)
                {
                    bos.write(data, 0, count);
                }
                bos.flush();
                bos.close();
                // Per-entry streams are closed here, and the finally block closes the last ones
                // again along with the JarFile; closing an already closed stream has no effect.
                bis.close();
            }
        }
        catch (IOException e)
        {
            // Only IOException is rewrapped. The finally block still runs and prints any close
            // failure instead of throwing it.
            throw new RuntimeException("Unjar failed", e);
        }
        finally
        {
            try
            {
                if (jar != null)
                {
                    jar.close();
                }
                if (bis != null)
                {
                    bis.close();
                }
                if (bos != null)
                {
                    bos.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param src
     *            : source tar.gz path
     * @param loc
     *            : directory for store the tar
     * @param tarPath
     *            : tar path
     * @throws Exception
     */
    public static void unGzip(String src, String loc, String tarPath) throws Exception
    {
        // loc is created because tarPath is expected to lie inside it; tarPath is written whole,
        // truncating any earlier file of that name.
        if (!Files.exists(Paths.get(loc)))
        {
            Files.createDirectories(Paths.get(loc));
        }
        InputStream fin = Files.newInputStream(Paths.get(src));
        BufferedInputStream in = new BufferedInputStream(fin);
        OutputStream out = Files.newOutputStream(Paths.get(tarPath));
        GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);
        final byte[] buffer = new byte[1024];
        int n = 0;
        // Inflates the gzip stream in 1 KB reads, writing each chunk to the tar file until read
        // returns -1.
        while (-1 != (n = gzIn.read(buffer)))
        {
            out.write(buffer, 0, n);
        }
        out.close();
        gzIn.close();
    }

    public static void unTar(String srcPath, String destPath) throws Exception
    {
        // Create a TarArchiveInputStream
        InputStream inputStream = Files.newInputStream(Paths.get(srcPath));
        TarArchiveInputStream in = new TarArchiveInputStream(inputStream);
        // getNextTarEntry returns null after the last entry, which ends the loop.
        TarArchiveEntry entry = in.getNextTarEntry();
        while (entry != null)
        {
            Path curfile = resolveEntry(destPath, entry.getName());

            //to set file permission for not windows
            int mode = entry.getMode();
            // getMode gives the mode from the tar header, and toPerms keeps only the owner, group
            // and others bits.
            Set permission = toPerms(mode);

            if (entry.isDirectory())
            {
                if (!Files.exists(curfile))
                {
                    Files.createDirectories(curfile);
                }
            }
            else
            {
                Path parent = curfile.getParent();
                if (!Files.exists(parent))
                {
                    Files.createDirectories(parent);
                }
                OutputStream out = Files.newOutputStream(curfile);
                // The tar stream yields only the current entry's bytes, so copying it to its end
                // writes exactly that entry.
                IOUtils.copy(in, out);
                out.close();
            }
            // Unlike unzip, both directories and files get their permissions and the header's
            // modification time here.
            if (!OPatchEnv.isWindows())
            {
                Files.setPosixFilePermissions(curfile, permission);
            }
            Files.setLastModifiedTime(curfile, FileTime.fromMillis(entry.getModTime().getTime()));

            entry = in.getNextTarEntry();
        }
        in.close();
    }

    /**
     * @param fileLoc
     *            :tar.gz path
     * @param parentLoc
     *            : directory for store files in tar
     * @throws Exception
     */
    public static void unGz(String fileLoc, String parentLoc) throws Exception
    {
        // The temporary tar is named from the current time in the yyyyMMddhhmmssSSS pattern,
        // seventeen digits followed by ".tar".
        String extractLoc = OPatchEnv.getPatchUnzipLocation();
        String timestamp = sdf.format(new Date());
        String tarName = extractLoc + fileSeparator + timestamp + ".tar";
        unGzip(fileLoc, extractLoc, tarName);
        unTar(tarName, parentLoc);
        // The temporary tar is removed only after unTar returns; if either step throws, the
        // exception propagates before this point.
        if (Files.exists(Paths.get(tarName)))
        {
            Files.delete(Paths.get(tarName));
        }
    }

    public static void compressZip(String jarName, String rootDir) throws IOException, ArchiveException
    {
        // Entry names are relative to the parent of rootDir, so the archive has rootDir's own name
        // as its top folder: rootDir /a/b and file /a/b/c.txt give parent /a and entry b/c.txt.
        ArchiveOutputStream jos = new ArchiveStreamFactory().createArchiveOutputStream(
                ArchiveStreamFactory.ZIP, Files.newOutputStream(Paths.get(jarName)));
        ArrayList<Path> fileList = getFiles(rootDir);
        // getParent returns null for a one-element path such as a bare name, so rootDir needs a
        // parent component here.
        String parentDir = Paths.get(rootDir).getParent().toString();
        for (Path f : fileList)
        {
            // Paths that disappeared after listing are skipped.
            if (!Files.exists(f))
            {
                continue;
            }

            ZipArchiveEntry je = new ZipArchiveEntry(getEntryName(f, parentDir));

            // get permission for linux only
            if (!OPatchEnv.isWindows())
            {
                Set permissions = Files.getPosixFilePermissions(f);
                int mode = toInt(permissions);
                je.setUnixMode(mode);
            }
            // to set the last modified time
            long time = Files.getLastModifiedTime(f).toMillis();
            je.setTime(time);
            // The header is written before the content, and each entry is closed before the next
            // putArchiveEntry.
            jos.putArchiveEntry(je);
            // getEntryName appends the platform separator to directory names, and ZipArchiveEntry
            // reports a directory when the name ends with '/'. getFiles lists each directory after
            // its contents and rootDir last.
            if (je.isDirectory())
            {
                jos.closeArchiveEntry();
                continue;
            }
            // write file content
            BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(f));
            IOUtils.copy(bis, jos, BUFFER);
            jos.closeArchiveEntry();
            bis.close();
        }
        jos.finish();
        jos.close();
    }

    /**
     * Same as compressZip, except entry names are relative to rootDir itself and only
     * non-directory paths are listed. The archive therefore holds no directory entries and drops
     * empty directories: rootDir /a/b and file /a/b/c/d.txt give entry c/d.txt.
     */
    public static void compressZipUnder(String jarName, String rootDir) throws IOException, ArchiveException
    {
        ArchiveOutputStream jos = new ArchiveStreamFactory().createArchiveOutputStream(
                ArchiveStreamFactory.ZIP, Files.newOutputStream(Paths.get(jarName)));
        ArrayList<Path> fileList = getFilesUnder(rootDir);
        for (Path f : fileList)
        {
            if (!Files.exists(f))
            {
                continue;
            }

            ZipArchiveEntry je = new ZipArchiveEntry(getEntryName(f, rootDir));

            // get permission for linux only
            if (!OPatchEnv.isWindows())
            {
                Set permissions = Files.getPosixFilePermissions(f);
                int mode = toInt(permissions);
                je.setUnixMode(mode);
            }
            // to set the last modified time
            long time = Files.getLastModifiedTime(f).toMillis();
            je.setTime(time);
            jos.putArchiveEntry(je);
            if (je.isDirectory())
            {
                jos.closeArchiveEntry();
                continue;
            }
            // write file content
            BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(f));
            IOUtils.copy(bis, jos, BUFFER);
            jos.closeArchiveEntry();
            bis.close();
        }
        jos.finish();
        jos.close();
    }

    /**
     * Joins entryName onto baseDir, normalizes both to absolute paths and requires the result to
     * stay under the base. Path.startsWith compares whole name elements: with base /opt/out, entry
     * ../etc/x normalizes to /opt/etc/x and is rejected, and /opt/outer does not count as inside
     * /opt/out. The returned path is absolute even when baseDir is relative.
     */
    private static Path resolveEntry(String baseDir, String entryName) throws IOException
    {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir, entryName).toAbsolutePath().normalize();
        if (!target.startsWith(base))
        {
            throw new IOException("Archive entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Drops the first rootPath.length() + 1 characters of the absolute path, that is rootPath and
     * the separator after it, when rootPath occurs in it; /a/b/c.txt with rootPath /a yields
     * b/c.txt. Otherwise only the last name element is used.
     */
    private static String getEntryName(Path f, String rootPath)
    {
        String fPath = f.toAbsolutePath().toString();
        String entryName;
        if (fPath.indexOf(rootPath) != -1)
        {
            entryName = fPath.substring(rootPath.length() + 1);
        }
        else
        {
            entryName = f.getFileName().toString();
        }
        // Directories get a trailing platform separator, so in a compressZip run rootDir /a/b
        // itself becomes the entry b/.
        if (Files.isDirectory(f))
        {
            entryName += fileSeparator;
        }
        return entryName;
    }

    /**
     * Depth-first listing in which each directory is appended after its own contents, the starting
     * directory last. A listing that fails is logged and thrown.
     */
    private static ArrayList<Path> getFiles(String directory) throws IOException
    {
        Path dir = Paths.get(directory);
        ArrayList<Path> fileNameList = new ArrayList<Path>();
        // A failed stream open or iteration is logged and rethrown after try-with-resources closes
        // the stream. Files.isDirectory follows symbolic links, so a link to a directory is
        // descended into.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir))
        {
            if (files != null)
            {
                for (Path file : files)
                {
                    if (Files.isDirectory(file))
                    {
                        fileNameList.addAll(getFiles(file.toString()));
                    }
                    else
                    {
                        fileNameList.add(file);
                    }
                }
            }
        }
        catch (IOException e)
        {
            OLogger.debug(e.getMessage());
            throw e;
        }

        // Adding dir after its children puts the starting directory at the end of the list.
        fileNameList.add(dir);
        return fileNameList;
    }

    /**
     * Same walk as getFiles but never adds directories, so the result holds only non-directory
     * paths in directory-stream order.
     */
    private static ArrayList<Path> getFilesUnder(String directory) throws IOException
    {
        Path dir = Paths.get(directory);
        ArrayList<Path> fileNameList = new ArrayList<Path>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir))
        {
            if (files != null)
            {
                for (Path file : files)
                {
                    if (Files.isDirectory(file))
                    {
                        fileNameList.addAll(getFilesUnder(file.toString()));
                    }
                    else
                    {
                        fileNameList.add(file);
                    }
                }
            }
        }
        catch (IOException e)
        {
            OLogger.debug(e.getMessage());
            throw e;
        }

        return fileNameList;
    }

    /**
     * copy PosixFilePermissions to integer for zip archive entries
     * 
     * @param permissions
     * @return
     */
    public static int convertPermissionsSetToInt(Set<PosixFilePermission> permissions)
    {
        // Each permission ORs in its octal bit, so OWNER_READ, OWNER_WRITE and GROUP_READ give
        // 0640 (416). The value equals what toInt returns for the same set.
        int result = 0;
        if (permissions.contains(PosixFilePermission.OWNER_READ))
        {
            result |= 0400;
        }
        if (permissions.contains(PosixFilePermission.OWNER_WRITE))
        {
            result |= 0200;
        }
        if (permissions.contains(PosixFilePermission.OWNER_EXECUTE))
        {
            result |= 0100;
        }
        if (permissions.contains(PosixFilePermission.GROUP_READ))
        {
            result |= 0040;
        }
        if (permissions.contains(PosixFilePermission.GROUP_WRITE))
        {
            result |= 0020;
        }
        if (permissions.contains(PosixFilePermission.GROUP_EXECUTE))
        {
            result |= 0010;
        }
        if (permissions.contains(PosixFilePermission.OTHERS_READ))
        {
            result |= 0004;
        }
        if (permissions.contains(PosixFilePermission.OTHERS_WRITE))
        {
            result |= 0002;
        }
        if (permissions.contains(PosixFilePermission.OTHERS_EXECUTE))
        {
            result |= 0001;
        }
        return result;
    }

    public static int toInt(Set<PosixFilePermission> perms)
    {
        int mode = 0;
        // values() is in declaration order, OWNER_READ through OTHERS_EXECUTE. Each shift moves
        // earlier permissions up one bit, so OWNER_READ ends at 0400, and rwxr-x--- builds
        // 111101000, that is 0750.
        for (PosixFilePermission action : PosixFilePermission.values())
        {
            mode <<= 1;
            mode += perms.contains(action) ? 1 : 0;
        }
        return mode;
    }

    public static Set<PosixFilePermission> toPerms(int mode)
    {
        // Only the 0777 bits are tested, so file-type or setuid bits in mode are ignored. A mode
        // of 0 yields an empty set, never null.
        final Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();

        if ((mode & 0400) != 0)
        {
            perms.add(PosixFilePermission.OWNER_READ);
        }
        if ((mode & 0200) != 0)
        {
            perms.add(PosixFilePermission.OWNER_WRITE);
        }
        if ((mode & 0100) != 0)
        {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }
        if ((mode & 0040) != 0)
        {
            perms.add(PosixFilePermission.GROUP_READ);
        }
        if ((mode & 0020) != 0)
        {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }
        if ((mode & 0010) != 0)
        {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }
        if ((mode & 0004) != 0)
        {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if ((mode & 0002) != 0)
        {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }
        if ((mode & 0001) != 0)
        {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        return perms;
    }

    public static int getType(String fileLoc)
    {
        // Suffixes are checked in this order: ".zip" first, then the jar family, then gzip. "mar"
        // and "tgz" have no dot, so any name ending in those letters matches, and ".tar.gz" is
        // already covered by ".gz". Matching is case-sensitive, so "P.ZIP" returns DEFAULT.
        if (fileLoc.endsWith(".zip"))
        {
            return ZIP;
        }
        if (fileLoc.endsWith(".jar") || fileLoc.endsWith(".war") || fileLoc.endsWith("mar"))
        {
            return JAR_WAR_MAR;
        }
        if (fileLoc.endsWith(".tar.gz") || fileLoc.endsWith(".gz") || fileLoc.endsWith("tgz"))
        {
            return TAR_GZ_TGZ;
        }
        return DEFAULT;
    }
}
