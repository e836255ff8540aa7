/*
 * Copies files and trees with NIO. Each copy replaces an existing target, keeps attributes, and
 * creates missing parent directories first. copyFile copies one entry without following links and
 * throws RuntimeException on failure. copyRecurse walks a tree, collects per-entry errors, logs
 * them at the end, and reports whether any occurred.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;

/**
 * File copies used by OPatch.
 */
public class SystemCall
{
    /**
     * Copies a file, keeping its attributes. Onto an existing directory, the file lands inside it.
     * Fails with a RuntimeException.
     */
    public static void copyFile(File src, File dst)
    {
        try
        {
            // A src of /a/x.so with dst /b, an existing directory, goes to /b/x.so. For a
            // directory src, Files.copy creates only the directory itself, not its entries.
            copy(src.toPath(), dst.isDirectory() ? new File(dst, src.getName()).toPath() : dst.toPath(), false);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot copy " + src + " to " + dst, e);
        }
    }

    private static void copy(Path src, Path dst, boolean followLinks) throws IOException
    {
        // Creating parents first lets a deep target be copied into a fresh tree. A path of a
        // single relative name has no parent.
        if (dst.getParent() != null)
            Files.createDirectories(dst.getParent());
        // With followLinks the link's target content is copied. Without it the link is copied as a
        // link. A non-empty directory at the target still makes Files.copy fail despite
        // REPLACE_EXISTING.
        if (followLinks)
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        else
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
                LinkOption.NOFOLLOW_LINKS);
    }

    public static boolean copyRecurse(File src, File dst, boolean followLinks)
    {
        return copyRecurse(src, dst, followLinks, false);
    }

    /**
     * Copies a file, or a directory's contents, into dst. A file copied onto an existing directory
     * lands inside it. Every entry is tried; failures are logged.
     *
     * @param followLinks false copies symbolic links as links, true copies what they point to
     * @param verbose true logs every file copied
     * @return true when errors occurred
     */
    public static boolean copyRecurse(File src, File dst, final boolean followLinks, final boolean verbose)
    {
        final Path from = src.toPath();
        // A directory source always maps onto dst itself, so its entries merge into dst:
        // /p/lib/a.so copied to /h/lib goes to /h/lib/a.so. A file source onto an existing
        // directory goes inside it: /p/x.so copied to /h/lib goes to /h/lib/x.so.
        final Path to = Files.isDirectory(from) || !dst.isDirectory() ? dst.toPath() : new File(dst, src.getName()).toPath();
        final List<String> errors = new ArrayList<String>();
        try
        {
            // Files.isDirectory follows links, so a link to a directory counts as a directory. The
            // extra check copies such a link as one entry when links are not followed. A failure
            // here is caught below and reported like the others.
            if (!Files.isDirectory(from) || (!followLinks && Files.isSymbolicLink(from)))
            {
                copy(from, to, followLinks);
                return false;
            }
            // Following links makes the walk enter linked directories, and a cycle then arrives at
            // visitFileFailed. Without it, links reach visitFile and are copied as links.
            Set<FileVisitOption> options = followLinks ? EnumSet.of(FileVisitOption.FOLLOW_LINKS)
                : EnumSet.noneOf(FileVisitOption.class);
            Files.walkFileTree(from, options, Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
                {
                    // Mirrors each source directory under to, so /p/lib/sub becomes /h/lib/sub. A
                    // failure here throws, ends the whole walk, and is caught below.
                    Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                {
                    try
                    {
                        // A failure on one file is recorded and the walk goes on to the next
                        // entry.
                        copy(file, to.resolve(from.relativize(file).toString()), followLinks);
                        if (verbose)
                            OLogger.printlnOnLog("Copied " + file);
                    }
                    catch (IOException e)
                    {
                        errors.add(file + ": " + e);
                    }
                    return FileVisitResult.CONTINUE;
                }

                public FileVisitResult visitFileFailed(Path file, IOException e)
                {
                    errors.add(file + ": " + e);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException e)
        {
            // The walk itself aborted, for example on a directory that could not be created, and
            // entries not yet visited were not copied.
            errors.add(src + ": " + e);
        }
        for (String error : errors)
            OLogger.printlnOnLog(OLogger.WARNING, "Copy failed: " + error);
        // The result is true when anything failed and false on full success.
        return !errors.isEmpty();
    }
}
