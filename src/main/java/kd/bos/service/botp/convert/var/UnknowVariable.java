/*
 * Stands for a variable whose name matched no source field. It keeps the name and the split keys
 * so they can be shown, and both getValue overloads return null whatever map or row they get.
 */
package kd.bos.service.botp.convert.var;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 在源单上找不到字段的变量：编译时由调用方报错，取值时总是 null
 */
public class UnknowVariable implements IVariableMode {

    private final String var;

    private final String[] keys;

    public UnknowVariable(String var, String[] keys) {
        this.var = var;
        this.keys = keys;
    }

    @Override
    public String getVar() {
        return var;
    }

    public String[] getKeys() {
        return keys;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject row) {
        return null;
    }

    @Override
    public Object getValue(Map<String, String> fldAlias, Row row) {
        return null;
    }

    /**
     * Gives the raw variable name, the same form SourceFieldVariable prints.
     */
    @Override
    public String toString() {
        return var;
    }
}
