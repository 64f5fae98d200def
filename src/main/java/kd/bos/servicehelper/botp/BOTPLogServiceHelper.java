package kd.bos.servicehelper.botp;

import kd.bos.botp.BOTPLogService;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.log.BOTPLog;

/**
 * Writes BOTP logs (entity botp_log) through BOTPLogService. The option carries nothing the
 * stand-in host reads and may be null.
 */
public class BOTPLogServiceHelper {
    private BOTPLogServiceHelper() {
    }

    /** Saves the logs; a log without an id gets a new one, set on the log. */
    public static void addLogs(String dbRouteKey, BOTPLog[] logs, OperateOption option) {
        // A new BOTPLogService is made on every call, and the option is never passed on to it, so
        // a null option changes nothing.
        new BOTPLogService().save(dbRouteKey, logs);
    }

    /** Sets the status of the logs with the given ids ("1": finished, with its end time). */
    public static void updateLogStatus(String dbRouteKey, Long[] logIds, String status, OperateOption option) {
        new BOTPLogService().updateStatus(dbRouteKey, logIds, status);
    }
}
