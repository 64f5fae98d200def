/*
 * Merges a numeric field by keeping the smallest value that the inherited toDecimal makes of each
 * value from getDistinctRowValues. Values it turns into null are skipped, so with none the result
 * is null.
 */
package kd.bos.service.botp.convert.unionmode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 合并方式“最小值”：各源数据行数值中的最小者（没有数值时为 null）
 */
public class GetMinValue extends AbstractAggregateUnionMode {

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        BigDecimal min = null;
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            BigDecimal decimal = toDecimal(value);
            // compareTo ignores scale, so 2.0 and 2.00 tie and the first one read stays.
            if (decimal != null && (min == null || decimal.compareTo(min) < 0)) {
                min = decimal;
            }
        }
        return min;
    }
}
