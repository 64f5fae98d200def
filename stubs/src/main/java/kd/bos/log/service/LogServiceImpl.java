// Stand-in for the host platform's class: the user operation log service; keeps the entries in
// memory.
package kd.bos.log.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class LogServiceImpl implements ILogService {
    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
        LOGS.addAll(logs);
    }

    @Override
    public void addLog(AppLogInfo log) {
        LOGS.add(log);
    }
}
