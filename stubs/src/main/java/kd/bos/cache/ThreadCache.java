// Stand-in for the host platform's class: a cache that lives for one request on one thread. The
// stand-in host ends a request's cache with clear() (the service dispatch does so after each
// call), and invalidateAll() drops every thread's entries (when metadata is deployed anew).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadCache {
    private static final AtomicLong GENERATION = new AtomicLong();
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<long[]> VALUES_GENERATION = ThreadLocal.withInitial(() -> new long[] {GENERATION.get()});

    private ThreadCache() {
    }

    private static Map<String, Object> values() {
        long[] gen = VALUES_GENERATION.get();
        if (gen[0] != GENERATION.get()) {
            VALUES.get().clear();
            gen[0] = GENERATION.get();
        }
        return VALUES.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, CacheLoader<T> loader) {
        Map<String, Object> values = values();
        if (!values.containsKey(key)) {
            values.put(key, loader.load());
        }
        return (T) values.get(key);
    }

    /** Ends the current thread's request cache. */
    public static void clear() {
        VALUES.get().clear();
    }

    /** Drops the entries of every thread. */
    public static void invalidateAll() {
        GENERATION.incrementAndGet();
    }
}
