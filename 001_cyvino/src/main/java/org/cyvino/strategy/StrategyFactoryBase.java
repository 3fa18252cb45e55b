/*
 * Supplies the strategy that EasyTimeComponent and IntegrationResource fetch on every call.
 */
package org.cyvino.strategy;

public interface StrategyFactoryBase {

    StrategyBase getStrategy();
}
