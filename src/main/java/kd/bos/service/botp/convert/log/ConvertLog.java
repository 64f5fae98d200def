package kd.bos.service.botp.convert.log;

import java.io.Serializable;

/**
 * Base of the conversion-history steps carried by a ConvertLogMessage: every step belongs to one
 * conversion task, whose id keys the rows of botp_convertlog.
 */
public class ConvertLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 转换任务ID
     */
    private Long taskId;

    public ConvertLog() {
    }

    /**
     * Every log query filters by this id, so it must be set before a task's rows are completed or
     * updated.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
