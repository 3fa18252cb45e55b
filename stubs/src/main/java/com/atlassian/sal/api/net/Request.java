// Stand-in for the host's request type: its methods.
package com.atlassian.sal.api.net;

public interface Request {

    enum MethodType {
        GET,
        POST
    }
}
