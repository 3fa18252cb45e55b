/*
 * Decides whether the plugin has a usable license by reading it from the plugin license manager.
 * License problems are logged at warn level only during short recurring windows and at debug level
 * the rest of the time.
 */
package org.cyvino.confluence.plugins.easytime.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.NoSuchElementException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseManager {
    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
    private final PluginLicenseManager licenseManager;

    @Inject
    public LicenseManager(@ComponentImport PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Check if there is a valid license
     *
     * @return true if there is a valid license
     */
    public boolean isLicenseValid() {
        // An undefined license means the plugin is unlicensed; a defined license is then fetched
        // and returns true only when it carries no error.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense;
            try {
                // getLicense() is read a second time here, and a failure at this point is logged
                // and treated as an invalid license.
                pluginLicense = licenseManager.getLicense().get();
            } catch (NullPointerException | NoSuchElementException e) {
                logLicenseError("Could not verify license validity", e);
                return false;
            }

            if (pluginLicense.getError().isDefined()) {
                logLicenseError("EasyTime for Confluence license is invalid", null);
                return false;
            } else {
                return true;
            }
        } else {
            logLicenseError("EasyTime for Confluence is unlicensed", null);
            return false;
        }
    }

    // Logs at warn level only during a short time slice, otherwise at debug level
    private void logLicenseError(String message, Exception err) {
        // The mask keeps the low 21 bits of the clock and the shift drops 16 of them, so the test
        // holds while bits 16–20 are all zero. That is the first 65,536 ms of every 2,097,152 ms
        // cycle, about one minute of warnings in every 35 minutes.
        if ((System.currentTimeMillis() & 2097151L) >> 16 == 0) {
            log.warn(message, err);
        } else {
            log.debug(message, err);
        }
    }
}
