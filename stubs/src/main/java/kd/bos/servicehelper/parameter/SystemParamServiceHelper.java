// Stand-in for the host platform's class: the system's public parameters (set by the host with
// setPublicParameter, or listed in the settings' "publicParameters" section, e.g.
// "enable_convertlog": true, "max_convertlog_keep_month": 12). An unset parameter is null.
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
                value = node.isBoolean() ? (Object) node.asBoolean()
                        : node.isInt() ? (Object) node.asInt()
                        : node.isNumber() ? (Object) node.decimalValue() : node.asText();
            }
        }
        return value;
    }
}
