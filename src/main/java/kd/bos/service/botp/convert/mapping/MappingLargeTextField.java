/*
 * Turns the mapped source value into plain text for a large text target, keeping null as null.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 大文本字段映射（取源单字段时）：源值按文本带到目标字段
 */
public class MappingLargeTextField extends MappingField {

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        Object value = super.calcMapValue(srcFieldPropMap, rows);
        if (value == null) {
            return null;
        }
        // A localized value yields getLocaleValue rather than its toString; every other value uses
        // toString.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }
}
