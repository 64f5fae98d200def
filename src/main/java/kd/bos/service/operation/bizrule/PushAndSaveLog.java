/*
 * Writes begin and end lines for the steps of a PushAndSaveExecuter run into the operation's
 * OperateLog. Each begin and its end pass the same method name to beginMothed and endMothed. Begin
 * lines record the bills a step works on, as primary keys, and end lines record its outcome. All
 * but one method write only when isWriteLog() is on, so callers can call them at every step
 * without checking.
 */
package kd.bos.service.operation.bizrule;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;

/**
 * The execution log of a push-and-save: the begin and end of each step of
 * {@link PushAndSaveExecuter}, with the bills it works on, written to the operation's log when its
 * detail lines are on (bill parameter opexecutelog).
 */
public class PushAndSaveLog {
    /**
     * The executer whose source, target, rule and failed bill ids the lines read at the time of
     * each call.
     */
    private final PushAndSaveExecuter executer;
    private final OperateLog operateLog;

    public PushAndSaveLog(PushAndSaveExecuter executer, OperateLog operateLog) {
        this.executer = executer;
        this.operateLog = operateLog;
    }

    public void execute_begin(DynamicObject[] objs) {
        if (operateLog.isWriteLog()) {
            // Names the whole push-and-save: the executer, the source and target bill, the rule,
            // the target operation that follows, and the source bills' keys.
            operateLog.beginMothed("PushAndSaveExecuter.execute()", String.format("%s: %s -> %s, rule %s, then %s, source bills %s",
                    executer.getFullName(), executer.getSourceBill(), executer.getTargetBill(), executer.getRuleId(),
                    executer.getTargetOperation(), ids(objs)));
        }
    }

    public void execute_end(DynamicObject[] objs) {
        if (operateLog.isWriteLog()) {
            operateLog.endMothed("PushAndSaveExecuter.execute()", "push failed for " + executer.getPushFailBillIds());
        }
    }

    public void doExecute_begin(DynamicObject[] objs, PushArgs pushArgs) {
        if (operateLog.isWriteLog()) {
            operateLog.beginMothed("PushAndSaveExecuter.doExecute()", "source bills " + ids(objs));
        }
    }

    public void doExecute_end(String message) {
        // There is no isWriteLog check here, so the message is handed to endMothed whatever that
        // flag says.
        operateLog.endMothed("PushAndSaveExecuter.doExecute()", message);
    }

    public void push_begin(DynamicObject[] objs, PushArgs pushArgs) {
        if (operateLog.isWriteLog()) {
            operateLog.beginMothed("PushAndSaveExecuter.doPush()", "source bills " + ids(objs));
        }
    }

    public void push_end(DynamicObject[] objs, ConvertOperationResult pushResult) {
        if (operateLog.isWriteLog()) {
            // The number of target bills is the size of the result's cached page ids.
            operateLog.endMothed("PushAndSaveExecuter.doPush()", String.format("success %s, %s target bills, message %s",
                    pushResult.isSuccess(), pushResult.getCachePageIds().size(), pushResult.getMessage()));
        }
    }

    /** Before a target operation (save, submit, audit) on target bills or their keys. */
    public void executeOperate_begin(String opKey, Object[] billsOrIds) {
        if (operateLog.isWriteLog()) {
            operateLog.beginMothed("PushAndSaveExecuter.executeOperate(" + opKey + ")", "target bills " + ids(billsOrIds));
        }
    }

    public void executeOperate_end(String opKey, Object[] billsOrIds, OperationResult result) {
        if (operateLog.isWriteLog()) {
            // A null result is logged as "no result" instead of being read.
            operateLog.endMothed("PushAndSaveExecuter.executeOperate(" + opKey + ")", result == null ? "no result"
                    : String.format("success %s, succeeded for %s, message %s", result.isSuccess(), result.getSuccessPkIds(),
                            result.getMessage()));
        }
    }

    private static String ids(Object[] billsOrIds) {
        // Bills become their primary keys and plain keys pass unchanged, so a bill with key 10 and
        // a key 20 give "[10, 20]".
        return Arrays.toString(Arrays.stream(billsOrIds)
                .map(item -> item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item).toArray());
    }
}
