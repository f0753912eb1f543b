/*
 * Stand-in of the ZenmeTia Partner API server, for local runs and tests only; it is not the real
 * service. It serves the client's endpoints under /api/partner/v1 over plain HTTP on 127.0.0.1,
 * keeps everything in memory, and reads its keys and limits from settings.properties and its plan
 * catalogue from plans.json beside this file. This class does the HTTP work: it checks each
 * request's HMAC signature with its own code, replays idempotent POSTs, routes to PartnerApi and
 * writes errors in the API's envelope.
 */
package partnerstub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import net.zenmetia.partner.Json;
import net.zenmetia.partner.JsonObject;

/** The stand-in server: start it with {@link #start}, or run {@link #main}. */
public final class StubServer {
    static final String PREFIX = "/api/partner/v1/";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "^Zenmetia-HMAC-SHA256 keyId=([^,\\s]+), ts=(-?\\d{1,18}), sig=([0-9a-f]{64})$");
    /** How far the caller's clock may be off, in seconds. */
    private static final long CLOCK_SKEW = 120;
    /** The collections whose second path segment is an ID. */
    private static final Set<String> WITH_IDS =
            Set.of("plans", "orders", "esims", "webhooks", "checkout-sessions");

    /** An error answered in the envelope {@code {"error":{"code","message"}}}. */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One answer: its status, content type and bytes. */
    record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", Json.stringify(value).getBytes(UTF_8));
        }
    }

    /** An idempotent POST seen before: what it asked (method, path, body hash) and its answer. */
    private record Seen(String request, Reply reply) {}

    private final HttpServer http;
    private final Properties settings;
    private final Set<String> revoked = new HashSet<>();
    private final PartnerApi api;
    private final Set<String> usedSignatures = new HashSet<>();
    private final Map<String, Seen> idempotent = new HashMap<>();

    private StubServer(Properties settings) throws IOException {
        this.settings = settings;
        for (var id : settings.getProperty("revokedKeys", "").split(",")) {
            if (!id.isBlank()) revoked.add(id.trim());
        }
        JsonObject catalogue;
        try (InputStream in = StubServer.class.getResourceAsStream("plans.json")) {
            catalogue = (JsonObject) Json.parse(new String(in.readAllBytes(), UTF_8));
        }
        api = new PartnerApi(settings, catalogue.objects("plans"));
        var port = Integer.parseInt(settings.getProperty("port", "0").trim());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** The settings in settings.properties, to change before {@link #start}. */
    public static Properties settings() throws IOException {
        var settings = new Properties();
        try (InputStream in = StubServer.class.getResourceAsStream("settings.properties")) {
            settings.load(in);
        }
        return settings;
    }

    /** Start a server with these settings; a port of 0 picks a free one, see {@link #port}. */
    public static StubServer start(Properties settings) throws IOException {
        var server = new StubServer(settings);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        var server = start(settings());
        System.out.println("Stand-in ZenmeTia Partner API on http://127.0.0.1:" + server.port()
                + " (stop it with Ctrl+C)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            var body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            var replayed = false;
            synchronized (this) {
                try {
                    var key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
                    var keyId = authenticate(exchange, body);
                    if (key == null || key.isEmpty()) {
                        reply = answer(exchange, keyId, body);
                    } else {
                        var request = exchange.getRequestMethod() + " "
                                + exchange.getRequestURI().getRawPath() + " " + hex(sha256(body));
                        var seen = idempotent.get(keyId + " " + key);
                        if (seen != null && seen.request.equals(request) && seen.reply.status < 300) {
                            reply = seen.reply;
                            replayed = true;
                        } else if (seen != null) {
                            throw new Failure(409, "idempotency_conflict", "This Idempotency-Key was"
                                    + " used for another request or for one that failed.");
                        } else {
                            reply = answer(exchange, keyId, body);
                            idempotent.put(keyId + " " + key, new Seen(request, reply));
                        }
                    }
                } catch (Failure f) {
                    reply = error(f);
                }
            }
            var headers = exchange.getResponseHeaders();
            headers.set("Content-Type", reply.contentType);
            if (replayed) headers.set("Idempotent-Replayed", "true");
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        }
    }

    /** The route's answer, or its failure as an error reply, which an idempotent POST keeps too. */
    private Reply answer(HttpExchange exchange, String keyId, byte[] body) {
        try {
            return route(exchange, keyId, body);
        } catch (Failure f) {
            return error(f);
        }
    }

    private static Reply error(Failure f) {
        var error = new LinkedHashMap<String, Object>();
        error.put("code", f.code);
        error.put("message", f.getMessage());
        return Reply.json(f.status, Map.of("error", error));
    }

    /**
     * Checks the Authorization header against the exact method, raw path and query, and body
     * received; returns the key ID.
     */
    private String authenticate(HttpExchange exchange, byte[] body) {
        var header = exchange.getRequestHeaders().getFirst("Authorization");
        var m = header == null ? null : AUTHORIZATION.matcher(header.trim());
        if (m == null || !m.matches()) {
            throw new Failure(401, "unauthorized", "Missing or malformed Authorization header.");
        }
        var keyId = m.group(1);
        var secret = settings.getProperty("key." + keyId);
        if (secret == null) throw new Failure(401, "unauthorized", "Unknown API key " + keyId + ".");
        if (revoked.contains(keyId)) throw new Failure(401, "key_revoked", "This API key was revoked.");
        var uri = exchange.getRequestURI();
        var path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        var canonical = m.group(2) + "\n" + exchange.getRequestMethod() + "\n" + path + "\n"
                + hex(sha256(body));
        var expected = hex(hmacSha256(secret.getBytes(UTF_8), canonical.getBytes(UTF_8)));
        if (!MessageDigest.isEqual(expected.getBytes(UTF_8), m.group(3).getBytes(UTF_8))) {
            throw new Failure(401, "signature_invalid", "The signature does not match the request.");
        }
        if (Math.abs(Instant.now().getEpochSecond() - Long.parseLong(m.group(2))) > CLOCK_SKEW) {
            throw new Failure(401, "signature_expired", "The timestamp is more than two minutes off.");
        }
        if (!usedSignatures.add(m.group(3))) {
            throw new Failure(401, "signature_replayed", "This signature was already used.");
        }
        return keyId;
    }

    private Reply route(HttpExchange exchange, String keyId, byte[] bodyBytes) {
        var rawPath = exchange.getRequestURI().getRawPath();
        if (!rawPath.startsWith(PREFIX)) throw notFound();
        var segments = rawPath.substring(PREFIX.length()).split("/");
        if (segments.length > 3) throw notFound();
        var id = segments.length > 1 ? URLDecoder.decode(segments[1], UTF_8) : null;
        var shape = exchange.getRequestMethod() + " " + segments[0]
                + (id == null ? "" : "/" + (WITH_IDS.contains(segments[0]) ? "{id}" : id))
                + (segments.length > 2 ? "/" + segments[2] : "");
        var query = query(exchange.getRequestURI().getRawQuery());
        var body = body(bodyBytes);
        var livemode = keyId.startsWith("rk_live_");
        if (segments[0].equals("webhooks") && !livemode) {
            throw new Failure(403, "forbidden", "Webhooks need a live key.");
        }
        api.tick();
        return switch (shape) {
            case "GET me" -> Reply.json(200, api.me(keyId, livemode));
            case "GET plans" -> Reply.json(200, api.plans(query));
            case "GET plans/{id}" -> Reply.json(200, api.plan(id));
            case "POST orders" -> Reply.json(201, Map.of("order", api.createOrder(body)));
            case "GET orders" -> Reply.json(200, api.orders(query));
            case "GET orders/{id}" -> Reply.json(200, Map.of("order", api.order(id)));
            case "POST orders/{id}/refund" -> Reply.json(200, Map.of("order", api.refund(id)));
            case "GET orders/{id}/invoice.pdf" -> new Reply(200, "application/pdf", api.invoicePdf(id));
            case "GET esims/{id}/qr" -> new Reply(200, "image/png", api.qrPng(id));
            case "POST esims/{id}/reinstall" -> Reply.json(200, Map.of("esim", api.reinstall(id)));
            case "GET esims/{id}/topups" -> Reply.json(200, Map.of("topUps", api.topUpOptions(id)));
            case "POST esims/{id}/topups" -> Reply.json(201, Map.of("topUp", api.topUp(id, body)));
            case "GET credit/balance" -> Reply.json(200, api.balance());
            case "GET credit/entries" -> Reply.json(200, api.entries(query.get("cursor")));
            case "POST webhooks" -> Reply.json(201, api.createWebhook(body));
            case "GET webhooks" -> Reply.json(200, Map.of("endpoints", api.webhooks()));
            case "GET webhooks/{id}" -> Reply.json(200, api.webhook(id));
            case "DELETE webhooks/{id}" -> Reply.json(200, api.deleteWebhook(id));
            case "POST checkout-sessions" -> Reply.json(201, api.createSession(body));
            case "GET checkout-sessions" -> Reply.json(200, api.sessions(query));
            case "GET checkout-sessions/{id}" -> Reply.json(200, api.session(id));
            case "POST checkout-sessions/{id}/expire" -> Reply.json(200, api.expireSession(id));
            default -> throw notFound();
        };
    }

    static Failure notFound() {
        return new Failure(404, "not_found", "No such resource.");
    }

    static Failure invalid(String message) {
        return new Failure(400, "invalid_request", message);
    }

    private static Map<String, String> query(String raw) {
        var out = new HashMap<String, String>();
        if (raw == null) return out;
        for (var pair : raw.split("&")) {
            var eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return out;
    }

    private static JsonObject body(byte[] bytes) {
        if (bytes.length == 0) return new JsonObject();
        try {
            if (Json.parse(new String(bytes, UTF_8)) instanceof JsonObject o) return o;
        } catch (RuntimeException e) {
            // Answered below.
        }
        throw invalid("The body must be a JSON object.");
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
