/*
 * The unchecked base exception, with a message-only and a message-with-cause constructor; send
 * catches it around Json.parse so an error body that does not parse is treated as having no
 * envelope.
 */
package net.zenmetia.partner;

/** Base class for every error this client throws. */
public class ZenmeTiaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ZenmeTiaException(String message) {
        super(message);
    }

    public ZenmeTiaException(String message, Throwable cause) {
        super(message, cause);
    }
}
