// Stand-in for the host platform's class: the context of a running operation (its log).
package kd.bos.entity.operate;

public class OperationContext {
    private final OperateLog operateLog;

    public OperationContext(OperateLog operateLog) {
        this.operateLog = operateLog;
    }

    public OperateLog getOperateLog() {
        return operateLog;
    }
}
