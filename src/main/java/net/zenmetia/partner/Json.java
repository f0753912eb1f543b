/*
 * Converts between JSON text and plain Java collections without outside libraries. Parsing uses a
 * recursive-descent Reader that moves one cursor through the text. value dispatches on the next
 * character to object, array, string, word or number; each advances the cursor past what it
 * consumed, and every error becomes a ZenmeTiaException naming the cursor position. Objects decode
 * to JsonObject, so callers get typed accessors. Writing recurses over Maps, Iterables and Object
 * arrays, escaping strings and refusing values JSON cannot hold. Reading is capped at 512 levels
 * of nesting and writing at 64.
 */
package net.zenmetia.partner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A small JSON reader and writer, self-contained so the library needs no
 * dependencies (pure JDK). Values are the JDK's own types: {@code Map}
 * ({@code LinkedHashMap}), {@code List}, {@code String}, {@code Boolean},
 * {@code Long} or {@code Double}, and {@code null}.
 */
public final class Json {

    private Json() {
    }

    /* ─────────────────────────── Parsing ─────────────────────────── */

    /** Parse {@code text} into Java values. Whole numbers are {@code Long} where they fit, others {@code Double}. */
    public static Object parse(String text) {
        Reader reader = new Reader(text);
        reader.space();
        // Depth starts at 0, and each nested object or array adds one.
        Object value = reader.value(0);
        reader.space();
        // Trailing non-whitespace is rejected. Example: "1 2" reads 1, skips the space and fails
        // at character 2.
        if (reader.at < text.length()) {
            throw reader.fail("unexpected text after the value");
        }
        return value;
    }

    /**
     * Holds the text and the single cursor that every method reads and advances. parse creates a
     * fresh Reader for each call.
     */
    private static final class Reader {
        final String text;
        int at;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Returns the exception rather than throwing it, so callers write throw fail(...) and the
         * compiler sees that the branch ends.
         */
        ZenmeTiaException fail(String message) {
            return new ZenmeTiaException("ZenmeTia answered with JSON this client could not read: "
                + message + " at character " + at);
        }

        /**
         * Skips only space, newline, carriage return and tab; any other character, including other
         * Unicode spaces, stops the scan.
         */
        void space() {
            while (at < text.length()) {
                char c = text.charAt(at);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                    at++;
                } else {
                    break;
                }
            }
        }

        Object value(int depth) {
            // Caps recursion at 512 levels, so very deep nesting fails with a message instead of
            // exhausting the stack.
            if (depth > 512) {
                throw fail("nested too deep");
            }
            if (at >= text.length()) {
                throw fail("unexpected end");
            }
            char c = text.charAt(at);
            switch (c) {
                case '{':
                    return object(depth);
                case '[':
                    return array(depth);
                case '"':
                    return string();
                case 't':
                    return word("true", Boolean.TRUE);
                case 'f':
                    return word("false", Boolean.FALSE);
                case 'n':
                    return word("null", null);
                default:
                    // A number must start with '-' or a digit; a leading '+' or '.' reaches the
                    // error below.
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return number();
                    }
                    throw fail("unexpected '" + c + "'");
            }
        }

        Object word(String expected, Object value) {
            // The whole literal must match, so "tru" fails. Text right after it, as in "truex", is
            // left for the caller, which then rejects it as unexpected.
            if (!text.startsWith(expected, at)) {
                throw fail("expected " + expected);
            }
            at += expected.length();
            return value;
        }

        JsonObject object(int depth) {
            // Keys keep the order they first appear in. A repeated key keeps its first position
            // but takes the later value.
            JsonObject object = new JsonObject();
            // Steps past the '{' that value() already saw.
            at++;
            space();
            if (at < text.length() && text.charAt(at) == '}') {
                at++;
                return object;
            }
            while (true) {
                space();
                if (at >= text.length() || text.charAt(at) != '"') {
                    throw fail("expected a key");
                }
                String key = string();
                space();
                if (at >= text.length() || text.charAt(at) != ':') {
                    throw fail("expected ':'");
                }
                at++;
                space();
                object.put(key, value(depth + 1));
                space();
                if (at >= text.length()) {
                    throw fail("unexpected end");
                }
                // Consumes the separator. After ',' the loop demands another key, so {"a":1,}
                // fails with "expected a key".
                char c = text.charAt(at++);
                if (c == '}') {
                    return object;
                }
                if (c != ',') {
                    throw fail("expected ',' or '}'");
                }
            }
        }

        List<Object> array(int depth) {
            List<Object> items = new ArrayList<>();
            at++;
            space();
            if (at < text.length() && text.charAt(at) == ']') {
                at++;
                return items;
            }
            while (true) {
                space();
                items.add(value(depth + 1));
                space();
                if (at >= text.length()) {
                    throw fail("unexpected end");
                }
                // After ',' another value is required, so [1,] fails in value() with "unexpected
                // ']'".
                char c = text.charAt(at++);
                if (c == ']') {
                    return items;
                }
                if (c != ',') {
                    throw fail("expected ',' or ']'");
                }
            }
        }

        String string() {
            // Steps past the opening quote. The loop ends only at an unescaped quote, or fails at
            // the end of the text.
            at++;
            StringBuilder builder = new StringBuilder();
            while (true) {
                if (at >= text.length()) {
                    throw fail("unterminated string");
                }
                char c = text.charAt(at++);
                if (c == '"') {
                    return builder.toString();
                }
                // Raw characters below 0x20 are rejected, so a literal newline inside a string is
                // an error while the escape \n is accepted.
                if (c < 0x20) {
                    throw fail("control character in a string");
                }
                if (c != '\\') {
                    builder.append(c);
                    continue;
                }
                if (at >= text.length()) {
                    throw fail("unterminated string");
                }
                switch (text.charAt(at++)) {
                    case '"':
                        builder.append('"');
                        break;
                    case '\\':
                        builder.append('\\');
                        break;
                    case '/':
                        builder.append('/');
                        break;
                    case 'b':
                        builder.append('\b');
                        break;
                    case 'f':
                        builder.append('\f');
                        break;
                    case 'n':
                        builder.append('\n');
                        break;
                    case 'r':
                        builder.append('\r');
                        break;
                    case 't':
                        builder.append('\t');
                        break;
                    case 'u':
                        if (at + 4 > text.length()) {
                            throw fail("short \\u escape");
                        }
                        try {
                            builder.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        } catch (NumberFormatException e) {
                            throw fail("bad \\u escape");
                        }
                        at += 4;
                        break;
                    default:
                        throw fail("bad escape");
                }
            }
        }

        Object number() {
            int start = at;
            // whole stays true only if the token contains no '.', 'e', 'E', '+', or '-' after the
            // first character.
            boolean whole = true;
            if (text.charAt(at) == '-') {
                at++;
            }
            // The scan takes any run of digits and number punctuation without checking its shape.
            // The parsers below do the validating, so "1-2" is consumed whole and then reported as
            // "bad number 1-2".
            while (at < text.length()) {
                char c = text.charAt(at);
                if (c >= '0' && c <= '9') {
                    at++;
                } else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                    whole = false;
                    at++;
                } else {
                    break;
                }
            }
            String raw = text.substring(start, at);
            try {
                if (whole) {
                    try {
                        // Example: 42 gives Long 42. 9223372036854775808 overflows a long and
                        // falls back to Double 9.223372036854776E18. A lone "-" fails both parses
                        // and is reported as a bad number.
                        return Long.parseLong(raw);
                    } catch (NumberFormatException overflow) {
                        return Double.parseDouble(raw);
                    }
                }
                return Double.parseDouble(raw);
            } catch (NumberFormatException e) {
                throw fail("bad number " + raw);
            }
        }
    }

    /* ─────────────────────────── Writing ─────────────────────────── */

    /** Write {@code value} as JSON text. Strings are escaped. */
    public static String stringify(Object value) {
        StringBuilder builder = new StringBuilder();
        write(builder, value, 0);
        return builder.toString();
    }

    /**
     * Double and Float are tested before the general Number branch so they get the whole-number
     * formatting below. An Object array is tested after Iterable.
     */
    private static void write(StringBuilder builder, Object value, int depth) {
        // Writing stops at 64 levels. This also turns a map or list that contains itself into an
        // exception instead of endless recursion.
        if (depth > 64) {
            throw new IllegalArgumentException("JSON nested too deep");
        }
        if (value == null) {
            builder.append("null");
        } else if (value instanceof String) {
            string(builder, (String) value);
        } else if (value instanceof Boolean) {
            builder.append(value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // NaN and the infinities have no JSON form, so they throw rather than produce invalid
            // text. A non-whole value such as 2.5 is written by Double.toString as "2.5".
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("JSON has no " + d);
            }
            // A whole double below 1e15 is written without its point: 2.0 becomes "2".
            builder.append(d == Math.rint(d) && Math.abs(d) < 1e15
                ? Long.toString((long) d) : Double.toString(d));
        } else if (value instanceof Number) {
            // Other Numbers, such as Integer and Long, are written with their own toString.
            builder.append(value.toString());
        } else if (value instanceof Map) {
            builder.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> pair : ((Map<?, ?>) value).entrySet()) {
                // Non-String keys throw instead of being converted to text.
                if (!(pair.getKey() instanceof String)) {
                    throw new IllegalArgumentException("JSON object keys must be strings");
                }
                if (!first) {
                    builder.append(',');
                }
                first = false;
                string(builder, (String) pair.getKey());
                builder.append(':');
                write(builder, pair.getValue(), depth + 1);
            }
            builder.append('}');
        } else if (value instanceof Iterable) {
            builder.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                write(builder, item, depth + 1);
            }
            builder.append(']');
        } else if (value instanceof Object[]) {
            // An Object array is wrapped as a List at the same depth, so it counts as one level,
            // not two. Primitive arrays such as int[] are not Object[] and reach the error below.
            write(builder, java.util.Arrays.asList((Object[]) value), depth);
        } else {
            throw new IllegalArgumentException("Cannot write a "
                + value.getClass().getName() + " as JSON");
        }
    }

    /**
     * Writes the value in quotes. Quote, backslash and the five named control characters get their
     * short escapes, and non-ASCII characters other than U+2028 and U+2029 are written as they
     * are.
     */
    private static void string(StringBuilder builder, String value) {
        builder.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                default:
                    // Other control characters and the line/paragraph separators are escaped.
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        builder.append(String.format("\\u%04x", (int) c));
                    } else {
                        builder.append(c);
                    }
            }
        }
        builder.append('"');
    }
}
