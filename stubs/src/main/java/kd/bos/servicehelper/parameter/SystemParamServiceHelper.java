// Stand-in for the host platform's class: the system's public parameters (set by the host with
// setPublicParameter, or listed in the settings' "publicParameters" section, e.g.
// "enable_convertlog": true, "max_convertlog_keep_month": 12). An unset parameter is null.
// The parameters of a bill type (its bill parameter form) are kept the same way: set with
// setBillParameter, or listed in the settings' "billParameters" section by bill type, e.g.
// "botp_log": {"writebacklog": true}.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.service.HostSettings;

public class SystemParamServiceHelper {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void setPublicParameter(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }

    public static Object getPublicParameter(String key) {
        Object value = VALUES.get(key);
        if (value == null) {
            JsonNode node = HostSettings.get("publicParameters").get(key);
            if (node != null && !node.isNull()) {
                value = valueOf(node);
            }
        }
        return value;
    }

    private static Object valueOf(JsonNode node) {
        return node.isBoolean() ? (Object) node.asBoolean()
                : node.isInt() ? (Object) node.asInt()
                : node.isNumber() ? (Object) node.decimalValue() : node.asText();
    }

    private static final Map<String, Map<String, Object>> BILL_VALUES = new ConcurrentHashMap<>();

    /** Sets (or, with null, removes) a parameter of a bill type. */
    public static void setBillParameter(String entityNumber, String key, Object value) {
        Map<String, Object> values = BILL_VALUES.computeIfAbsent(entityNumber, k -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The parameters of a bill type that are set, by key (empty when none is). */
    public static Map<String, Object> loadBillParameterObjectFromCache(String entityNumber) {
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        JsonNode node = entityNumber == null ? null : HostSettings.get("billParameters").get(entityNumber);
        if (node != null) {
            node.fields().forEachRemaining(e -> {
                if (!e.getValue().isNull()) {
                    values.put(e.getKey(), valueOf(e.getValue()));
                }
            });
        }
        if (entityNumber != null && BILL_VALUES.containsKey(entityNumber)) {
            values.putAll(BILL_VALUES.get(entityNumber));
        }
        return values;
    }

    /** A parameter of a bill type, or null when it is not set. */
    public static Object getBillParameter(String entityNumber, String key) {
        return loadBillParameterObjectFromCache(entityNumber).get(key);
    }
}
