package kd.bos.service.botp.convert.var;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 表达式（公式、条件、字段标识）中的一个变量
 */
public interface IVariableMode {

    /**
     * The variable as written in the formula or the field key, e.g. "entryentity.qty" or
     * "material.number"; source rows are read by this name.
     */
    String getVar();

    /**
     * The value of the variable in a loaded source row; fldProperties maps the variable to the
     * property of the row type that holds it.
     */
    Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject row);

    /**
     * The value of the variable in a query row; fldAlias maps the variable to its column alias.
     */
    Object getValue(Map<String, String> fldAlias, Row row);
}
