/*
 * Checks that compareVersions answers -1, 0 or 1 by comparing digit runs as numbers in turn, so
 * 2.10 is above 2.9, a -beta suffix is ignored and blank or null sorts lowest.
 */
package org.cyvino.confluence.plugins.easytime.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void comparesDigitRunsInTurn() {
        assertEquals(0, VersionUtils.compareVersions("2.0", "2.0"));
        assertEquals(1, VersionUtils.compareVersions("2.10", "2.9"));
        assertEquals(-1, VersionUtils.compareVersions("1.9", "2.0"));
        assertEquals(0, VersionUtils.compareVersions("1.2-beta", "1.2"));
    }

    @Test
    void theVersionWithMoreComponentsIsGreater() {
        assertEquals(1, VersionUtils.compareVersions("2.0.1", "2.0"));
        // "2" is below "2.0" because it has fewer components, even though the extra one is zero.
        assertEquals(-1, VersionUtils.compareVersions("2", "2.0"));
    }

    @Test
    void aBlankVersionSortsLowest() {
        assertEquals(-1, VersionUtils.compareVersions(" ", "0"));
        assertEquals(1, VersionUtils.compareVersions("0", null));
        assertEquals(0, VersionUtils.compareVersions(null, ""));
    }
}
