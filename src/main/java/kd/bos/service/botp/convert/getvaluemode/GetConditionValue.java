/*
 * Turns a formula's result into a Boolean so that a conversion condition can be tested on a loaded
 * source row or on a query row. Both getValue overloads let the parent formula evaluate the row
 * and hand the result to toBoolean.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.SingleRuleContext;

/**
 * 计算条件表达式：公式在源单行上求值，结果总是 Boolean（不成立、为空都是 false）
 */
public class GetConditionValue extends GetFormulaValue {

    public GetConditionValue(SingleRuleContext ruleContext, String condition) {
        super(ruleContext, condition);
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return toBoolean(super.getValue(fldProperties, sourceRow));
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return toBoolean(super.getValue(fldAlias, row));
    }

    /**
     * true for Boolean true, a non-zero number and the text "true" (any case); false otherwise.
     */
    public static Boolean toBoolean(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Compared by signum rather than through doubleValue, so a zero of any scale, such as
        // 0.00, gives false.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Any other type is read as trimmed text, so " TRUE " gives true while "1" or "yes" gives
        // false.
        return Boolean.valueOf("true".equalsIgnoreCase(value.toString().trim()));
    }

    @Override
    public String toString() {
        return getFormula();
    }
}
