package kd.bos.entity.botp.runtime;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.function.FunctionManage;

/**
 * What a business rule action of a convert rule runs with: the target bill type, the convert
 * rule, the business rule itself (its settings and precondition) and the formula functions.
 */
public class CRBizRuleContext {
    private final BillEntityType targetMainType;
    private final ConvertRuleElement rule;
    private final CRBizRuleElement bizRule;
    /**
     * The only field that can change, and it may stay null; then preconditions run with no user
     * functions (see CRBizRuleAction.createFunctions).
     */
    private FunctionManage funcLib;

    public CRBizRuleContext(BillEntityType targetMainType, ConvertRuleElement rule, CRBizRuleElement bizRule) {
        this.targetMainType = targetMainType;
        this.rule = rule;
        this.bizRule = bizRule;
    }

    public BillEntityType getTargetMainType() {
        return targetMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public CRBizRuleElement getBizRule() {
        return bizRule;
    }

    public FunctionManage getFuncLib() {
        return funcLib;
    }

    public void setFuncLib(FunctionManage funcLib) {
        this.funcLib = funcLib;
    }
}
