/*
 * Defines the single-method contract that ZenmeTia.send calls with the full URL, headers and exact
 * body bytes, and the Response it gets back. The default implementation from http builds one
 * java.net.http client that never follows redirects and speaks HTTP/1.1. It sends each request
 * with the same timeout and flattens the reply headers to their first value under lowercased
 * names. It reports interrupts and I/O failures as ConnectionException, which send may retry when
 * the call is retry-safe.
 */
package net.zenmetia.partner;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The wire under {@link ZenmeTia}: one method, hand it the final bytes.
 *
 * <p>{@link ZenmeTia} owns signing and retries; a {@code Transport} only carries the
 * exchange — so a test substitutes the wire just by handing in a fake transport. A
 * transport must follow no redirects (the client refuses any 3xx) and report failures
 * to connect as {@link ConnectionException} (the client decides whether the call is
 * retry-safe).
 */
@FunctionalInterface
public interface Transport {
    /** One wire exchange: the method, the full URL, headers as sent, the exact body. */
    Response send(String method, String url, Map<String, String> headers, byte[] body);

    /** What comes back: whatever status arrived, with lowercased header names. */
    final class Response {
        public final int status;
        public final Map<String, String> headers;
        public final byte[] body;

        public Response(int status, Map<String, String> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            // A null body becomes an empty array, so readers of body need no null check.
            this.body = body == null ? new byte[0] : body;
        }
    }

    /** The real wire — one {@code HttpClient}; HTTP/1.1 — never following a redirect. */
    static Transport http(Duration timeout) {
        // The client is built once and shared by every send through this transport. The same
        // duration bounds both connecting and each whole request.
        var client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(timeout)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        return (method, url, headers, body) -> {
            var b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(timeout)
                    .method(method, body.length == 0
                            ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(body));
            headers.forEach(b::header);
            try {
                var res = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
                // Keep the first value of each header, keyed by its lowercased name.
                var flat = new LinkedHashMap<String, String>();
                for (var e : res.headers().map().entrySet()) {
                    // A header name listed with no values is skipped, so every key in the map has
                    // a value.
                    if (!e.getValue().isEmpty()) {
                        flat.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
                    }
                }
                return new Response(res.statusCode(), flat, res.body());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the failure is reported.
                Thread.currentThread().interrupt();
                throw new ConnectionException("interrupted", e);
            } catch (IOException e) {
                // Every IOException, timeouts included, becomes a ConnectionException. Its message
                // starts with the exception's class name.
                throw new ConnectionException(
                        e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""), e);
            }
        };
    }
}
