/*
 * An endpoint group bound to one ZenmeTia client that maps webhook subscription calls onto request
 * with paths under /webhooks.
 */
package net.zenmetia.partner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** {@code /api/partner/v1/webhooks} — the org's event subscriptions. */
public final class Webhooks {
    private final ZenmeTia client;

    Webhooks(ZenmeTia client) {
        this.client = client;
    }

    /**
     * Subscribe {@code url} to {@code events}; at least one event is required. An
     * optional {@code label} names the endpoint for your own records.
     */
    public JsonObject create(String url, List<String> events, String label) {
        // An empty or null event list throws before any request is made.
        if (events == null || events.isEmpty()) {
            throw new IllegalArgumentException("Choose at least one event.");
        }
        var body = new LinkedHashMap<String, Object>();
        body.put("url", url);
        body.put("events", events);
        // The label is left out of the body when it is null or empty.
        if (label != null && !label.isEmpty()) body.put("label", label);
        // Passed as not retry-safe, so a connection failure or a retryable status is never re-sent
        // for this POST.
        return client.request("POST", "/webhooks", null, body, null, false);
    }

    /** The org's webhook endpoints. */
    public List<JsonObject> list() {
        // Returns the objects in the endpoints array of the response.
        return client.request("GET", "/webhooks", null, null, null, null).objects("endpoints");
    }

    /** One endpoint by its ID. */
    public JsonObject get(String endpointId) {
        // The ID is checked and encoded; a blank one throws before any request.
        return client.request("GET", "/webhooks/" + ZenmeTia.id(endpointId, "endpointId"), null, null, null, null);
    }

    /** Unsubscribe. Sent as retry-safe: deleting by ID again targets the same endpoint. */
    public JsonObject delete(String endpointId) {
        return client.request("DELETE", "/webhooks/" + ZenmeTia.id(endpointId, "endpointId"), null, null, null, true);
    }
}
