package org.cyvino.confluence.plugins.easytime.utils;

public class StringUtils {

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
