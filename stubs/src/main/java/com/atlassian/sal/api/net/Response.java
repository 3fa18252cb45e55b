// Stand-in for the host's response: it keeps its body, so it can be read as a string and as a stream.
package com.atlassian.sal.api.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Response {

    private final int statusCode;
    private final String statusText;
    private final byte[] body;

    public Response(int statusCode, String statusText, byte[] body) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * True below 400: the callers read a 3xx answer, such as EasyTime's 300, as an answer to act on.
     */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 400;
    }

    public String getResponseBodyAsString() throws ResponseException {
        return new String(body, StandardCharsets.UTF_8);
    }

    public InputStream getResponseBodyAsStream() throws ResponseException {
        return new ByteArrayInputStream(body);
    }
}
