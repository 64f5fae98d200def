// Stand-in for the host platform's class: the design history of metadata, kept in memory.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetadataLogServiceImpl implements MetadataLogService {
    private static final List<Map<String, Object>> LOGS = new CopyOnWriteArrayList<>();

    @Override
    public List<String> queryMetaIds(List<String> metaIds) {
        List<String> found = new ArrayList<>();
        for (Map<String, Object> log : LOGS) {
            if (metaIds.contains(log.get("metaId")) && !found.contains(log.get("metaId"))) {
                found.add((String) log.get("metaId"));
            }
        }
        return found;
    }

    @Override
    public void addBotpMetaLog(String metaId, String metaNumber, String xml, int metaLogType, long logId, String bizappId,
            String remark) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("id", logId);
        log.put("metaId", metaId);
        log.put("metaNumber", metaNumber);
        log.put("type", metaLogType);
        log.put("bizappId", bizappId);
        log.put("remark", remark);
        log.put("xml", xml);
        LOGS.add(log);
    }
}
