/*
 * Reads a fixed list of kernel parameters from /proc/sys, mapping each dotted name to a file path,
 * and returns name-value pairs in the list's order.
 */
package oracle.sysman.oip.oipc.oipch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the kernel parameters that prerequisite checks look at from the running kernel
 * (/proc/sys); a parameter the kernel does not have is left out.
 */
public class OipchLinuxKernelReader {
    private static final String[] PARAMETERS = { "kernel.shmmax", "kernel.shmall", "kernel.shmmni", "kernel.sem",
        "kernel.panic_on_oops", "fs.file-max", "fs.aio-max-nr", "net.ipv4.ip_local_port_range",
        "net.core.rmem_default", "net.core.rmem_max", "net.core.wmem_default", "net.core.wmem_max" };

    private OipchLinuxKernelReader() {}

    static List<OipchKernelProperty> getKernelParameters() {
        List<OipchKernelProperty> properties = new ArrayList<OipchKernelProperty>();
        for (String sName : PARAMETERS) {
            // Each dot becomes a path separator, so kernel.shmmax is read from
            // /proc/sys/kernel/shmmax.
            Path oFile = Paths.get("/proc/sys", sName.split("\\."));
            try {
                String sValue = String.join(" ", Files.readAllLines(oFile, StandardCharsets.UTF_8));
                // Line breaks and tabs collapse to single spaces; a value of four tab-separated
                // numbers becomes four numbers separated by spaces.
                properties.add(new OipchKernelProperty(sName, sValue.trim().replaceAll("\\s+", " ")));
            } catch (IOException e) {
                // Any read failure, not only a missing file, just leaves that parameter out.
                continue;
            }
        }
        return properties;
    }
}
