/*
 * Turns an API error response into an exception that carries the HTTP status, the error code, the
 * API's message and an optional retry delay. The superclass message is built once, in the
 * constructor, from the API message and the code. When HINTS has an entry for the code, that
 * advice is appended, so a printed exception already says what to do next.
 */
package net.zenmetia.partner;

import java.util.Map;

/**
 * A ZenmeTia error response. {@code errorCode} is the stable, branchable part;
 * {@code apiMessage} is human-readable.
 */
public class ApiException extends ZenmeTiaException {

    private static final long serialVersionUID = 1L;

    /**
     * Maps error codes to advice for the exception message. A code not listed here gets no hint.
     * Map.ofEntries rejects duplicate keys when the class loads, so each code can have only one
     * entry.
     */
    static final Map<String, String> HINTS = Map.ofEntries(
        Map.entry("unauthorized", "Check the key ID and secret."),
        Map.entry("signature_invalid", "Check the secret."),
        Map.entry("signature_expired", "This machine's clock is more than two minutes off. Fix the clock and try again."),
        Map.entry("key_revoked", "This API key was revoked. Create a new one in the Partner panel → API keys."),
        Map.entry("ip_not_allowed", "This key only accepts some IP addresses. Add this machine's address to the key, or remove the limit."),
        Map.entry("forbidden", "This key cannot do that. Webhooks need a live key with Full access."),
        Map.entry("insufficient_credit", "Top up your balance in the Partner panel → Credit, then try again."),
        Map.entry("plan_not_in_catalog", "This plan is not one you can sell. Use plans.list() to find a plan ID."),
        Map.entry("plan_inactive", "This plan is no longer sold. Use plans.list() to find another."),
        Map.entry("idempotency_conflict", "This idempotency key was used for an order that failed or for a different request. Use a new key."),
        Map.entry("order_not_refundable", "This order cannot be refunded: its eSIM is still being issued, or it was installed or used."),
        Map.entry("rate_limited", "Too many requests. Wait and try again."));

    private final int status;
    private final String errorCode;
    private final String apiMessage;
    private final Double retryAfter;

    public ApiException(int status, String errorCode, String apiMessage, Double retryAfter) {
        // Example: message "Not enough credit" with code insufficient_credit gives "Not enough
        // credit (insufficient_credit). Top up your balance…". An unlisted code ends the message
        // at the closing parenthesis.
        super(apiMessage + " (" + errorCode + ")"
            + (HINTS.containsKey(errorCode) ? ". " + HINTS.get(errorCode) : ""));
        this.status = status;
        this.errorCode = errorCode;
        this.apiMessage = apiMessage;
        this.retryAfter = retryAfter;
    }

    /** The HTTP status. */
    public int getStatus() { return status; }
    /** The stable machine-readable error code. */
    public String getErrorCode() { return errorCode; }
    /** The human-readable message from the API. */
    public String getApiMessage() { return apiMessage; }
    /** Seconds to wait before retrying, or {@code null}. */
    public Double getRetryAfter() { return retryAfter; }
}
