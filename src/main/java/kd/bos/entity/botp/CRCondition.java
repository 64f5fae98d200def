package kd.bos.entity.botp;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;

/**
 * A condition of a rule: the rows of a filter grid (filterCondition) and an expression, both over
 * the fields of one entity type (the source bill for run conditions and filters, the target bill
 * for the preconditions of business rules). A row must pass both; a condition with neither always
 * holds. The description is what the designer shows for a data filter; exprDesc describes the
 * whole condition.
 */
public class CRCondition extends CRFormula {
    private static final long serialVersionUID = 2094857612286343871L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * The only KDBizException code that check rethrows instead of reporting.
     */
    private static final String FIELD_NOT_EXIST = "bos.fieldNotExist";

    private FilterCondition filterCondition;

    public CRCondition() {
    }

    @ComplexPropertyAttribute
    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * Joins the filter rows (as FilterBuilder writes them for mainType) and the expression into
     * one formula: "(rows) && (expression)", or just the part that is set, or "" when neither is.
     * A filter row whose field mainType lacks throws KDBizException with code "bos.fieldNotExist"
     * and the field key as its second argument.
     */
    public String buildFullFormula(MainEntityType mainType) {
        String filterScript = "";
        // A null filter and one without rows both count as no filter, so FilterBuilder never sees
        // an empty grid.
        if (filterCondition != null && !filterCondition.getFilterRow().isEmpty()) {
            // Only the first script that buildFilterScript returns is used.
            filterScript = new FilterBuilder(mainType, filterCondition).buildFilterScript()[0];
        }
        // A null expression counts as "", and surrounding spaces are dropped.
        String expression = getExpression() == null ? "" : getExpression().trim();
        if (StringUtils.isBlank(filterScript)) {
            return expression;
        }
        if (StringUtils.isBlank(expression)) {
            return filterScript;
        }
        // The parentheses keep an || inside either part from binding across the &&: rows "a > 1"
        // and expression "b == 2" give "(a > 1) && (b == 2)".
        return "(" + filterScript + ") && (" + expression + ")";
    }

    /**
     * Checks the condition against mainType. A filter row whose field mainType lacks throws
     * KDBizException with code "bos.fieldNotExist" (arguments: the type's number, the field key),
     * as building the filter would; every other fault (an unknown compare type, a value that does
     * not fit its field, brackets that do not match, an expression that cannot be parsed or that
     * uses a field mainType lacks) is added to checkResult under checkPoint.
     */
    public void check(MainEntityType mainType, CheckPoint checkPoint, CheckResult checkResult) {
        // The expression is checked first, so its faults are reported even when a filter row
        // then throws.
        PolicyCheckHelper.checkExpression(mainType, getExpression(), checkPoint, checkResult,
                ResManager.loadKDString("条件表达式", "CRCondition_2", BOS_ENTITY_CORE));

        if (filterCondition != null && !filterCondition.getFilterRow().isEmpty()) {
            boolean rowsPass = true;
            int rowIndex = 0;
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                // Counted before the skip, so the reported row number is the 1-based grid
                // position, blank rows included.
                rowIndex++;
                // Rows without a field are gaps in the grid, not faults.
                if (row == null || StringUtils.isBlank(row.getFieldName())) {
                    continue;
                }
                // Each row is built alone, so every faulty row is reported with its own number,
                // not just the first.
                FilterCondition single = new FilterCondition();
                single.getFilterRow().add(row);
                try {
                    new FilterBuilder(mainType, single).buildFilterScript();
                } catch (KDBizException exp) {
                    if (exp.getErrorCode() != null && FIELD_NOT_EXIST.equals(exp.getErrorCode().getCode())) {
                        // Rethrown at once, so rows after this one are not checked and the bracket
                        // check does not run.
                        throw exp;
                    }
                    rowsPass = false;
                    checkResult.addErrorMessage(checkPoint, String.format(
                            ResManager.loadKDString("过滤条件第%1$s行设置有误：%2$s", "CRCondition_0", BOS_ENTITY_CORE),
                            rowIndex, exp.getMessage()));
                }
            }

            // The rows are parsed as one formula only when each row builds, so that unmatched
            // brackets are reported once and on their own.
            if (rowsPass) {
                String filterScript = new FilterBuilder(mainType, filterCondition).buildFilterScript()[0];
                try {
                    // Used only to parse the formula. The variables are discarded, and any
                    // RuntimeException counts as a bad formula.
                    FormulaEngine.extractVariables(filterScript);
                } catch (RuntimeException exp) {
                    checkResult.addErrorMessage(checkPoint, ResManager.loadKDString(
                            "过滤条件的括号不匹配，或者无法组成有效的条件，请检查过滤条件", "CRCondition_1", BOS_ENTITY_CORE));
                }
            }
        }
    }
}
