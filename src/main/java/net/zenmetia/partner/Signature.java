/*
 * Computes request signatures. sign builds the four-line canonical string, hashing the body with
 * sha256Hex, and keys HMAC-SHA256 over it through hmacHex; authorization formats the header value
 * from the same timestamp. Webhook reuses hmacHex.
 */
package net.zenmetia.partner;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Zenmetia-HMAC-SHA256 request signing ({@link ZenmeTia#request} calls {@link #sign} for you).
 *
 * <pre>{@code
 * var ts = ... // unix UTC seconds
 * var sig = Signature.sign(secret, ts, "POST", "/api/partner/v1/orders", bodyBytes);
 * var authorization = Signature.authorization(keyId, ts, sig);
 * }</pre>
 *
 * <p>{@code sig} is the lowercase-hex HMAC-SHA256 of four LF-joined fields, keyed with
 * the raw UTF-8 bytes of {@code secret}:
 *
 * <pre>
 *   &lt;ts&gt;\n&lt;METHOD&gt;\n&lt;path&gt;\n&lt;sha256(body) lowercase-hex&gt;
 * </pre>
 *
 * <p>{@code ts} is the decimal Unix-seconds timestamp the same request sends in the
 * {@code ts=} field; {@code METHOD} is uppercased; {@code path} is signed byte-for-byte
 * as sent, including its query string; an absent body is the SHA-256 of the empty
 * string. The result is sent as
 * {@code Authorization: Zenmetia-HMAC-SHA256 keyId=<keyId>, ts=<unix>, sig=<hex>}.
 */
public final class Signature {
    private Signature() {}

    /** Sign a request whose body is given as the exact bytes sent. */
    public static String sign(String secret, long epochSecond, String method, String path, byte[] body) {
        // A null body is signed as zero bytes, the same as an empty body.
        var b = body == null ? new byte[0] : body;
        // The method is uppercased with Locale.ROOT, so post and POST sign alike. The path is used
        // unchanged, so it must be exactly the path that is sent.
        var canonical = epochSecond + "\n" + method.toUpperCase(Locale.ROOT) + "\n" + path
                + "\n" + sha256Hex(b);
        return hmacHex(secret, canonical.getBytes(UTF_8));
    }

    /** Sign a request whose body is given as a string, encoded to UTF-8. */
    public static String sign(String secret, long epochSecond, String method, String path, String body) {
        return sign(secret, epochSecond, method, path, body == null ? new byte[0] : body.getBytes(UTF_8));
    }

    /** The {@code Authorization} header value. */
    public static String authorization(String keyId, long timestamp, String sig) {
        return "Zenmetia-HMAC-SHA256 keyId=" + keyId + ", ts=" + timestamp + ", sig=" + sig;
    }

    /** HMAC-SHA256 keyed with the raw UTF-8 bytes of {@code secret}, lowercase-hex. */
    static String hmacHex(String secret, byte[] data) {
        try {
            var mac = Mac.getInstance("HmacSHA256");
            // The key is the secret's UTF-8 bytes, used as they are.
            mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            // Java SE requires every platform to support both algorithms; these catches turn the
            // checked exception into an unchecked one.
            throw new IllegalStateException("HmacSHA256 is not available", e);
        }
    }

    static String sha256Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static String hex(byte[] bytes) {
        var sb = new StringBuilder(bytes.length * 2);
        for (var b : bytes) {
            // Writes the high nibble, then the low one, as lowercase digits. Masking with 0xF
            // drops sign extension, so the byte 0xAF becomes "af".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
