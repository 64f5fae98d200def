// Stand-in for the host platform's class: the execution log of an operation. Detail lines
// (info, method begin and end) are written only when execution logging is on; important lines
// always are. Lines go to the host's log.
package kd.bos.entity.operate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperateLog {
    private static final Log LOG = LogFactory.getLog(OperateLog.class);
    private final boolean writeLog;

    private OperateLog(boolean writeLog) {
        this.writeLog = writeLog;
    }

    /** A log of one operation; writeLog turns the detail lines on. */
    public static OperateLog get(boolean writeLog) {
        return new OperateLog(writeLog);
    }

    public boolean isWriteLog() {
        return writeLog;
    }

    public void info(String message) {
        if (writeLog) {
            LOG.info(message);
        }
    }

    public void important(String message) {
        LOG.info(message);
    }

    public void beginMothed(String method, String message) {
        if (writeLog) {
            LOG.info("begin " + method + (message == null ? "" : ": " + message));
        }
    }

    public void endMothed(String method, String message) {
        if (writeLog) {
            LOG.info("end " + method + (message == null ? "" : ": " + message));
        }
    }
}
