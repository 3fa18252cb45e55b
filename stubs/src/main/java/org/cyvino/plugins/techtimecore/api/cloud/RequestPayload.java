// Stand-in for the request payload of the maker's cloud library, which can't be had here.
package org.cyvino.plugins.techtimecore.api.cloud;

import javax.servlet.http.HttpServletRequest;

/**
 * The payload that a cloud request carries as an attribute. A server request carries none.
 */
public class RequestPayload {

    private Long subscriptionId;

    /**
     * @return the payload that the request carries, or null
     */
    public static RequestPayload extract(HttpServletRequest request) {
        return (RequestPayload) request.getAttribute(RequestPayload.class.getName());
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }
}
