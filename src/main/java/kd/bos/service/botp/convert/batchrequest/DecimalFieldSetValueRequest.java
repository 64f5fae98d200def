/*
 * Holds one pending write to a decimal field of a target row. The caller stores the computed value
 * as oldValue and the rounded value as newValue, and setValue writes only newValue.
 */
package kd.bos.service.botp.convert.batchrequest;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;

/**
 * 数值字段赋值请求：计算出的值（oldValue）按目标行上字段的精度舍入后（newValue）写入
 */
public class DecimalFieldSetValueRequest {

    private DecimalProp targetFieldProp;

    private DynamicObject activeRow;

    private BigDecimal oldValue;

    private BigDecimal newValue;

    public DecimalProp getTargetFieldProp() {
        return targetFieldProp;
    }

    /**
     * The target field; it must be a DecimalProp.
     */
    public void setTargetFieldProp(DynamicProperty targetFieldProp) {
        // Any other property type makes this cast throw ClassCastException when the request is
        // built.
        this.targetFieldProp = (DecimalProp) targetFieldProp;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public BigDecimal getOldValue() {
        return oldValue;
    }

    public void setOldValue(BigDecimal oldValue) {
        this.oldValue = oldValue;
    }

    public BigDecimal getNewValue() {
        return newValue;
    }

    public void setNewValue(BigDecimal newValue) {
        this.newValue = newValue;
    }

    /**
     * Writes newValue into the target row.
     */
    public void setValue() {
        // If setNewValue was never called, this writes null and not oldValue.
        targetFieldProp.setValueFast(activeRow, newValue);
    }
}
