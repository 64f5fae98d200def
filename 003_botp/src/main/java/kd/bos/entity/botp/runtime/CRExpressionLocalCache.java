package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that the formula functions of one rule keep between the rows of a conversion (for
 * example what a function loaded for all rows at once); one cache per rule run, shared by all
 * formulas of the rule.
 */
public class CRExpressionLocalCache {
    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }
}
