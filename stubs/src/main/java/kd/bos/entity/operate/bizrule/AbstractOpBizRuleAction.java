// Stand-in for the host platform's class: the base of a business rule's action. The host's
// operation service (kd.bos.service.operation.EntityOperateService) creates one for each rule
// attached to the operation, hands it the rule, the operation and its result, and calls its
// hooks at the operation's stages; each hook does nothing unless the action overrides it.
package kd.bos.entity.operate.bizrule;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOpBizRuleAction {
    /** The metadata of the operation the rule is attached to (key, type, name, parameter). */
    protected Map<String, Object> operateMeta;

    /** The entity type the operation runs on. */
    protected MainEntityType billEntityType;

    private OpBizRule bizRule;
    private OperationContext operationContext;
    private OperationResult operationResult;
    private OperateOption option;

    /** Called by the host before the first hook. */
    public void initialize(OpBizRule bizRule, MainEntityType billEntityType, Map<String, Object> operateMeta,
            OperationContext operationContext, OperationResult operationResult, OperateOption option) {
        this.bizRule = bizRule;
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.operationContext = operationContext;
        this.operationResult = operationResult;
        this.option = option;
    }

    public OpBizRule getBizRule() {
        return bizRule;
    }

    public OperationContext getOperationContext() {
        return operationContext;
    }

    /** The result of the operation the rule is attached to. */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
