/*
 * Carries the mapped picture value to the target as text via toString, keeping null as null.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 图片字段映射：源值是图片地址，按文本带到目标字段
 */
public class MappingPictureField extends MappingField {

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        Object value = super.calcMapValue(srcFieldPropMap, rows);
        return value == null ? null : value.toString();
    }
}
