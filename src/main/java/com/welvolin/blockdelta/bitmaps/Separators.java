/*
 * Rewrites path strings so that slash and backslash separators are collapsed, converted to the
 * platform separator, or both, with lower-casing for comparison. Every public method returns null
 * for null or empty input rather than an empty string.
 */
package com.welvolin.blockdelta.bitmaps;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for handling path separators.
 */
public class Separators {
    public static final String FORWARDSLASH = "/";
    public static final String BACKSLASH = "\\";

    public static final String[] SEPARATORS = new String[]{FORWARDSLASH, BACKSLASH};

    /** local separator used to convert foreign / paths into the local dialect */
    public static final String LOCAL_SEPARATOR = File.separator;

    protected static final String SEPARATOR_REGEX = BACKSLASH + BACKSLASH + "|/";

    /**
     * Backslashes are doubled because Matcher.replaceAll treats a single backslash in the
     * replacement as an escape.
     */
    private static final String LOCAL_SEPARATOR_MATCHER_REPLACEMENT = LOCAL_SEPARATOR.replace(BACKSLASH, BACKSLASH + BACKSLASH);

    /**
     * Matches a run of one or more separators of either kind, mixed or not, so a whole
     * slash-backslash-slash run becomes a single local separator.
     */
    private static final Pattern SLASH_PATTERN = Pattern.compile("(" + FORWARDSLASH + "|" + BACKSLASH + BACKSLASH + ")++");

    public static String compressSeparators(String location) {
        return compressSeparators(location, FORWARDSLASH, BACKSLASH);
    }

    public static String localiseSeparators(String location) {
        if (location == null || location.isEmpty()) {
            return null;
        }

        String l = location;

        // Replace backslashes and forward slashes with the local separator.
        l = l.replace(BACKSLASH, LOCAL_SEPARATOR);
        l = l.replace(FORWARDSLASH, LOCAL_SEPARATOR);

        return l;
    }

    public static String normaliseLocation(String location) {
        if (location == null || location.isEmpty()) {
            return null;
        }

        // toLowerCase uses the default locale, so the result can differ between locales.
        String l = location.toLowerCase();
        return localiseAndCompressSeparators(l);
    }

    private static String compressSeparators(String location, String forwardSlashReplacement, String backslashReplacement) {
        if (location == null || location.isEmpty()) {
            return null;
        }

        String l = location;

        // Collapse repeated separators
        while (true) {
            // Repeats until a pass leaves the length unchanged, since one replace pass shrinks a
            // run only partly: a///b becomes a//b, then a/b. Only doubles of the same kind
            // collapse, so a slash followed by a backslash stays.
            String c = l.replace(FORWARDSLASH + FORWARDSLASH, forwardSlashReplacement);
            c = c.replace(BACKSLASH + BACKSLASH, backslashReplacement);
            if (c.length() == l.length()) {
                break;
            }

            l = c;
        }

        return l;
    }

    private static String localiseAndCompressSeparators(String location) {
        if (location == null || location.isEmpty()) {
            return null;
        }

        String l = location;

        Matcher m = SLASH_PATTERN.matcher(l);
        l = m.replaceAll(LOCAL_SEPARATOR_MATCHER_REPLACEMENT);

        return l;
    }
}
