package kd.bos.service.botp.convert.query;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * 下推查询中一个基础资料字段的二次查询参数：按查出的基础资料内码，到基础资料表上取各个引用属性
 */
public class BotpRefQueryParameter {

    /**
     * 基础资料标识
     */
    private final String entityNumber;

    /**
     * 查询结果中存放基础资料内码的属性
     */
    private final DynamicSimpleProperty refIdProp;

    /**
     * 别名 -> 基础资料上的属性路径（如 number、group.name）
     */
    private final Map<String, String> selectProps = new LinkedHashMap<>();

    public BotpRefQueryParameter(String entityNumber, IComplexProperty srcFieldProp, DynamicSimpleProperty refIdProp) {
        this.entityNumber = entityNumber;
        this.refIdProp = refIdProp;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    /**
     * Reads refPropName of the basedata into the query row's property fldAlias.
     */
    public void addSelectProp(String refPropName, String fldAlias) {
        // Keyed by alias. Adding the same alias again replaces its path but keeps its first
        // position.
        selectProps.put(fldAlias, refPropName);
    }

    /**
     * Alias -> property path on the basedata, in the order added.
     */
    public Map<String, String> getSelectProps() {
        // The live map is returned. BotpQueryImpl relies on its order to line its positional
        // column aliases up with the aliases.
        return selectProps;
    }
}
