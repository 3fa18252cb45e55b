/*
 * Fills the IntegrationComponent slot for server deployments and is registered for injection
 * through @Named. Each of its three methods throws IllegalStateException, so any attempt to
 * create, look up or remove an integration fails at once and does nothing.
 */
package org.cyvino.confluence.plugins.easytime.config;

import javax.inject.Named;

import org.cyvino.config.Integration;
import org.cyvino.config.IntegrationComponent;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

@Named
public class ServerIntegrationComponentStub implements IntegrationComponent {
    @Override
    public void createIntegration(RequestPayload requestPayload, String baseUrl) {
        throw new IllegalStateException("Server integration component not implemented");
    }

    @Override
    public Integration getIntegration(long subscriptionId) {
        throw new IllegalStateException("Server integration component not implemented");
    }

    @Override
    public void removeIntegration(RequestPayload requestPayload) {
        throw new IllegalStateException("Server integration component not implemented");
    }
}
