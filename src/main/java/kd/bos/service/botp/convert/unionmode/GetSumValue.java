/*
 * Merges a numeric field by adding up, as BigDecimal, what the inherited toDecimal makes of each
 * value from getDistinctRowValues. Values it turns into null are skipped.
 */
package kd.bos.service.botp.convert.unionmode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 合并方式“求和”：各源数据行的数值之和（没有数值时为 0）
 */
public class GetSumValue extends AbstractAggregateUnionMode {

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        // Starting from ZERO makes the result 0, not null, when no value converts.
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            BigDecimal decimal = toDecimal(value);
            if (decimal != null) {
                sum = sum.add(decimal);
            }
        }
        return sum;
    }
}
