// Stand-in for the host's request over an application link, sent with Apache HttpClient.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ApplicationLinkRequest {

    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    private final RequestBuilder builder;

    ApplicationLinkRequest(Request.MethodType methodType, String url) {
        this.builder = RequestBuilder.create(methodType.name()).setUri(url).setCharset(StandardCharsets.UTF_8);
    }

    public ApplicationLinkRequest addHeader(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    /**
     * @param params names and values, in turn; a POST sends them form-encoded
     */
    public ApplicationLinkRequest addRequestParameters(String... params) {
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.addParameter(params[i], params[i + 1]);
        }
        return this;
    }

    public ApplicationLinkRequest setRequestBody(String body) {
        builder.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        return this;
    }

    /**
     * @return the body of a 2xx answer
     * @throws ResponseStatusException for any other answer, carrying the response
     * @throws ResponseException when the request fails, with the client's exception as its cause
     */
    public String execute() throws ResponseException {
        final Response response = send();
        if (response.getStatusCode() / 100 != 2) {
            throw new ResponseStatusException("Unexpected status " + response.getStatusCode(), response);
        }
        return response.getResponseBodyAsString();
    }

    /**
     * Hands every response to the handler.
     */
    public <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException {
        return responseHandler.handle(send());
    }

    private Response send() throws ResponseException {
        try (CloseableHttpResponse response = CLIENT.execute(builder.build())) {
            final byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            return new Response(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), body);
        } catch (IOException e) {
            throw new ResponseException(e);
        }
    }
}
