package com.norlavio.core.locks;

import java.util.List;
import java.util.Locale;

/**
 * Blueprint ids and lock patterns. An id is the file's path inside {@code schematics/}, with forward slashes and
 * in lower case, e.g. {@code castles/keep.schem}. A pattern is an id in which {@code *} stands for any run of
 * characters, slashes included, e.g. {@code castles/*}.
 */
public final class BlueprintIds {
    private static final int MAX_LENGTH = 128;

    private BlueprintIds() {}

    /**
     * Locale.ROOT keeps the lower-casing the same whatever the default locale is.
     */
    public static String of(String relativePath) {
        return relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the normalized pattern, or null when it is empty or longer than 128 after stripping,
     * or has an empty, "." or ".." segment or a control character.
     */
    public static String pattern(String raw) {
        String p = of(raw.strip());
        if (p.isEmpty() || p.length() > MAX_LENGTH) return null;
        // The limit -1 keeps trailing empty segments, so "castles/" is rejected as well as
        // "/castles" and "a//b".
        for (String part : p.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
        }
        for (int i = 0; i < p.length(); i++) {
            if (Character.isISOControl(p.charAt(i))) return null;
        }
        return p;
    }

    /**
     * True when some stored pattern and the given one both match at least one common id.
     */
    public static boolean overlapsAny(List<String> patterns, String pattern) {
        return patterns.stream().anyMatch(other -> overlaps(other, pattern));
    }

    /**
     * The whole id must match. Time and memory grow with pattern length times id length.
     */
    static boolean matches(String pattern, String id) {
        // fit[i][j]: the rest pattern[i..] matches the rest id[j..].
        boolean[][] fit = new boolean[pattern.length() + 1][id.length() + 1];
        fit[pattern.length()][id.length()] = true;
        for (int i = pattern.length() - 1; i >= 0; i--) {
            for (int j = id.length(); j >= 0; j--) {
                // A star either matches nothing and moves on, or takes one more id character and
                // stays.
                fit[i][j] = pattern.charAt(i) == '*'
                        ? fit[i + 1][j] || j < id.length() && fit[i][j + 1]
                        : j < id.length() && pattern.charAt(i) == id.charAt(j) && fit[i + 1][j + 1];
            }
        }
        return fit[0][0];
    }

    /**
     * Both sides may hold stars. Example: "a*" and "*b" overlap, since both match "ab".
     */
    static boolean overlaps(String a, String b) {
        // meet[i][j]: the rests a[i..] and b[j..] have a match in common.
        boolean[][] meet = new boolean[a.length() + 1][b.length() + 1];
        for (int i = a.length(); i >= 0; i--) {
            for (int j = b.length(); j >= 0; j--) {
                boolean starA = i < a.length() && a.charAt(i) == '*';
                boolean starB = j < b.length() && b.charAt(j) == '*';
                // Both rests empty is the only base case that holds; an empty rest against a
                // non-empty one holds only if the other rest is all stars.
                if (i == a.length() && j == b.length()) meet[i][j] = true;
                else if (starA) meet[i][j] = meet[i + 1][j] || j < b.length() && meet[i][j + 1];
                else if (starB) meet[i][j] = meet[i][j + 1] || i < a.length() && meet[i + 1][j];
                else meet[i][j] = i < a.length() && j < b.length() && a.charAt(i) == b.charAt(j) && meet[i + 1][j + 1];
            }
        }
        return meet[0][0];
    }
}
