package biz.teldeno.loggly;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extra fields for the records a {@link LogglyHandler} sends: global ones go with every record,
 * the others with the records of the thread that added them until it clears them.
 */
public class Loggly {

    /**
     * ConcurrentHashMap takes no null key or value, so addGlobal throws on either.
     */
    private static final Map<String, Object> GLOBALS = new ConcurrentHashMap<String, Object>();

    /**
     * Fields stay on the thread until clear(). A pooled thread carries them into later work unless
     * it is cleared.
     */
    private static final ThreadLocal<Map<String, Object>> FIELDS = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new LinkedHashMap<String, Object>();
        }
    };

    public static void addGlobal(String key, Object o) {
        GLOBALS.put(key, o);
    }

    public static void add(String key, Object o) {
        FIELDS.get().put(key, o);
    }

    public static void clear() {
        FIELDS.get().clear();
    }

    /**
     * The global fields, then this thread's fields, which win on a shared key.
     */
    static Map<String, Object> fields() {
        // A fresh copy, so publish can add its own keys without touching the shared maps.
        Map<String, Object> all = new LinkedHashMap<String, Object>(GLOBALS);
        all.putAll(FIELDS.get());
        return all;
    }
}
