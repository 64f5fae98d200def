package kd.bos.metadata.botp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;

/**
 * Saves write-back rules where the write-back engine loads them from (WriteBackMetaServiceHelper).
 */
public class WriteBackRuleWriter {
    private WriteBackRuleWriter() {
    }

    /**
     * Saves the rule. The result holds "success" and "message" (why the rule was not saved, or
     * empty).
     */
    public static Map<String, Object> save(WriteBackRuleMetadata rule) {
        // Sized for its two keys.
        Map<String, Object> result = new HashMap<>(2);
        try {
            WriteBackMetaServiceHelper.save(rule);
            result.put("success", Boolean.TRUE);
            result.put("message", "");
        } catch (RuntimeException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
