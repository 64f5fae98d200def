/*
 * Makes a multi-language text value for the target from the mapped source value, keeping null as
 * null.
 */
package kd.bos.service.botp.convert.mapping;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 多语言文本字段映射：目标值是多语言文本；源值为多语言文本时复制各语言，为普通文本时作为当前语言的值
 */
public class MappingMultiLangTextField extends MappingField {

    @Override
    public synchronized Object calcMapValue(Map<String, DynamicProperty> srcFieldPropMap, List<DynamicObject> rows) {
        Object value = super.calcMapValue(srcFieldPropMap, rows);
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            // A LocaleString is copied into a new instance, so the target does not share the
            // source row's object.
            LocaleString copy = new LocaleString();
            copy.putAll((LocaleString) value);
            return copy;
        }
        // Other localized values, and plain values, become a LocaleString built from a single
        // text.
        if (value instanceof ILocaleString) {
            return new LocaleString(((ILocaleString) value).getLocaleValue());
        }
        return new LocaleString(value.toString());
    }
}
