/*
 * An exception for failing to reach the API, optionally wrapping the underlying cause.
 */
package net.zenmetia.partner;

/** Could not reach the API. */
public class ConnectionException extends ZenmeTiaException {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
