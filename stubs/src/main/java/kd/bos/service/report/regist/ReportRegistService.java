// Stand-in for the host platform's class: which watch report modules ("push", "writeback") are
// switched on: listed in the settings' "reportModules" section; off otherwise.
package kd.bos.service.report.regist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.service.HostSettings;

public class ReportRegistService {
    private static final Map<String, Boolean> STATUS = new ConcurrentHashMap<>();

    private ReportRegistService() {
    }

    public static boolean getMoudleStatus(String moudle) {
        Boolean status = STATUS.get(moudle);
        if (status == null) {
            JsonNode node = HostSettings.get("reportModules").get(moudle);
            status = node != null && node.asBoolean();
        }
        return status;
    }
}
