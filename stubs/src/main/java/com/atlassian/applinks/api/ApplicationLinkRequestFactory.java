// Stand-in for the host's factory of requests over an application link.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

public class ApplicationLinkRequestFactory {

    private final String baseUrl;

    ApplicationLinkRequestFactory(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @param url a path on the linked application, with or without its leading slash
     */
    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        return new ApplicationLinkRequest(methodType, baseUrl.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", ""));
    }
}
