/*
 * Merges a numeric field by keeping the largest value that the inherited toDecimal makes of each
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
 * 合并方式“最大值”：各源数据行数值中的最大者（没有数值时为 null）
 */
public class GetMaxValue extends AbstractAggregateUnionMode {

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        BigDecimal max = null;
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            BigDecimal decimal = toDecimal(value);
            // compareTo ignores scale, so 2.0 and 2.00 tie and the first one read stays.
            if (decimal != null && (max == null || decimal.compareTo(max) > 0)) {
                max = decimal;
            }
        }
        return max;
    }
}
