/*
 * Typed reads for the fromMap decoders. Each read throws JsonDecodeException on a wrongly typed
 * value but returns null for a missing key, so each caller decides what is required.
 */
package com.solvolia.nudetect;

import com.solvolia.nudetect.exceptions.JsonDecodeException;
import java.util.Map;

/** Typed reads from decoded JSON maps. */
final class Json {
    private Json() {
    }

    static Map<String, ?> check(Map<String, ?> m) throws JsonDecodeException {
        if (m == null) {
            throw new JsonDecodeException("Map is null");
        }
        return m;
    }

    static String str(Map<String, ?> m, String key) throws JsonDecodeException {
        Object v = m.get(key);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        throw new JsonDecodeException("Expected string for " + key);
    }

    @SuppressWarnings("unchecked")
    static Map<String, ?> map(Map<String, ?> m, String key) throws JsonDecodeException {
        Object v = m.get(key);
        if (v == null || v instanceof Map) {
            return (Map<String, ?>) v;
        }
        throw new JsonDecodeException("Expected object for " + key);
    }

    static UUID uuid(Map<String, ?> m, String key) throws JsonDecodeException {
        String s = str(m, key);
        return s == null ? null : new UUID(s);
    }

    /**
     * Linear scan comparing each constant's toString with s. A null s matches nothing, because
     * equals(null) is false.
     */
    static <E extends Enum<E>> E find(E[] values, String s) {
        for (E e : values) {
            if (e.toString().equals(s)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only a non-null string that matches nothing throws. Null input returns null, so an absent
     * key stays absent.
     */
    static <E extends Enum<E>> E decode(E[] values, String s) throws JsonDecodeException {
        E e = find(values, s);
        if (s != null && e == null) {
            throw new JsonDecodeException("Unknown value " + s);
        }
        return e;
    }
}
