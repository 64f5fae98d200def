/*
 * Merges a date field by keeping the earliest Date among the values getDistinctRowValues yields
 * for the source rows. Values that are not Dates are skipped, so with none the result is null.
 */
package kd.bos.service.botp.convert.unionmode;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 合并方式“最小值”用于日期字段：最早的日期（没有日期时为 null）
 */
public class GetDateMinValue extends AbstractAggregateUnionMode {

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, List<DynamicObject> sourceRows) {
        Date min = null;
        for (Object value : getDistinctRowValues(fldProperties, sourceRows)) {
            // before is strict, so of two equal dates the first one read stays.
            if (value instanceof Date && (min == null || ((Date) value).before(min))) {
                min = (Date) value;
            }
        }
        return min;
    }
}
