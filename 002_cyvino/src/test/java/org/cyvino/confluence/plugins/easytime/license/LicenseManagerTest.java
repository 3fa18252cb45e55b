/*
 * Checks that LicenseManager reports an invalid licence both when the host has none and when the
 * host's licence carries an error.
 */
package org.cyvino.confluence.plugins.easytime.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.junit.jupiter.api.Test;

import standin.ConfluenceStandIn;

class LicenseManagerTest {

    @Test
    void noLicenceAndALicenceWithAnErrorAreInvalid() {
        try (var context = ConfluenceStandIn.context(null, "")) {
            assertFalse(context.getBean(LicenseManager.class).isLicenseValid());
        }

        // A licence written as a lambda whose error is EXPIRED, handed to a mocked host manager
        // without Spring.
        final PluginLicense expired = () -> Option.some(LicenseError.EXPIRED);
        final PluginLicenseManager host = mock(PluginLicenseManager.class);
        when(host.getLicense()).thenReturn(Option.some(expired));
        assertFalse(new LicenseManager(host).isLicenseValid());
    }
}
