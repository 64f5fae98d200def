/*
 * Returns the latest Date among the counted source rows' values; values that are not Dates are
 * ignored, and null is returned when none is a Date.
 */
package kd.bos.service.botp.convert.unionmode;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 合并方式“最大值”用于日期字段：最晚的日期（没有日期时为 null）
 */
public class GetDateMaxValue extends AbstractAggregateUnionMode {

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        Date max = null;
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            // after is strict, so when two dates are equal the first one met is kept.
            if (value instanceof Date && (max == null || ((Date) value).after(max))) {
                max = (Date) value;
            }
        }
        return max;
    }
}
