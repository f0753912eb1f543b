/*
 * Wraps the per-eSIM endpoints. The QR image comes back as raw bytes through requestBytes, while
 * re-install and top-up are POSTs that return decoded JSON. Top-up options are unwrapped from the
 * response's topUps list, and each eSIM ID goes through ZenmeTia.id before it is joined into a path.
 */
package net.zenmetia.partner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The eSIM QR image, re-install link, and top-up. */
public final class Esims {
    private final ZenmeTia client;

    Esims(ZenmeTia client) { this.client = client; }

    /** Download the eSIM's QR code as a PNG. */
    public byte[] qrPng(String esimId) {
        return client.requestBytes("/esims/" + ZenmeTia.id(esimId, "esimId") + "/qr");
    }

    /** Ask for a fresh install link for an eSIM. */
    public JsonObject reinstall(String esimId) {
        return client.request("POST", "/esims/" + ZenmeTia.id(esimId, "esimId") + "/reinstall",
            null, Map.of(), null, false);
    }

    /** List the top-up plans an eSIM can buy. */
    public List<JsonObject> topUpOptions(String esimId) {
        // objects() skips entries that are not JSON objects and gives an empty list when topUps is
        // missing.
        return client.request("GET", "/esims/" + ZenmeTia.id(esimId, "esimId") + "/topups",
            null, null, null, null).objects("topUps");
    }

    /** Buy a top-up plan for an eSIM, with a freshly minted idempotency key. */
    public JsonObject topUp(String esimId, String topUpProviderPlanId) {
        // Map.of() supplies no externalRef and no idempotency key, so the overload below mints a
        // new key and each call sends a different one.
        return topUp(esimId, topUpProviderPlanId, Map.of());
    }

    /**
     * Buy a top-up plan for an eSIM.
     *
     * <p>Options: idempotencyKey, externalRef.
     */
    public JsonObject topUp(String esimId, String topUpProviderPlanId, Map<String, ?> options) {
        Map<String, Object> body = new LinkedHashMap<>();
        // A null plan ID is sent as an empty string rather than omitted; any other ID is sent with
        // surrounding whitespace trimmed.
        body.put("topUpProviderPlanId", topUpProviderPlanId == null ? "" : topUpProviderPlanId.trim());
        body.put("metadata", Map.of("source", "java"));
        if (!ZenmeTia.text(options, "externalRef").isEmpty()) {
            body.put("externalRef", ZenmeTia.text(options, "externalRef"));
        }

        String idempotencyKey = ZenmeTia.text(options, "idempotencyKey");
        JsonObject response = client.request("POST", "/esims/" + ZenmeTia.id(esimId, "esimId") + "/topups",
            null, body, idempotencyKey.isEmpty() ? ZenmeTia.newKey() : idempotencyKey, null);
        // object() gives an empty JsonObject when topUp is absent, so the result is never null.
        // The response's replayed flag is copied onto it and reads false when missing.
        JsonObject topUp = response.object("topUp");
        topUp.put("replayed", response.bool("replayed"));
        return topUp;
    }
}
