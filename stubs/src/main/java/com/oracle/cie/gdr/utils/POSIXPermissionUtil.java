// Stand-in for the installer's POSIX permission helpers; permissions are octal text such as "755".
package com.oracle.cie.gdr.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class POSIXPermissionUtil {
    private static final PosixFilePermission[] BITS = PosixFilePermission.values();

    public static String getPermissions(File file) throws IOException {
        int mode = 0;
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file.toPath());
        for (int i = 0; i < BITS.length; i++) {
            if (permissions.contains(BITS[i])) {
                mode |= 1 << (BITS.length - 1 - i);
            }
        }
        return Integer.toOctalString(mode);
    }

    public static void setPermissions(Path path, String octal) throws IOException {
        int mode = Integer.parseInt(octal, 8);
        Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
        for (int i = 0; i < BITS.length; i++) {
            if ((mode & 1 << (BITS.length - 1 - i)) != 0) {
                permissions.add(BITS[i]);
            }
        }
        Files.setPosixFilePermissions(path, permissions);
    }

    public static void setPermissions(String path, String octal) throws IOException {
        setPermissions(Paths.get(path), octal);
    }
}
