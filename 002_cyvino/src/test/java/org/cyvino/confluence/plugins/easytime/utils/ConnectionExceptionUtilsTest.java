/*
 * Pins down isUnableToConnectToServer: a refused connection or a timeout as the direct cause
 * counts, while no cause, another IOException, a timeout subclass or a timeout one level deeper
 * does not.
 */
package org.cyvino.confluence.plugins.easytime.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;
import org.junit.jupiter.api.Test;

class ConnectionExceptionUtilsTest {

    @Test
    void aRefusedConnectionOrATimeoutAsTheDirectCauseIsUnableToConnect() {
        // Apache's HttpHostConnectException wrapping a ConnectException stands for the refused
        // connection.
        assertTrue(ConnectionExceptionUtils.isUnableToConnectToServer(
                new Exception(new HttpHostConnectException(new ConnectException(), new HttpHost("localhost")))));
        assertTrue(ConnectionExceptionUtils.isUnableToConnectToServer(new Exception(new SocketTimeoutException())));
    }

    @Test
    void otherCausesSubclassesAndDeeperCausesAreNot() {
        assertFalse(ConnectionExceptionUtils.isUnableToConnectToServer(new Exception()));
        assertFalse(ConnectionExceptionUtils.isUnableToConnectToServer(new Exception(new IOException())));
        // The empty anonymous subclass is rejected, so the timeout match is on the class itself.
        assertFalse(ConnectionExceptionUtils.isUnableToConnectToServer(new Exception(new SocketTimeoutException() { })));
        assertFalse(ConnectionExceptionUtils.isUnableToConnectToServer(new Exception(new Exception(new SocketTimeoutException()))));
    }
}
