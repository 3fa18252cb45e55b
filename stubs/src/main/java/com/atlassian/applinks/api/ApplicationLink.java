// Stand-in for the host's application link.
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink {

    private final URI displayUrl;

    public ApplicationLink(URI displayUrl) {
        this.displayUrl = displayUrl;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }

    /**
     * Gives requests without credentials, unlike the host's.
     */
    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(displayUrl.toString());
    }
}
