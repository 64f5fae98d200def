package kd.bos.service.botp.track.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.WriteBackBizRule;
import kd.bos.entity.botp.runtime.CRBizRuleAction;
import kd.bos.entity.botp.runtime.CRBizRuleContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.getvaluemode.FieldVariable;
import kd.bos.service.botp.track.getvaluemode.GetConstValue;
import kd.bos.service.botp.track.getvaluemode.GetFormulaValue;
import kd.bos.service.botp.track.getvaluemode.IGetValueMode;

/**
 * A business rule of a write-back rule, compiled against the source bill: its pre-condition (over
 * the source fields; none means it always holds) picks the action run on a source row written
 * back to, the true action or the false action. getSourceFields() names the source fields the
 * rule reads, which the write-back loads with the source bills.
 */
public class WBizRuleCompiler {

    private BFTrackerContext trackerContext;

    private WRuleCompiler ruleCompiler;

    private WriteBackBizRule bizRule;

    private IGetValueMode preConditionExecuter;

    private Map<String, IDataEntityProperty> sourceFields = new HashMap<>();

    public WBizRuleCompiler(BFTrackerContext trackerContext, WRuleCompiler ruleCompiler, WriteBackBizRule bizRule) {
        this.trackerContext = trackerContext;
        this.ruleCompiler = ruleCompiler;
        this.bizRule = bizRule;
        // Compiled in the constructor, so getSourceFields is complete as soon as the object
        // exists. The rule compiler must already know the source main type by then.
        this.compile();
    }

    public Map<String, IDataEntityProperty> getSourceFields() {
        return sourceFields;
    }

    /**
     * Whether the pre-condition holds on the source row the model points at.
     */
    public boolean checkPreCondition(RowDataModel rowDataModel) {
        Object value = preConditionExecuter.getValue(rowDataModel);
        // Only Boolean.TRUE counts as holding. A null or non-boolean result takes the false
        // branch.
        return Boolean.TRUE.equals(value);
    }

    /**
     * The action to run when the pre-condition gives the result: the true or the false action of
     * the rule; null when that action is not set or names no service or class.
     */
    public CRBizRuleElement getAction(boolean preConditionResult) {
        CRBizRuleElement action = preConditionResult ? bizRule.getBizRuleTrue() : bizRule.getBizRuleFalse();
        // A disabled action, or one missing its id or run class, yields null so that nothing runs
        // for that branch.
        if (action == null || !action.isEnabled() || StringUtils.isBlank(action.getActionId())
                || StringUtils.isBlank(action.getRunActionClass())) {
            return null;
        }
        return action;
    }

    /**
     * A new instance of the class that runs the action, with its context: the bill it works on is
     * the source bill (as read for the write-back).
     */
    public CRBizRuleAction createAction(CRBizRuleElement action, BillEntityType srcSubMainType) {
        // Creates a fresh instance on every call. The configured class must implement
        // CRBizRuleAction, otherwise the cast throws.
        CRBizRuleAction bizRuleAction = (CRBizRuleAction) TypesContainer.createInstance(action.getRunActionClass());
        CRBizRuleContext context = new CRBizRuleContext(srcSubMainType, null, action);
        context.setFuncLib(trackerContext.getFuncLib());
        bizRuleAction.setContext(context);
        return bizRuleAction;
    }

    private void compile() {
        // The default is true, so a rule without a pre-condition always takes the true action.
        preConditionExecuter = createConditionExecuter(bizRule.getPreCondition(), true);
        addSourceFields(preConditionExecuter.getVars());
        // The actions' own pre-conditions read source fields too.
        for (CRBizRuleElement action : new CRBizRuleElement[] {bizRule.getBizRuleTrue(), bizRule.getBizRuleFalse()}) {
            if (action != null && action.getPreCondition() != null) {
                // This executer only serves to collect the fields the condition reads; it is not
                // kept.
                addSourceFields(createConditionExecuter(action.getPreCondition(), true).getVars());
            }
        }
    }

    private IGetValueMode createConditionExecuter(CRCondition condition, boolean defValue) {
        BillEntityType srcMainType = ruleCompiler.getSourceMainType();
        // A null condition is treated the same as an empty formula and gives the constant default.
        String formula = condition == null ? "" : condition.buildFullFormula(srcMainType);
        if (StringUtils.isBlank(formula)) {
            return new GetConstValue(defValue);
        }
        return new GetFormulaValue(srcMainType, formula, trackerContext.getFuncLib());
    }

    private void addSourceFields(List<FieldVariable> vars) {
        for (FieldVariable var : vars) {
            // Keyed by field name, so a field read by several conditions is listed once, with the
            // first property seen.
            sourceFields.putIfAbsent(var.getFieldProp().getName(), var.getFieldProp());
        }
    }
}
