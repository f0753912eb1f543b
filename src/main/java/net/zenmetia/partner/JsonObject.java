/*
 * Extends LinkedHashMap so parsed JSON keeps its field order and can be read through typed getters
 * that convert or fall back to a default instead of casting. Json's reader builds one of these for
 * every JSON object. That is why the nested and list getters test for JsonObject rather than any
 * Map.
 */
package net.zenmetia.partner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A decoded JSON object: a {@link LinkedHashMap} with typed accessors so
 * calling code never casts. A missing field reads as {@code null} (or
 * {@code false} for {@link #bool}) rather than throwing, so absent fields
 * cannot break a caller.
 */
public final class JsonObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public JsonObject() {
        super();
    }

    public JsonObject(Map<String, ?> values) {
        super(values);
    }

    /** The field as text, or {@code null}. */
    public String string(String key) {
        Object value = get(key);
        // Any non-null value is turned into text with toString, so the number 5 reads as "5".
        return value == null ? null : value.toString();
    }

    /** The field as an integer, or {@code null}. */
    public Long integer(String key) {
        Object value = get(key);
        // Numbers are narrowed with longValue, so 2.9 reads as 2. A non-numeric value, even the
        // string "3", reads as null.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /** The field as a number, or {@code null}. */
    public Double number(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /** The field as a boolean. An absent field is {@code false}. */
    public boolean bool(String key) {
        // Only Boolean true counts, so the string "true" reads as false.
        return Boolean.TRUE.equals(get(key));
    }

    /** The field as a nested object, or an empty one. */
    public JsonObject object(String key) {
        Object value = get(key);
        // A plain Map that is not a JsonObject also counts as missing. The empty object returned
        // then is detached, so writing to it does not change this one.
        return value instanceof JsonObject ? (JsonObject) value : new JsonObject();
    }

    /** The field as a list of objects. An absent field is an empty list. */
    @SuppressWarnings("unchecked")
    public List<JsonObject> objects(String key) {
        List<JsonObject> out = new ArrayList<>();
        Object value = get(key);
        if (value instanceof List) {
            // Items that are not JsonObjects are skipped.
            for (Object item : (List<Object>) value) {
                if (item instanceof JsonObject) {
                    out.add((JsonObject) item);
                }
            }
        }
        return out;
    }

    /** This object as JSON text. */
    public String toJson() {
        return Json.stringify(this);
    }
}
