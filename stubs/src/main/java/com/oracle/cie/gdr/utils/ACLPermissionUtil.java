// Stand-in for the installer's ACL permission helper (Windows file systems).
package com.oracle.cie.gdr.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.List;

public class ACLPermissionUtil {
    public static List<AclEntry> getPermissions(Path path) throws IOException {
        return Files.getFileAttributeView(path, AclFileAttributeView.class).getAcl();
    }
}
