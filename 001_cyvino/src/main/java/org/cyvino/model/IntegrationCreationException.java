package org.cyvino.model;

/**
 * Thrown when an integration cannot be created
 *
 */
public class IntegrationCreationException extends Exception {
    /**
     * @param message a message that can be revealed to the user
     */
    public IntegrationCreationException(String message) {
        // IntegrationResource returns this message as the 400 response body, so keep it
        // user-readable.
        super(message);
    }

    /**
     * @param message a message with more details for debugging purposes
     * @param e       the cause
     */
    public IntegrationCreationException(String message, Throwable e) {
        // Only the message reaches the response. The cause goes to the debug log.
        super(message, e);
    }
}
