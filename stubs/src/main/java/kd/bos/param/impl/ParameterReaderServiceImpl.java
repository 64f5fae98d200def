// Stand-in for the host platform's class: reads custom parameters (listed in the settings'
// "customParameters" section).
package kd.bos.param.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.entity.param.CustomParam;
import kd.bos.service.HostSettings;

public class ParameterReaderServiceImpl {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    /** The values of the requested keys that are set. */
    public Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> result = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            String value = VALUES.get(key);
            if (value == null) {
                JsonNode node = HostSettings.get("customParameters").get(key);
                value = node == null ? null : node.asText();
            }
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }
}
