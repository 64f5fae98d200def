/*
 * Counts the values getDistinctRowValues returns, leaves out text that is empty after trimming,
 * and returns the count as a BigDecimal.
 */
package kd.bos.service.botp.convert.unionmode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 合并方式“计数”：取到值（非空、非空白文本）的源数据行数
 */
public class GetCountValue extends AbstractAggregateUnionMode {

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        int count = 0;
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            // Nulls are already dropped by getDistinctRowValues, so only blank text needs this
            // check, and a numeric zero still counts.
            if (value instanceof CharSequence && value.toString().trim().isEmpty()) {
                continue;
            }
            count++;
        }
        return BigDecimal.valueOf(count);
    }
}
