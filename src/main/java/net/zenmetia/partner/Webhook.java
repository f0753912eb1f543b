/*
 * Checks webhook deliveries locally, without a network call. The two short overloads supply the
 * 300-second tolerance and the current clock, and all paths end in the full verifier. It parses
 * the header, checks the timestamp's format and age, rebuilds the signed bytes as the timestamp, a
 * dot and the raw payload, and compares HMACs through Signature.hmacHex. Each failure found by
 * these checks returns false instead of throwing.
 */
package net.zenmetia.partner;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;

/**
 * Verifying ZenmeTia webhooks — how a consumer proves a delivery came from ZenmeTia and not
 * from someone guessing your endpoint. It needs no credentials or session.
 *
 * <p>The signature header has the form {@code t=<timestamp>,v1=<hex>}, where {@code v1}
 * is the lowercase-hex HMAC-SHA256 of {@code "<timestamp>." + <raw request body>}, keyed
 * with the endpoint secret. Compare against the raw, byte-exact body, and never parse
 * then re-serialize it — key order and bytes are the signature's input. A {@code t} more
 * than five minutes from now is rejected as a replay. A malformed header is a
 * rejection, never a crash.
 */
public final class Webhook {
    /** Replay-defense horizon, in seconds. */
    private static final long TOLERANCE_SECONDS = 300;

    private Webhook() {}

    /** Verify one delivery against the clock — the common path for a live handler. */
    public static boolean verify(byte[] payload, String signatureHeader, String secret) {
        return verify(payload, signatureHeader, secret, TOLERANCE_SECONDS,
                Instant.now().getEpochSecond());
    }

    /** Verify one delivery whose payload is still a string — the raw body, byte for byte. */
    public static boolean verify(String payload, String signatureHeader, String secret) {
        // The string is encoded as UTF-8, so it must be the same text whose UTF-8 bytes were
        // delivered.
        return verify(payload.getBytes(UTF_8), signatureHeader, secret);
    }

    /**
     * The full verifier — replay horizon and "now" injectable so a caller can close or
     * open the window by choice. A header or secret it cannot make sense of is a
     * rejection.
     */
    public static boolean verify(byte[] payload, String signatureHeader, String secret,
            long toleranceSeconds, long now) {
        if (payload == null || secret == null || secret.isEmpty()
                || signatureHeader == null || signatureHeader.isEmpty()) return false;
        // Parse the header: comma-split pairs, split each at the first "=",
        // keep t and v1. Everything else is ignored.
        var timestamp = "";
        var signature = "";
        // A part with no "=" or with nothing before it is skipped, and a repeated t or v1
        // overwrites the earlier one.
        for (var part : signatureHeader.split(",")) {
            var split = part.indexOf('=');
            if (split <= 0) continue;
            var key = part.substring(0, split).trim();
            if (key.equals("t")) timestamp = part.substring(split + 1).trim();
            if (key.equals("v1")) signature = part.substring(split + 1).trim();
        }
        // At most 18 digits keeps Long.parseLong from overflowing. v1 must be exactly 64 lowercase
        // hex characters, so uppercase hex is rejected.
        if (!timestamp.matches("[0-9]{1,18}")
                || !signature.matches("[0-9a-f]{64}")) return false;
        // Stale-signature defense: strictly more than the tolerance is expired.
        if (Math.abs(now - Long.parseLong(timestamp)) > toleranceSeconds) return false;
        // The age check uses the absolute difference, so timestamps too far in the past and too
        // far in the future both fail. With t=100 and a body of {}, the signed bytes are the text
        // 100.{}.
        var prefix = (timestamp + ".").getBytes(UTF_8);
        var signed = new byte[prefix.length + payload.length];
        System.arraycopy(prefix, 0, signed, 0, prefix.length);
        System.arraycopy(payload, 0, signed, prefix.length, payload.length);
        // Both sides are compared as ASCII bytes with MessageDigest.isEqual, whose running time
        // does not depend on where the first difference lies.
        var expected = Signature.hmacHex(secret, signed).getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.US_ASCII));
    }
}
