/*
 * Builds, signs and sends calls to the partner API. The constructor validates the credentials and
 * base URL, picks a transport and a sleep hook, and hands itself to each endpoint group, which
 * calls back into request or requestBytes. Both end in send, which builds the path and query,
 * serializes the body once, then loops: each attempt signs with a fresh timestamp, sends through
 * the Transport, and returns a 2xx, sleeps and retries, or throws ApiException or
 * ConnectionException. request parses the returned bytes as a JSON object, and pages walks paged
 * lists by calling request once per page.
 */
package net.zenmetia.partner;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * A ZenmeTia partner-API client.
 *
 * <pre>{@code
 * ZenmeTia zenmetia = new ZenmeTia(keyId, secret);
 * JsonObject me = zenmetia.me();
 * }</pre>
 *
 * <p>Every call is signed with
 * {@code Zenmetia-HMAC-SHA256 keyId=<keyId>, ts=<unix>, sig=<hex>} and sent through a
 * {@link Transport}. GETs and keyed calls are retried on connection failures and on
 * 429, 502, 503 and 504; a failed call throws {@link ApiException} carrying the HTTP
 * status and the API's error code — see
 * {@link #request(String, String, Map, Object, String, Boolean)}.
 *
 * <p>The base URL must be HTTPS (or plain HTTP to localhost), and redirects are never
 * followed — a redirect hop would have to carry your signature with it. The secret is
 * never part of {@code toString()}.
 */
public final class ZenmeTia {

    /** The client version, sent in the default {@code User-Agent}. */
    public static final String VERSION = "0.1.0";
    /** The default API base. */
    public static final String DEFAULT_BASE_URL = "https://api.zenmetia.net";
    /**
     * Prepended to every caller path, such as /me, before signing, so the signed path and the URL
     * path are built from the same string.
     */
    private static final String PATH_PREFIX = "/api/partner/v1";
    /**
     * These statuses are retried only when the call is retry-safe and the retry budget is not
     * spent.
     */
    private static final Set<Integer> RETRYABLE_STATUS = Set.of(429, 502, 503, 504);
    /**
     * Matches a scheme and a single host, with an optional port, and nothing after it; it is
     * checked after trailing slashes are stripped, so a base that carries a path fails.
     */
    private static final Pattern HTTPS_BASE = Pattern.compile("(?i)^https://[^/\\s]+$");
    /**
     * Loopback only, by name or by address, with an optional numeric port.
     */
    private static final Pattern LOCAL_BASE = Pattern.compile("(?i)^http://(localhost|127\\.0\\.0\\.1)(:\\d+)?$");

    /** The sleep hook — exposed so tests patch it instead of the wall clock. */
    @FunctionalInterface
    public interface Sleeper {
        void sleep(double seconds);
    }

    /** Optional construction-time settings. Set a field fluently, then pass it in. */
    public static final class Options {
        String baseUrl;
        Duration timeout = Duration.ofSeconds(30);
        /**
         * Counts re-sends after the first attempt, so 2 allows up to three attempts for connection
         * failures and retryable statuses combined.
         */
        int maxRetries = 2;
        String userAgent = "zenmetia-java/" + VERSION;
        Transport transport;
        Sleeper sleeper;

        public Options baseUrl(String v) { baseUrl = v; return this; }
        public Options timeout(Duration v) { timeout = v; return this; }
        /**
         * A negative value becomes 0, which means a single attempt.
         */
        public Options maxRetries(int v) { maxRetries = Math.max(0, v); return this; }
        public Options userAgent(String v) { userAgent = v; return this; }

        /** Substitute the wire — tests hand in a fake; production leaves this unset. */
        public Options transport(Transport v) { transport = v; return this; }
        /** Substitute the sleep — the test suite patches this so no test waits. */
        public Options sleeper(Sleeper v) { sleeper = v; return this; }
    }

    /** The key ID named in the {@code Authorization} header — never the secret. */
    public final String keyId;
    /** The validated API base. */
    public final String baseUrl;
    /** True when the key ID starts with {@code rk_live_}. */
    public final boolean livemode;
    /** Plan endpoints. */
    public final Plans plans;
    /** Order endpoints. */
    public final Orders orders;
    /** eSim endpoints. */
    public final Esims esims;
    /** Your partner credit account. */
    public final Credit credit;
    /** Webhook endpoints. */
    public final Webhooks webhooks;
    /** Hosted checkout sessions. */
    public final CheckoutSessions checkoutSessions;

    /**
     * Used only to key signatures, and left out of toString.
     */
    private final String secret;
    private final int maxRetries;
    private final String userAgent;
    private final Transport transport;
    /** The sleep hook in use — package-private so the tests can record and skip waits. */
    final Sleeper sleeper;

    public ZenmeTia(String keyId, String secret) {
        this(keyId, secret, new Options());
    }

    public ZenmeTia(String keyId, String secret, Options options) {
        // The key ID must contain a non-space character, but the secret only needs to be non-empty
        // and is kept untrimmed, because its exact bytes key the HMAC.
        if (keyId == null || keyId.isBlank() || secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException(
                    "ZenmeTia needs a key ID and a secret, from the Partner panel → API keys.");
        }
        // The trimmed key ID goes into the Authorization header and into the livemode check.
        this.keyId = keyId.trim();
        this.secret = secret;
        // A rejected base throws IllegalArgumentException here, before any transport or endpoint
        // group is built.
        this.baseUrl = apiBase(options.baseUrl);
        this.livemode = this.keyId.startsWith("rk_live_");
        this.maxRetries = options.maxRetries;
        this.userAgent = options.userAgent;
        // The timeout option is used only when building the default transport; a supplied
        // transport ignores it.
        this.transport = options.transport != null
                ? options.transport : Transport.http(options.timeout);
        this.sleeper = options.sleeper != null ? options.sleeper : ZenmeTia::sleepFor;
        // The endpoint groups are built last, once every field they rely on through request has
        // been set.
        this.plans = new Plans(this);
        this.orders = new Orders(this);
        this.esims = new Esims(this);
        this.credit = new Credit(this);
        this.webhooks = new Webhooks(this);
        this.checkoutSessions = new CheckoutSessions(this);
    }

    /** The key ID is shown for debugging; the secret is never printed. */
    @Override
    public String toString() {
        return "ZenmeTia{keyId=" + keyId + ", baseUrl=" + baseUrl + ", livemode=" + livemode + "}";
    }

    /** Trim trailing slashes and accept only an HTTPS host or a local HTTP address. */
    public static String apiBase(String base) {
        var b = (base == null || base.isEmpty()) ? DEFAULT_BASE_URL : base;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (!HTTPS_BASE.matcher(b).matches() && !LOCAL_BASE.matcher(b).matches()) {
            throw new IllegalArgumentException("\"" + b + "\" is not an API address this client accepts. "
                    + "Leave baseUrl out to use " + DEFAULT_BASE_URL + '.');
        }
        return b;
    }

    /** {@code GET /me}: the key's own details. */
    public JsonObject me() {
        return request("GET", "/me", null, null, null, null);
    }

    /**
     * One signed call. {@code query} becomes the query string, skipping null and empty
     * values; {@code body}, when not null, is sent as JSON and signed as the exact bytes
     * on the wire. A non-empty {@code idempotencyKey} is sent as {@code Idempotency-Key}.
     * {@code retrySafe} overrides the default, which retries GETs and keyed calls on
     * connection failures and on 429, 502, 503 and 504. A {@code signature_replayed}
     * error is retried once, after 1.1 seconds. A 2xx reads as a JSON object and gains
     * {@code replayed}, true when the API answered {@code Idempotent-Replayed: true}.
     *
     * @throws ApiException carrying the status and code; a redirect is never followed.
     */
    public JsonObject request(String method, String path, Map<String, ?> query, Object body,
            String idempotencyKey, Boolean retrySafe) {
        var res = send(method, path, query, body, idempotencyKey, retrySafe, false);
        var raw = new String(res.body, UTF_8);
        // An empty 2xx body becomes an empty object, and a body that parses to something other
        // than an object, such as an array, is replaced by an empty object on the next line.
        Object parsed = raw.isEmpty() ? new JsonObject() : Json.parse(raw);
        var out = parsed instanceof JsonObject o ? o : new JsonObject();
        // The transport lowercases header names, which is why the lookup is lowercase. The flag
        // overwrites any replayed field the API sent.
        out.put("replayed", "true".equalsIgnoreCase(res.headers.getOrDefault("idempotent-replayed", "")));
        return out;
    }

    /**
     * {@code GET} a path and return the raw response bytes. Errors become
     * {@link ApiException}s like every other call; nothing is parsed as JSON.
     */
    public byte[] requestBytes(String path) {
        return send("GET", path, null, null, null, null, true).body;
    }

    private Transport.Response send(String method, String path, Map<String, ?> query, Object body,
            String idempotencyKey, Boolean retrySafe, boolean notJson) {
        // The query string is part of the signed path, so the text built here is exactly what is
        // signed and what goes on the wire.
        var signedPath = PATH_PREFIX + path + queryString(query);
        // The signed body and the transmitted body are the same bytes. A call with no body
        // still carries the signature of the empty string.
        var bodyBytes = body == null ? new byte[0] : Json.stringify(body).getBytes(UTF_8);
        // An explicit retrySafe wins. Otherwise a call is retry-safe when it is a GET or carries a
        // non-empty idempotency key.
        var keyed = idempotencyKey != null && !idempotencyKey.isEmpty();
        var safe = retrySafe != null ? retrySafe : (method.equals("GET") || keyed);
        // One retry budget is shared by connection failures and retryable statuses. The
        // signature_replayed retry is tracked separately by rotated.
        var retried = 0;
        var rotated = false;
        while (true) {
            // Each attempt takes a new timestamp, so every re-send carries its own signature.
            var ts = Instant.now().getEpochSecond();
            var sig = Signature.sign(secret, ts, method, signedPath, bodyBytes);
            var headers = new LinkedHashMap<String, String>();
            headers.put("Authorization", Signature.authorization(keyId, ts, sig));
            headers.put("Accept", notJson ? "*/*" : "application/json");
            headers.put("User-Agent", userAgent);
            // Content-Type is sent only when there is a body; an empty body has none.
            if (bodyBytes.length > 0) headers.put("Content-Type", "application/json");
            if (keyed) headers.put("Idempotency-Key", idempotencyKey);

            Transport.Response res;
            try {
                res = transport.send(method, baseUrl + signedPath, headers, bodyBytes);
            } catch (ConnectionException e) {
                // A call that is not retry-safe never retries a transport failure — it may
                // have landed, and a re-send could be a second write.
                if (!safe || retried >= maxRetries) {
                    // The original failure is kept as the cause, and the message names the base
                    // URL.
                    throw new ConnectionException(
                            "Could not reach ZenmeTia at " + baseUrl + ": " + e.getMessage(), e);
                }
                retried++;
                // The first retry waits about 1.0 s and the second about 2.0 s, each plus up to
                // 0.25 s of jitter.
                sleeper.sleep(backoff(retried));
                continue;
            }

            // Any 3xx throws straight away, whether or not the call is retry-safe.
            if (res.status >= 300 && res.status < 400) {
                // A redirect hop would have to carry the signature.
                throw new ApiException(res.status, "http_" + res.status,
                        "ZenmeTia answered with a redirect, which this client never follows", null);
            }
            // A 2xx is returned as sent; request does the parsing.
            if (res.status >= 200 && res.status < 300) return res;

            var parsed = new JsonObject();
            try {
                Object envelope = Json.parse(new String(res.body, UTF_8));
                // The API's code and message are read from the object under the error key.
                if (envelope instanceof JsonObject o) parsed = o.object("error");
            } catch (ZenmeTiaException ignored) {
                // Not an envelope — say so below.
            }
            // A missing or empty code falls back to http_ plus the status, for example http_503.
            var code = parsed.string("code") != null && !parsed.string("code").isEmpty()
                    ? parsed.string("code") : "http_" + res.status;
            var message = parsed.string("message") != null && !parsed.string("message").isEmpty()
                    ? parsed.string("message") : "ZenmeTia answered " + res.status;
            Double retryAfter = null;
            var ra = res.headers.get("retry-after");
            if (ra != null) {
                try {
                    // Only a number of seconds is read. A negative value becomes 0, and "5"
                    // becomes 5.0.
                    retryAfter = Math.max(0.0, Double.parseDouble(ra.trim()));
                } catch (NumberFormatException ignored) {
                    // An unreadable Retry-After is treated as absent.
                }
            }

            // A replayed signature is retried once, after a short pause, with a fresh timestamp.
            if (code.equals("signature_replayed") && !rotated) {
                // rotated allows at most one such retry per call. This retry ignores retry-safety
                // and does not use the retry budget.
                rotated = true;
                sleeper.sleep(1.1);
                continue;
            }

            if (safe && RETRYABLE_STATUS.contains(res.status) && retried < maxRetries) {
                retried++;
                // A Retry-After value wins over the backoff, and the wait is capped at 30 s, so a
                // Retry-After of 120 waits 30.
                var pause = Math.min(retryAfter != null ? retryAfter : backoff(retried), 30.0);
                sleeper.sleep(pause);
                continue;
            }

            // Reached once retries are spent or the status is not retryable. retryAfter travels
            // with the exception so callers can wait.
            throw new ApiException(res.status, code, message, retryAfter);
        }
    }

    /** Walk a paged list by {@code totalPages}, at most 500 pages. */
    Iterable<JsonObject> pages(String path, String key, Map<String, ?> query) {
        // Each call to iterator() starts again from page 0, so walking the Iterable a second time
        // re-requests every page.
        return () -> new Iterator<>() {
            private int page = 0;
            // Starts at 1 so the first page is always fetched before the real total is known.
            private long totalPages = 1;
            private Iterator<JsonObject> cur = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                // A page with no items does not end the walk; the loop goes on to the next page
                // while any remain.
                while (!cur.hasNext()) {
                    // The walk stops after the last reported page or after page 500, whichever
                    // comes first.
                    if (page >= totalPages || page >= 500) return false;
                    page++;
                    // The caller's query is copied for each page and must not be null, because the
                    // map constructor rejects null.
                    var q = new LinkedHashMap<String, Object>(query);
                    // Page 1 is requested without a page parameter; later pages add it.
                    if (page > 1) q.put("page", page);
                    var data = request("GET", path, q, null, null, null);
                    var tp = data.integer("totalPages");
                    // A missing totalPages counts as 1, which ends the walk after the current
                    // page.
                    totalPages = tp != null ? tp : 1;
                    cur = data.objects(key).iterator();
                }
                return true;
            }

            @Override
            public JsonObject next() {
                // next relies on hasNext to fetch the next page lazily, and throws once everything
                // is consumed.
                if (!hasNext()) throw new NoSuchElementException();
                return cur.next();
            }
        };
    }

    /** A fresh random key with a {@code java-} prefix. */
    static String newKey() {
        // A random UUID's text after the prefix, so each call gives a different value.
        return "java-" + UUID.randomUUID();
    }

    /** Encode a required path segment. */
    static String id(String id, String name) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException(name + " is required.");
        // The ID is trimmed and then encoded, so a slash inside it becomes %2F and stays within a
        // single path segment.
        return encode(id.trim());
    }

    /** RFC 3986 percent-encoding over UTF-8. */
    static String encode(String value) {
        var encoded = URLEncoder.encode(value, UTF_8);
        // URLEncoder uses form encoding. The replacements bring it to RFC 3986, so "a b*~" becomes
        // a%20b%2A~.
        return encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** One map value as trimmed text; empty when the map or the value is absent. */
    static String text(Map<String, ?> m, String key) {
        var v = m == null ? null : m.get(key);
        // A present value is converted with toString and trimmed; a value of 7 becomes "7".
        return v == null ? "" : v.toString().trim();
    }

    private static String queryString(Map<String, ?> query) {
        if (query == null) return "";
        var out = new StringBuilder();
        for (var e : query.entrySet()) {
            var v = e.getValue();
            // Null and empty-string values are skipped. Keys and values are both encoded, and
            // pairs follow the map's iteration order, which the signature covers.
            if (v == null || "".equals(v)) continue;
            out.append(out.isEmpty() ? '?' : '&')
                    .append(encode(e.getKey())).append('=').append(encode(v.toString()));
        }
        return out.toString();
    }

    /** Capped exponential backoff with jitter: 0.5s × 2^attempt up to 8s, plus up to 250ms. */
    private static double backoff(int attempt) {
        // The wait doubles with each attempt: 1 gives 1.0 s, 2 gives 2.0 s, and 4 or more reaches
        // the 8.0 s cap.
        var base = Math.min(8.0, 0.5 * Math.pow(2.0, attempt));
        // nextInt(0, 251) yields 0 to 250 inclusive, so this adds 0 to 0.25 s.
        return base + ThreadLocalRandom.current().nextInt(0, 251) / 1000.0;
    }

    private static void sleepFor(double seconds) {
        try {
            // Seconds are rounded to whole milliseconds, so 1.1 sleeps for 1100 ms.
            Thread.sleep(Math.round(seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored and the wait ends as a ConnectionException. In send,
            // this sleep runs outside the transport's try, so the exception reaches the caller.
            throw new ConnectionException("interrupted while waiting to retry", e);
        }
    }

    /** Locale-free uppercasing for ISO codes and segments (TR locale maps i to dotted I). */
    static String upper(String s) {
        // Uses Locale.ROOT so the result does not depend on the default locale.
        return s.toUpperCase(Locale.ROOT);
    }
}
