package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

/**
 * A business rule that a convert rule runs on its target bills after the field maps; the class
 * that the business rule element names (runActionClass) extends this. The engine gives it its
 * context, keeps the rows of its entity that meet the precondition and hands them to doAction.
 */
public abstract class CRBizRuleAction {
    /**
     * Set by the engine before use; getEntityKey and checkPreCondition read it without a null
     * check.
     */
    protected CRBizRuleContext context;

    public CRBizRuleContext getContext() {
        return context;
    }

    public void setContext(CRBizRuleContext context) {
        this.context = context;
    }

    /**
     * The target entity whose rows the action works on; blank means the bill head. By default the
     * entity of the precondition's fields that lies deepest (an entry below the head, a sub-entry
     * below its entry); an action with its own setting overrides this.
     */
    public String getEntityKey() {
        CRCondition condition = context.getBizRule().getPreCondition();
        if (condition == null) {
            return null;
        }
        String formula = condition.buildFullFormula(context.getTargetMainType());
        EntityType deepest = null;
        for (String var : FormulaEngine.extractVariables(formula)) {
            // Only variables that resolve to a field whose parent is an EntityType count. Unknown
            // names and other fields are skipped.
            IDataEntityProperty prop = RowDataModel.findProperty(context.getTargetMainType(), var);
            if (prop == null || !(prop.getParent() instanceof EntityType)) {
                continue;
            }
            EntityType entity = (EntityType) prop.getParent();
            // When two entities lie at the same level, the one seen first is kept.
            if (deepest == null || RowDataModel.compareEntityLevel(entity, deepest) > 0) {
                deepest = entity;
            }
        }
        // Null, meaning the head, when no variable names an entity field or when the deepest
        // entity is the bill type itself (compared by identity).
        return deepest == null || deepest == context.getTargetMainType() ? null : deepest.getName();
    }

    /**
     * Whether the row meets the business rule's precondition (its filter rows and expression over
     * the target bill's fields); a rule without a precondition holds for every row.
     */
    public boolean checkPreCondition(RowDataModel rowDataModel, DynamicObject row) {
        CRCondition condition = context.getBizRule().getPreCondition();
        if (condition == null) {
            return true;
        }
        String formula = condition.buildFullFormula(context.getTargetMainType());
        // A blank formula holds for every row, the same as no precondition.
        if (StringUtils.isBlank(formula)) {
            return true;
        }
        rowDataModel.setRowContext(row);
        Map<String, Object> values = new HashMap<>();
        for (String var : FormulaEngine.extractVariables(formula)) {
            // Every variable gets an entry, even one whose value is null, so the function context
            // below recognises it.
            values.put(var, rowDataModel.getValue(var));
        }
        Expr expr = FormulaEngine.parseFormula(formula);
        Object result = FormulaEngine.execExcelFormula(expr, values, createFunctions(expr, values));
        // Only a result equal to Boolean.TRUE passes. A null, number or text result fails the row.
        return Boolean.TRUE.equals(result);
    }

    private BOSUDFunction[] createFunctions(Expr expr, Map<String, Object> values) {
        // With no function library or no function calls, the formula runs with no user functions.
        if (context.getFuncLib() == null || expr.getFunctionNames().isEmpty()) {
            return new BOSUDFunction[0];
        }
        ExpressionContext expContext = (key, value) -> {
            // Functions see only the formula's own variables; any other name is reported as
            // unknown.
            if (!values.containsKey(key)) {
                return false;
            }
            value.set(values.get(key));
            return true;
        };
        List<BOSUDFunction> funcs = new ArrayList<>();
        for (String name : expr.getFunctionNames()) {
            BOSUDFunction func = context.getFuncLib().getFuncMap().get(name);
            // A function name missing from the library is left out of the array.
            if (func != null) {
                funcs.add(func.getInstance(expContext));
            }
        }
        return funcs.toArray(new BOSUDFunction[0]);
    }

    /**
     * Runs the rule on the rows of its entity that met the precondition; the whole set of target
     * entities is given so that the action can reach the bill's other entities.
     */
    public abstract void doAction(ExtendedDataEntitySet dataEntitySet, RowDataModel rowDataModel,
            ExtendedDataEntity[] dataEntities);
}
