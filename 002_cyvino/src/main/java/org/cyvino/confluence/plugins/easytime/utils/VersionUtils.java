/*
 * Compares two version strings by their runs of digits taken in order, returning -1, 0 or 1 like a
 * comparator.
 */
package org.cyvino.confluence.plugins.easytime.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {
    private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");

    public static int compareVersions(String version1, String version2) {
        // A blank version sorts below a non-blank one, and two blanks are equal.
        if (StringUtils.isBlank(version1) || StringUtils.isBlank(version2)) {
            return StringUtils.isBlank(version1) && StringUtils.isBlank(version2) ? 0 : StringUtils.isBlank(version1) ? -1 : 1;
        }
        // Non-digit text is ignored, so 1.2-beta equals 1.2, and a digit run too large for an int
        // makes parseInt throw NumberFormatException.
        Matcher version1_components = DIGIT_PATTERN.matcher(version1);
        Matcher version2_components = DIGIT_PATTERN.matcher(version2);
        boolean version1HasNext = version1_components.find();
        boolean version2HasNext = version2_components.find();
        while (version1HasNext && version2HasNext) {
            // Runs are compared as numbers, not text, so 1.10 beats 1.9 because 10 > 9.
            if (Integer.parseInt(version1_components.group()) > Integer.parseInt(version2_components.group())) {
                return 1;
            } else if (Integer.parseInt(version1_components.group()) < Integer.parseInt(version2_components.group())) {
                return -1;
            }
            version1HasNext = version1_components.find();
            version2HasNext = version2_components.find();
        }
        // The version with remaining components is the greater one
        return Boolean.compare(version1HasNext, version2HasNext);
    }
}
