// Stand-in for the host platform's class: the progress texts of running operations, by task id,
// kept in memory for the client that shows the operation's progress.
package kd.bos.entity.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperateProgressCache {
    private static final Map<String, String> TIPS = new ConcurrentHashMap<>();

    private OperateProgressCache() {
    }

    public static void setProgressTip(String taskId, String tip) {
        TIPS.put(taskId, tip == null ? "" : tip);
    }
}
