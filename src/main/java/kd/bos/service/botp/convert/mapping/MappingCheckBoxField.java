/*
 * Turns the mapped source value into a Boolean for a check box target, so the target gets false
 * rather than null when the source gives nothing.
 */
package kd.bos.service.botp.convert.mapping;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 复选框字段映射：源值转换为 Boolean（true、"true"、"1"、非零数值为是，其他为否）
 */
public class MappingCheckBoxField extends MappingField {

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        Object value = super.calcMapValue(srcFieldPropMap, rows);
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return value;
        }
        // BigDecimal is tested by signum, so 0.00 counts as zero whatever its scale.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Any other value compares as trimmed text: " TRUE " gives true, while "yes" or "2" give
        // false.
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
