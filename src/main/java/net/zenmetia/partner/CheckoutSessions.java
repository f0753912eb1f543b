/*
 * Wraps the checkout-session endpoints. Each method builds a path, body or query and passes it to
 * the shared client's request or pages call, returning the decoded JSON as it comes back. Session
 * IDs go through ZenmeTia.id before they are joined into a path.
 */
package net.zenmetia.partner;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hosted checkout sessions. */
public final class CheckoutSessions {
    private final ZenmeTia client;

    CheckoutSessions(ZenmeTia client) { this.client = client; }

    /** Create a hosted checkout session. */
    public JsonObject create(Map<String, ?> params) {
        return client.request("POST", "/checkout-sessions", null, params, null, false);
    }

    /** Return a checkout session. */
    public JsonObject get(String sessionId) {
        return client.request("GET", "/checkout-sessions/" + ZenmeTia.id(sessionId, "sessionId"), null, null, null, null);
    }

    /** Iterate checkout sessions. Filters: status, externalRef. */
    public Iterable<JsonObject> iterate(Map<String, ?> filters) {
        // Only status and externalRef are copied, so other filter keys are dropped. A null filters
        // map yields both keys with null values.
        Map<String, Object> query = new LinkedHashMap<>();
        for (String key : new String[] {"status", "externalRef"}) {
            query.put(key, filters == null ? null : filters.get(key));
        }
        return client.pages("/checkout-sessions", "checkoutSessions", query);
    }

    /** Expire a checkout session. */
    public JsonObject expire(String sessionId) {
        return client.request("POST", "/checkout-sessions/" + ZenmeTia.id(sessionId, "sessionId") + "/expire",
            null, Map.of(), null, true);
    }
}
