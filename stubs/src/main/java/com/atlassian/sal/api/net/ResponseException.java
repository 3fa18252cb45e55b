// Stand-in for the host's exception: a request failed.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
