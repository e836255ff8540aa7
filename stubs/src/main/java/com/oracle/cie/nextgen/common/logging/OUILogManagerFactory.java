// Stand-in for the NextGen installer's log set-up: the program's log records go to
// <java.io.tmpdir>/<name>_<time>.log instead of the console.
package com.oracle.cie.nextgen.common.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class OUILogManagerFactory {
    private static final OUILogManagerFactory instance = new OUILogManagerFactory();

    public static OUILogManagerFactory getInstance() {
        return instance;
    }

    public void setupLogging(String name) throws IOException {
        File log = new File(System.getProperty("java.io.tmpdir"), name + "_" + System.currentTimeMillis() + ".log");
        FileHandler handler = new FileHandler(log.getPath());
        handler.setFormatter(new SimpleFormatter());
        Logger root = Logger.getLogger("");
        for (Handler old : root.getHandlers()) {
            root.removeHandler(old);
        }
        root.addHandler(handler);
    }
}
