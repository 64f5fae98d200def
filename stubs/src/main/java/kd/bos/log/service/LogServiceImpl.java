// Stand-in for the host platform's class: the user operation log service; nothing reads the log,
// so the stand-in drops the entries.
package kd.bos.log.service;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class LogServiceImpl implements ILogService {
    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
    }

    @Override
    public void addLog(AppLogInfo log) {
    }
}
