/*
 * Tells whether a failed link request never reached the server, by checking whether the
 * exception's direct cause is exactly a connection refusal or a socket timeout.
 */
package org.cyvino.confluence.plugins.easytime.utils;

import java.net.SocketTimeoutException;

import org.apache.http.conn.HttpHostConnectException;

public class ConnectionExceptionUtils {

    public static boolean isUnableToConnectToServer(Exception e) {
        final Throwable cause = e.getCause();
        // The exact class is compared, so subclasses of either exception, or causes nested deeper,
        // do not count.
        return cause != null && (cause.getClass() == HttpHostConnectException.class || cause.getClass() == SocketTimeoutException.class);
    }
}
