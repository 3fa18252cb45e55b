/*
 * Chooses the strategy the tracking endpoint uses and keeps it in a local cached reference holding
 * one entry, which expires 15 minutes after it is written. On a miss the supplier checks for a
 * Jira application link, whether EasyTime on Jira is reachable, and whether version two or one is
 * installed, preferring two. A failed condition or any exception falls back to the no-action
 * strategy. getStrategy resets the cache when the cached strategy says it can't make requests, so
 * the next call selects again.
 */
package org.cyvino.confluence.plugins.easytime.strategy;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.cyvino.confluence.plugins.easytime.applinkhandler.ApplinkHandler;
import org.cyvino.strategy.NoActionStrategy;
import org.cyvino.strategy.StrategyBase;
import org.cyvino.strategy.StrategyFactoryBase;

@Component
public class ServerStrategyFactory implements StrategyFactoryBase {

    private static final Logger log = LoggerFactory.getLogger(ServerStrategyFactory.class);

    private static final String CACHE_KEY = "easytime.strategy";

    private final ApplinkHandler applinkHandler;
    private final NoActionStrategy noActionStrategy;
    private final ServerV1Strategy serverV1Strategy;
    private final ServerV2Strategy serverV2Strategy;

    private final CachedReference<StrategyBase> cache;

    @Inject
    public ServerStrategyFactory(@ComponentImport final CacheManager cacheManager,
                                 final ApplinkHandler applinkHandler,
                                 final NoActionStrategy noActionStrategy,
                                 final ServerV1Strategy serverV1Strategy,
                                 final ServerV2Strategy serverV2Strategy) {
        this.applinkHandler = applinkHandler;
        this.noActionStrategy = noActionStrategy;
        this.serverV1Strategy = serverV1Strategy;
        this.serverV2Strategy = serverV2Strategy;

        // The supplier runs on the first get and after expiry or reset. Because exceptions are
        // caught here, a failed selection caches NoActionStrategy for up to 15 minutes like any
        // other result.
        cache = cacheManager.getCachedReference(
                CACHE_KEY,
                () -> {
                    try {
                        return getEasyTimeComponentStrategy();
                    } catch (Exception e) {
                        log.error("Error refreshing cache EasyTime Component Strategy", e);
                        return noActionStrategy;
                    }
                },
                new CacheSettingsBuilder()
                        .local()
                        .expireAfterWrite(15, TimeUnit.MINUTES)
                        .maxEntries(1)
                        .build()
        );
    }

    /** Selects the strategy based on the Jira application link, whether the remote Jira is reachable,
     * and which EasyTime version is installed there. */
    private StrategyBase getEasyTimeComponentStrategy() {
        // The order matters: reachability is checked only when a link exists, and version checks
        // run only when Jira is reachable.
        if (!applinkHandler.hasJiraAppLink()) {
            logOccasionally("NoActionStrategy has been selected. No primary Jira Application Link has been detected");
            return noActionStrategy;
        }

        if (!applinkHandler.isJiraEasyTimeServerRunning()) {
            logOccasionally("NoActionStrategy has been selected, the remote Jira server may be offline.");
            return noActionStrategy;
        }

        // Version two is tested first, so if both versions report installed, the V2 strategy wins.
        if (applinkHandler.isEasyTimeV2Installed()) {
            log.debug("VersionTwoStrategy selected");
            return serverV2Strategy;

        } else if (applinkHandler.isEasyTimeV1Installed()) {
            log.debug("VersionOneStrategy selected");
            return serverV1Strategy;

        } else {
            logOccasionally("NoActionStrategy selected, the remote jira server may not have EasyTime for Jira Installed");
            return noActionStrategy;
        }
    }

    public StrategyBase getStrategy() {
        final StrategyBase strategy = cache.get();

        // A strategy that can't send requests is still returned for this call; only the next
        // getStrategy triggers reselection through the supplier.
        if (!strategy.canMakeRequest()) {
            logOccasionally("Cached strategy is unable to make requests, resetting and updating cache.");
            cache.reset();
        } else {
            return strategy;
        }

        return strategy;
    }

    private static void logOccasionally(String message) {
        // Keeps the low 21 bits of the clock and shifts out 16, leaving a value from 0 to 31. It
        // is 0 only during the first 65,536 ms of each 2,097,152 ms window, about 1 in 32, so
        // repeated messages reach warn for roughly 65 seconds every 35 minutes and go to debug
        // otherwise.
        if ((System.currentTimeMillis() & 0x1FFFFF) >> 16 == 0) {
            log.warn(message);
        } else {
            log.debug(message);
        }
    }
}
