package org.cyvino.config;

import com.atlassian.activeobjects.tx.Transactional;

import org.cyvino.model.IntegrationCreationException;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

/**
 * defines the integration component
 *
 */
@Transactional
public interface IntegrationComponent {

    /**
     *
     * @param requestPayload
     * @param baseUrl
     * @throws IntegrationCreationException thrown if an integration cannot be created
     */
    void createIntegration(RequestPayload requestPayload, String baseUrl) throws IntegrationCreationException;

    /**
     * Get the integration for the provided subscription id
     *
     * @param subscriptionId
     * @return an {@link Integration} for the provided subscription or {@code null} if the integration is not known
     */
    Integration getIntegration(long subscriptionId);

    /**
     * Remove the integration for the provided request payload
     *
     * @param requestPayload
     */
    void removeIntegration(RequestPayload requestPayload);
}
