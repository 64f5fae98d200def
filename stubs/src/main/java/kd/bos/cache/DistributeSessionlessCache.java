// Stand-in for the host platform's class: a distributed cache of string values grouped by type,
// kept in this process's memory; entries given a timeout expire after it.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, Entry>> types = new ConcurrentHashMap<>();

    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private Map<String, Entry> type(String type) {
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    public void put(String type, String key, String value) {
        type(type).put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String type, String key, String value, int timeout, TimeUnit unit) {
        type(type).put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public void put(String type, Map<String, String> values) {
        values.forEach((key, value) -> put(type, key, value));
    }

    public String get(String type, String key) {
        Map<String, Entry> entries = types.get(type);
        Entry entry = entries == null ? null : entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public void remove(String type, String key) {
        Map<String, Entry> entries = types.get(type);
        if (entries != null) {
            entries.remove(key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }
}
