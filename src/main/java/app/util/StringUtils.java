/*
 * Null-safe emptiness checks. isBlank also treats whitespace-only text as empty, so "  " is blank
 * but not empty.
 */
package app.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }
}
