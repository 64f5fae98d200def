// Stand-in for the host platform's class: the users' column configurations of the entry grids of
// forms (kept in memory), by form id and entry key.
package kd.bos.userconfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new ConcurrentHashMap<>();

    public void saveGridConfig(String formId, String entryKey, List<GridConfigurationRow> rows) {
        CONFIGS.put(formId + "." + entryKey, rows);
    }

    /** The saved configuration, or null. */
    public List<GridConfigurationRow> loadGridConfig(String formId, String entryKey) {
        return CONFIGS.get(formId + "." + entryKey);
    }
}
