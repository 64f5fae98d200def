/*
 * Supplies one fixed value, set in the constructor, to every source row, whether the rows arrive
 * as loaded objects or as query rows.
 */
package kd.bos.service.botp.convert.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 取常量值：每一行都返回同一个值，不引用任何字段
 */
public class GetConstValue extends AbstractGetValueMode {

    private final Object constValue;

    public GetConstValue(Object constValue) {
        this.constValue = constValue;
    }

    public Object getConstValue() {
        return constValue;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return constValue;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return constValue;
    }

    @Override
    public String toString() {
        // String.valueOf prints a null constant as "null" instead of throwing.
        return String.valueOf(constValue);
    }
}
