/*
 * Places, reads, lists, refunds and bills orders through the shared client. Every order returned
 * by create, wait and get passes through shape, which adds a top-level esims list flattened from
 * the order's items, and carries a replayed flag. create validates its input, builds the body and
 * sends it with an idempotency key. It can then hand off to wait, which polls get with growing
 * delays until the status is final or the time runs out.
 */
package net.zenmetia.partner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Orders and the eSIMs they produce. */
public final class Orders {
    /**
     * Statuses at which wait stops polling; any other status keeps it polling until the deadline.
     */
    private static final Set<String> FINAL_STATUSES = Set.of("FULFILLED", "FAILED", "REFUNDED");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final ZenmeTia client;

    Orders(ZenmeTia client) { this.client = client; }

    /**
     * Buy {@code quantity} eSIMs of one plan in one order.
     *
     * <p>Options: quantity (1-50, default 1), customerName, externalRef,
     * metadata, wait (poll to a final status, default false),
     * waitTimeoutSeconds (default 90), idempotencyKey (a fresh key is minted
     * per call by default).
     */
    @SuppressWarnings("unchecked")
    public JsonObject create(Map<String, ?> params) {
        // The address is checked locally, so a bad one throws IllegalArgumentException before any
        // request is made.
        String email = ZenmeTia.text(params, "customerEmail");
        if (!EMAIL.matcher(email).matches()) {
            throw new IllegalArgumentException(
                "\"" + email + "\" is not an email address.");
        }

        Object quantityValue = params.get("quantity");
        long quantity = 1;
        if (quantityValue != null) {
            // Only Integer and Long are accepted, so 2.0 or "2" throw. The range check below then
            // rejects values such as 0 and 51.
            if (quantityValue instanceof Integer || quantityValue instanceof Long) {
                quantity = ((Number) quantityValue).longValue();
            } else {
                throw new IllegalArgumentException("quantity must be 1 to 50.");
            }
        }
        if (quantity < 1 || quantity > 50) {
            throw new IllegalArgumentException("quantity must be 1 to 50.");
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("planId", ZenmeTia.text(params, "planId"));
        body.put("quantity", quantity);
        body.put("customerEmail", email);
        if (!ZenmeTia.text(params, "customerName").isEmpty()) {
            body.put("customerName", ZenmeTia.text(params, "customerName"));
        }
        if (!ZenmeTia.text(params, "externalRef").isEmpty()) {
            body.put("externalRef", ZenmeTia.text(params, "externalRef"));
        }
        // source is entered first and putIfAbsent keeps it, so caller metadata cannot replace it.
        // Caller keys are turned into strings. Example: {source: web, tier: gold} sends source
        // java and tier gold.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("source", "java");
        if (params.get("metadata") instanceof Map) {
            for (Map.Entry<Object, Object> entry
                    : ((Map<Object, Object>) params.get("metadata")).entrySet()) {
                metadata.putIfAbsent(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        body.put("metadata", metadata);

        // An empty key means one is minted here, so two create calls without a key send different
        // keys.
        String idempotencyKey = ZenmeTia.text(params, "idempotencyKey");
        JsonObject response = client.request("POST", "/orders", null, body,
            idempotencyKey.isEmpty() ? ZenmeTia.newKey() : idempotencyKey, null);
        // The flag is read from this response because the view returned by wait comes from get,
        // which sets replayed to false. It is put back just before returning.
        boolean replayed = response.bool("replayed");
        JsonObject order = shape(response.object("order"));

        if (Boolean.TRUE.equals(params.get("wait"))) {
            Object timeoutValue = params.get("waitTimeoutSeconds");
            // A timeout that is not a Number falls back to 90 seconds. The value is rounded to
            // milliseconds, so 1.2345 seconds becomes 1235 ms.
            double timeout = timeoutValue instanceof Number
                ? ((Number) timeoutValue).doubleValue() : 90.0;
            order = wait(order.string("id"), Duration.ofMillis(Math.round(timeout * 1000)));
        }
        order.put("replayed", replayed);
        return order;
    }

    /**
     * Poll {@link #get} with backoff until the order turns final or the timeout
     * elapses. Returns the last view it saw.
     */
    public JsonObject wait(String orderId, Duration timeout) {
        // A negative timeout is clamped to zero, so get runs once and that view is returned.
        long deadline = System.nanoTime() + Math.max(0, timeout.toNanos());
        double delay = 2.0;
        JsonObject order = get(orderId);
        while (!FINAL_STATUSES.contains(order.string("status"))
                && System.nanoTime() < deadline) {
            double remaining = (deadline - System.nanoTime()) / 1e9;
            // Each sleep, in seconds, is trimmed to the time left before the deadline and never
            // goes below zero.
            client.sleeper.sleep(Math.max(0, Math.min(delay, remaining)));
            // Delays grow 2, 3, 4.5, 6.75, then 10.125 capped to 10, and stay at 10 seconds after
            // that.
            delay = Math.min(delay * 1.5, 10.0);
            order = get(orderId);
        }
        return order;
    }

    /** Return the order with its items and eSIMs. */
    public JsonObject get(String orderId) {
        JsonObject order = shape(client.request("GET", "/orders/" + ZenmeTia.id(orderId, "orderId"),
            null, null, null, null).object("order"));
        // A plain get is never a replay. The flag is set so every returned order has the same
        // fields.
        order.put("replayed", false);
        return order;
    }

    /** Iterate orders. Filters: status, createdAfter, externalRef, customerEmail. */
    public Iterable<JsonObject> iterate(Map<String, ?> filters) {
        Map<String, Object> query = new LinkedHashMap<>();
        // Only these four keys are copied, so a limit entry in filters is never sent as a filter.
        for (String key : new String[] {"status", "createdAfter", "externalRef", "customerEmail"}) {
            query.put(key, filters == null ? null : filters.get(key));
        }
        return client.pages("/orders", "orders", query);
    }

    /** List orders, up to 50. */
    public List<JsonObject> list() { return list(Map.of()); }

    /** List orders matching the filters, up to limit (default 50; 0 or less for all). */
    public List<JsonObject> list(Map<String, ?> filters) {
        Object limitValue = filters.get("limit");
        // Default 50. A limit of 0 or less keeps iterating to the end; otherwise the loop breaks
        // as soon as the limit is reached.
        int limit = limitValue instanceof Number ? ((Number) limitValue).intValue() : 50;
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject order : iterate(filters)) {
            results.add(order);
            if (limit > 0 && results.size() >= limit) {
                break;
            }
        }
        return results;
    }

    /** Refund an order. */
    public JsonObject refund(String orderId) {
        return client.request("POST", "/orders/" + ZenmeTia.id(orderId, "orderId") + "/refund",
            null, Map.of(), null, true);
    }

    /** Download the order's invoice as a PDF. */
    public byte[] invoicePdf(String orderId) {
        return client.requestBytes("/orders/" + ZenmeTia.id(orderId, "orderId") + "/invoice.pdf");
    }

    /**
     * The eSIMs of all the order's items, each a copy with orderId, planId and
     * planName added where absent.
     */
    public static List<JsonObject> flattenEsims(JsonObject order) {
        List<JsonObject> esims = new ArrayList<>();
        // Each eSIM is copied, so the added fields never change the nested items. Fields the eSIM
        // already has win over the item's and the order's.
        for (JsonObject item : order.objects("items")) {
            for (JsonObject esim : item.objects("esims")) {
                JsonObject flat = new JsonObject(esim);
                flat.putIfAbsent("orderId", order.get("id"));
                flat.putIfAbsent("planId", item.get("planId"));
                flat.putIfAbsent("planName", item.get("planName"));
                esims.add(flat);
            }
        }
        return esims;
    }

    /**
     * Changes and returns the same object. esims is always rebuilt from items, so calling this
     * twice does not double the list.
     */
    private static JsonObject shape(JsonObject order) {
        order.put("esims", flattenEsims(order));
        return order;
    }
}
