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

    /** The text without one pair of surrounding double or single quotes. */
    public static String stripQuotes(String s) {
        String t = s.trim();
        if (t.length() >= 2 && (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("'") && t.endsWith("'"))) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }
}
