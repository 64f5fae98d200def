// Stand-in for the host platform's class: the scheduler's record of each task (progress 0-100,
// custom data), kept in memory by task id. An update without a task id (work not run as a task)
// changes nothing.
package kd.bos.schedule.executor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskDao {
    private final Map<String, Integer> progress = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> customData = new ConcurrentHashMap<>();

    TaskDao() {
    }

    public void updateProgress(String taskId, int percent) {
        if (taskId != null) {
            progress.put(taskId, percent);
        }
    }

    public void updateProgress(String taskId, int percent, String desc, Map<String, Object> data) {
        if (taskId == null) {
            return;
        }
        progress.put(taskId, percent);
        if (data != null) {
            updateCustomData(taskId, data);
        }
    }

    public void updateCustomData(String taskId, Map<String, Object> data) {
        if (taskId == null) {
            return;
        }
        customData.computeIfAbsent(taskId, id -> Collections.synchronizedMap(new HashMap<>())).putAll(data);
    }

    public int getProgress(String taskId) {
        return taskId == null ? 0 : progress.getOrDefault(taskId, 0);
    }

    public Map<String, Object> getCustomData(String taskId) {
        return taskId == null ? new HashMap<>() : new HashMap<>(customData.getOrDefault(taskId, new HashMap<>()));
    }
}
