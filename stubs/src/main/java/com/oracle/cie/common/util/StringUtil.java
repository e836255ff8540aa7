// Stand-in for the installer's string helpers.
package com.oracle.cie.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {
    public static String getStackTrace(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The text without a double or single quote at its start and at its end. */
    public static String stripQuotes(String s) {
        String t = s.trim();
        if (t.startsWith("\"") || t.startsWith("'")) {
            t = t.substring(1);
        }
        if (t.endsWith("\"") || t.endsWith("'")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }
}
