package net.zenmetia.partner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, through a fake Transport and a recording Sleeper, and the jobs that
 * need no server (webhook verification, signing, JSON). Expected signatures were computed with
 * openssl dgst -sha256 -hmac.
 */
class RulesTest {
    private final Deque<Object> answers = new ArrayDeque<>();
    private final List<String> sent = new ArrayList<>();
    private final List<Map<String, String>> headers = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private final List<Double> slept = new ArrayList<>();

    private ZenmeTia client() {
        return client(new ZenmeTia.Options());
    }

    private ZenmeTia client(ZenmeTia.Options options) {
        return new ZenmeTia("rk_test_rules", "secret", options.baseUrl("http://localhost:9").sleeper(slept::add)
                .transport((method, url, sentHeaders, body) -> {
                    sent.add(method + " " + url);
                    headers.add(sentHeaders);
                    bodies.add(new String(body, UTF_8));
                    var next = answers.remove();
                    if (next instanceof RuntimeException e) throw e;
                    return (Transport.Response) next;
                }));
    }

    private void answer(int status, String body, String... headerPairs) {
        var map = new LinkedHashMap<String, String>();
        for (int i = 0; i < headerPairs.length; i += 2) map.put(headerPairs[i], headerPairs[i + 1]);
        answers.add(new Transport.Response(status, map, body.getBytes(UTF_8)));
    }

    private void reset() {
        answers.clear();
        sent.clear();
        headers.clear();
        bodies.clear();
        slept.clear();
    }

    @Test
    void safeCallsRetryOnBusyStatusesWithinTheBudget() {
        for (int status : new int[] {429, 502, 503, 504}) {
            reset();
            answer(status, "");
            answer(200, "{\"keyId\":\"rk_test_rules\"}");
            assertEquals("rk_test_rules", client().me().string("keyId"));
            assertEquals(2, sent.size());
        }
        reset();
        answer(503, "");
        answer(503, "");
        answer(503, "");
        var e = assertThrows(ApiException.class, () -> client().me());
        assertEquals("http_503", e.getErrorCode());
        assertEquals(3, sent.size());
        assertTrue(slept.get(0) >= 1.0 && slept.get(0) <= 1.25, "first backoff " + slept.get(0));
        assertTrue(slept.get(1) >= 2.0 && slept.get(1) <= 2.25, "second backoff " + slept.get(1));

        reset();
        answer(503, "");
        assertThrows(ApiException.class, () -> client(new ZenmeTia.Options().maxRetries(-1)).me());
        assertEquals(1, sent.size());
        reset();
        answer(500, "");
        assertThrows(ApiException.class, () -> client().me());
        assertEquals(1, sent.size());
    }

    @Test
    void onlyKeyedOrSafeWritesRetry() {
        answer(503, "");
        assertThrows(ApiException.class, () -> client().checkoutSessions.create(Map.of("planId", "p")));
        assertEquals(1, sent.size());

        reset();
        answer(503, "");
        answer(201, "{\"order\":{\"id\":\"ord_1\",\"status\":\"PROCESSING\"}}");
        client().orders.create(Map.of("planId", "p", "customerEmail", "a@example.com"));
        assertEquals(2, sent.size());
        assertEquals(headers.get(0).get("Idempotency-Key"), headers.get(1).get("Idempotency-Key"));

        reset();
        answer(502, "");
        answer(200, "{\"id\":\"we_1\",\"deleted\":true}");
        assertTrue(client().webhooks.delete("we_1").bool("deleted"));
        assertEquals(List.of("DELETE http://localhost:9/api/partner/v1/webhooks/we_1",
                "DELETE http://localhost:9/api/partner/v1/webhooks/we_1"), sent);
    }

    @Test
    void connectionFailuresRetryOnlyWhenSafe() {
        answers.add(new ConnectionException("refused", null));
        answer(200, "{}");
        client().me();
        assertEquals(2, sent.size());

        reset();
        answers.add(new ConnectionException("refused", null));
        var e = assertThrows(ConnectionException.class,
                () -> client().webhooks.create("https://x.example.com", List.of("order.fulfilled"), null));
        assertEquals("Could not reach ZenmeTia at http://localhost:9: refused", e.getMessage());
        assertInstanceOf(ConnectionException.class, e.getCause());
        assertEquals(1, sent.size());

        reset();
        for (int i = 0; i < 3; i++) answers.add(new ConnectionException("refused", null));
        assertThrows(ConnectionException.class, () -> client().me());
        assertEquals(3, sent.size());
    }

    @Test
    void retryAfterWinsOverBackoffAndIsCapped() {
        answer(429, "", "retry-after", "5");
        answer(429, "", "retry-after", "120");
        answer(429, "", "retry-after", "-3");
        var e = assertThrows(ApiException.class, () -> client().me());
        assertEquals(List.of(5.0, 30.0), slept);
        assertEquals(0.0, e.getRetryAfter());
        assertEquals(429, e.getStatus());
    }

    @Test
    void aReplayedSignatureIsRetriedOnce() {
        var replayed = "{\"error\":{\"code\":\"signature_replayed\",\"message\":\"Seen\"}}";
        answer(401, replayed);
        answer(201, "{\"id\":\"cs_1\"}");
        var unsafe = client(new ZenmeTia.Options().maxRetries(0));
        assertEquals("cs_1", unsafe.checkoutSessions.create(Map.of("planId", "p")).string("id"));
        assertEquals(List.of(1.1), slept);

        reset();
        answer(401, replayed);
        answer(401, replayed);
        assertEquals("signature_replayed", assertThrows(ApiException.class, () -> client().me()).getErrorCode());
        assertEquals(2, sent.size());
    }

    @Test
    void redirectsAreRefused() {
        answer(302, "", "location", "https://elsewhere.example.com/");
        var e = assertThrows(ApiException.class, () -> client().me());
        assertEquals("http_302", e.getErrorCode());
        assertEquals(302, e.getStatus());
        assertEquals(1, sent.size());
    }

    @Test
    void errorEnvelopeAndItsFallback() {
        answer(402, "{\"error\":{\"code\":\"insufficient_credit\",\"message\":\"Not enough credit\"}}");
        var e = assertThrows(ApiException.class, () -> client().credit.balance());
        assertEquals(402, e.getStatus());
        assertEquals("Not enough credit", e.getApiMessage());
        assertEquals("Not enough credit (insufficient_credit). " + ApiException.HINTS.get("insufficient_credit"),
                e.getMessage());

        reset();
        answer(404, "{\"error\":{\"code\":\"not_found\",\"message\":\"No such order\"}}");
        assertEquals("No such order (not_found)", assertThrows(ApiException.class, () -> client().orders.get("o")).getMessage());

        reset();
        answer(500, "<html>oops</html>");
        e = assertThrows(ApiException.class, () -> client().me());
        assertEquals("http_500", e.getErrorCode());
        assertEquals("ZenmeTia answered 500", e.getApiMessage());
    }

    @Test
    void apiBaseAcceptsHttpsOrLoopbackOnly() {
        assertEquals("https://api.example.com", ZenmeTia.apiBase("https://api.example.com//"));
        assertEquals("http://localhost:8787", ZenmeTia.apiBase("http://localhost:8787"));
        assertEquals("http://127.0.0.1", ZenmeTia.apiBase("http://127.0.0.1/"));
        assertEquals(ZenmeTia.DEFAULT_BASE_URL, ZenmeTia.apiBase(null));
        for (var bad : new String[] {"http://api.example.com", "https://api.example.com/v1", "http://10.0.0.1",
                "http://localhost.example.com", "ftp://localhost"}) {
            assertThrows(IllegalArgumentException.class, () -> ZenmeTia.apiBase(bad), bad);
        }
        assertThrows(IllegalArgumentException.class,
                () -> new ZenmeTia("rk_test_x", "s", new ZenmeTia.Options().baseUrl("http://example.com")));
    }

    @Test
    void ordersCreateChecksLocallyAndKeepsItsMetadata() {
        var client = client();
        for (var params : List.<Map<String, ?>>of(
                Map.of("planId", "p", "customerEmail", "not-an-address"),
                Map.of("planId", "p", "customerEmail", "a@example.com", "quantity", 0),
                Map.of("planId", "p", "customerEmail", "a@example.com", "quantity", 51),
                Map.of("planId", "p", "customerEmail", "a@example.com", "quantity", 2.0),
                Map.of("planId", "p", "customerEmail", "a@example.com", "quantity", "2"))) {
            assertThrows(IllegalArgumentException.class, () -> client.orders.create(params), params.toString());
        }
        assertTrue(sent.isEmpty());

        answer(201, "{\"order\":{\"id\":\"ord_1\"}}");
        answer(201, "{\"order\":{\"id\":\"ord_2\"}}", "idempotent-replayed", "true");
        client.orders.create(Map.of("planId", " p ", "customerEmail", "a@example.com",
                "metadata", Map.of("source", "web", "tier", "gold")));
        var replayed = client.orders.create(Map.of("planId", "p", "customerEmail", "a@example.com",
                "idempotencyKey", "mine"));
        var body = (JsonObject) Json.parse(bodies.get(0));
        assertEquals("p", body.string("planId"));
        assertEquals(1L, body.integer("quantity"));
        assertEquals(Map.of("source", "java", "tier", "gold"), body.object("metadata"));
        assertTrue(headers.get(0).get("Idempotency-Key").startsWith("java-"));
        assertEquals("mine", headers.get(1).get("Idempotency-Key"));
        assertTrue(replayed.bool("replayed"));
    }

    @Test
    void waitPollsWithGrowingDelaysUntilAFinalStatus() {
        answer(201, "{\"order\":{\"id\":\"ord_1\",\"status\":\"PROCESSING\"}}");
        for (var status : new String[] {"PROCESSING", "PROCESSING", "PROCESSING", "FULFILLED"}) {
            answer(200, "{\"order\":{\"id\":\"ord_1\",\"status\":\"" + status + "\",\"items\":"
                    + "[{\"planId\":\"p\",\"esims\":[{\"id\":\"esim_1\"}]}]}}");
        }
        var order = client().orders.create(Map.of("planId", "p", "customerEmail", "a@example.com", "wait", true));
        assertEquals("FULFILLED", order.string("status"));
        assertEquals(List.of(2.0, 3.0, 4.5), slept);
        assertEquals("ord_1", order.objects("esims").get(0).string("orderId"));

        reset();
        answer(200, "{\"order\":{\"id\":\"ord_1\",\"status\":\"PROCESSING\"}}");
        assertEquals("PROCESSING", client().orders.wait("ord_1", Duration.ZERO).string("status"));
        assertTrue(slept.isEmpty());
    }

    @Test
    void pagingStops() {
        answer(200, "{\"plans\":[{\"id\":\"a\"}],\"totalPages\":3}");
        answer(200, "{\"plans\":[],\"totalPages\":3}");
        answer(200, "{\"plans\":[{\"id\":\"b\"}],\"totalPages\":3}");
        assertEquals(2, client().plans.list(Map.of("country", "fr")).size());
        var base = "GET http://localhost:9/api/partner/v1/plans?country=FR";
        assertEquals(List.of(base, base + "&page=2", base + "&page=3"), sent);

        reset();
        answer(200, "{\"plans\":[{\"id\":\"a\"}]}");
        assertEquals(1, client().plans.list().size());
        assertEquals(1, sent.size());

        reset();
        for (int i = 0; i < 501; i++) answer(200, "{\"orders\":[],\"totalPages\":9999}");
        assertTrue(client().orders.list(Map.of("limit", 0)).isEmpty());
        assertEquals(500, sent.size());

        reset();
        var page = "{\"orders\":[" + "{\"id\":\"o\"},".repeat(29) + "{\"id\":\"o\"}],\"totalPages\":9}";
        for (int i = 0; i < 3; i++) answer(200, page);
        assertEquals(50, client().orders.list().size());
        assertEquals(2, sent.size());
    }

    @Test
    void verifyWebhookDelivery() {
        var payload = "{\"type\":\"order.fulfilled\",\"id\":\"evt_1\"}";
        var sig = "84c1f632c35dd1a5f69eac7c415c258a39536c49d78c34cdf422c89487297af7";
        var header = "t=1700000000,v1=" + sig;
        var bytes = payload.getBytes(UTF_8);
        assertTrue(Webhook.verify(bytes, header, "whsec_test", 300, 1700000300L));
        assertFalse(Webhook.verify(payload.replace("evt_1", "evt_2").getBytes(UTF_8), header, "whsec_test", 300, 1700000000L));
        assertFalse(Webhook.verify(bytes, header, "whsec_other", 300, 1700000000L));
        assertFalse(Webhook.verify(bytes, header, "whsec_test", 300, 1700000301L));
        assertFalse(Webhook.verify(bytes, header, "whsec_test", 300, 1699999699L));
        for (var malformed : new String[] {"v1=" + sig, "t=1700000000", "t=1700000000,v1=" + sig.toUpperCase(),
                "t=abc,v1=" + sig, ""}) {
            assertFalse(Webhook.verify(bytes, malformed, "whsec_test", 300, 1700000000L), malformed);
        }
        assertFalse(Webhook.verify(payload, header, "whsec_test"));
    }

    @Test
    void signRequests() {
        assertEquals("259fbdec113a097496558b4b57f87f2b7e301028f7b84821a665b268654c4cdc",
                Signature.sign("test-secret", 1700000000L, "post", "/api/partner/v1/orders?country=FR",
                        "{\"planId\":\"pl_fr_1gb_7d\"}"));
        assertEquals("b0d9cd7f410877d5faa5c7f4854b3edd9f946476beba8a4ef7d93f3cd41176c5",
                Signature.sign("test-secret", 1700000000L, "GET", "/api/partner/v1/me", (byte[]) null));
        assertEquals("Zenmetia-HMAC-SHA256 keyId=rk_test_1, ts=1700000000, sig=ab",
                Signature.authorization("rk_test_1", 1700000000L, "ab"));
    }

    @Test
    void readAndWriteJson() {
        var parsed = (JsonObject) Json.parse(" {\"n\":7,\"x\":2.5,\"s\":\"\\u00e9\\n\",\"ok\":true,"
                + "\"o\":{\"a\":null},\"list\":[{\"id\":1},2]} ");
        assertEquals(7L, parsed.integer("n"));
        assertEquals(2.5, parsed.number("x"));
        assertEquals("é\n", parsed.string("s"));
        assertTrue(parsed.bool("ok"));
        assertTrue(parsed.object("o").containsKey("a"));
        assertEquals(1, parsed.objects("list").size());
        assertEquals("{\"n\":7,\"x\":2.5,\"s\":\"é\\n\",\"ok\":true,\"o\":{\"a\":null},\"list\":[{\"id\":1},2]}",
                parsed.toJson());
        assertEquals("[\"\\\"\\\\\\b\\f\\n\\r\\t\\u0001\\u2028\",2]",
                Json.stringify(List.of("\"\\\b\f\n\r\t\u0001\u2028", 2.0)));
    }

    @Test
    void jsonErrors() {
        var e = assertThrows(ZenmeTiaException.class, () -> Json.parse("1 2"));
        assertEquals("ZenmeTia answered with JSON this client could not read: unexpected text after the value"
                + " at character 2", e.getMessage());
        for (var bad : new String[] {"{\"a\":}", "[1,", "\"open", "{\"a\" 1}", "\"\\x\"", "01x", "\"\u0001\""}) {
            assertThrows(ZenmeTiaException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.stringify(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> Json.stringify(Map.of(1, "a")));
    }
}
