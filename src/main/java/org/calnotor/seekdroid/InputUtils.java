/*
 * Static helpers the account screens call before any request: a shape check for emails, a ban on
 * and removal of double quote, single quote and backslash, and a minimum length.
 */
package org.calnotor.seekdroid;

import java.util.regex.Pattern;

/**
 * Checks and cleans what the user types into the account forms.
 */
final class InputUtils {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private InputUtils() {
    }

    static boolean isValidEmail(final String email) {
        return EMAIL.matcher(email).matches();
    }

    /**
     * The server refuses double quotes, single quotes and backslashes.
     */
    static boolean hasNoForbiddenChars(final String text) {
        return !(text.contains("\"") || text.contains("'") || text.contains("\\"));
    }

    static boolean hasMinLength(final String text, final int minLength) {
        return text.length() >= minLength;
    }

    /**
     * Drops the forbidden characters, and trims the text when asked to.
     */
    static String sanitize(final String text, final boolean trim) {
        String clean = text.replaceAll("[\"'\\\\]", "");
        return trim ? clean.trim() : clean;
    }
}
