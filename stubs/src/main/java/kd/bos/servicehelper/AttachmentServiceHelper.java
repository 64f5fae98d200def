// Stand-in for the host platform's attachment service (a file server): keeps attachment
// descriptions in memory by form, bill and attachment panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> STORE = new ConcurrentHashMap<>();

    private AttachmentServiceHelper() {
    }

    private static String key(String formId, Object pkId, String attachmentKey) {
        return formId + "/" + pkId + "/" + attachmentKey;
    }

    /**
     * Binds attachments to a bill: attachments maps each attachment panel key to a list of
     * attachment descriptions (maps with name, url, size, ...), which are added to the panel's.
     */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            List<Map<String, Object>> stored = STORE.computeIfAbsent(key(formId, pkId, panel.getKey()), k -> new ArrayList<>());
            for (Map<String, Object> att : (List<Map<String, Object>>) panel.getValue()) {
                stored.add(new HashMap<>(att));
            }
        }
    }

    /** The attachments of each bill, by bill key; each attachment is a copy of its stored description. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachmentKey,
            boolean includeTemp) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> stored = STORE.get(key(formId, pkId, attachmentKey));
            List<Map<String, Object>> copies = new ArrayList<>();
            if (stored != null) {
                for (Map<String, Object> att : stored) {
                    copies.add(new HashMap<>(att));
                }
            }
            result.put(String.valueOf(pkId), copies);
        }
        return result;
    }
}
