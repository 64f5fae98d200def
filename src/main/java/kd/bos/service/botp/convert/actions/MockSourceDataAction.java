/*
 * Builds source-row metadata for mock conversion instead of loading source data, and runs only
 * when the input arguments are MockArgs. Row metadata for the link map's select string on the
 * source entity is turned into a plain dynamic type, the field-key to property dictionary is built
 * from the field aliases, and both are passed to the mock's source-data callback.
 */
package kd.bos.service.botp.convert.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.botp.runtime.args.MockArgs;
import kd.bos.orm.ORM;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

public class MockSourceDataAction extends AbstractConvertAction {

    public MockSourceDataAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        // With any other input arguments this action does nothing.
        if (context.getInputArgs() instanceof MockArgs) {
            mockSourceData();
        }
    }

    private void mockSourceData() {
        LinkEntityMap linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();
        String entityNumber = ruleContext.getContext().getInputArgs().getSourceEntityNumber();
        // Only the row metadata is created from the select string; no rows are queried.
        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, linkEntityMap.getSrcSelectString());

        // Each field of the metadata becomes one simple property of a type named PlainObject.
        DynamicObjectType dynamicObjectType = toDynamicObjectType(rowMeta, "PlainObject");
        Map<String, DynamicProperty> fldPropertys = buildSourceRowPropsDictory(dynamicObjectType, linkEntityMap.getSrcFldAlias());
        ((MockArgs) context.getInputArgs()).getSourceDataFunc().accept(dynamicObjectType, fldPropertys);

    }

    /**
     * Property types and nullability are copied from each field's data type and nullable flag.
     */
    private DynamicObjectType toDynamicObjectType(RowMeta rowMeta, String entityName) {
        DynamicObjectType dt = new DynamicObjectType(entityName);
        int fieldCount = rowMeta.getFieldCount();
        for (int i = 0; i < fieldCount; ++i) {
            Field field = rowMeta.getField(i);
            String fieldName = field.getAlias();
            // 别名为空或重复时使用序号生成属性名
            if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName)) {
                // For example, if fields 0 and 1 both have alias id, field 1 is registered as
                // Property1, so the names stay unique.
                fieldName = "Property" + i;
            }
            Class<?> propertyType = field.getDataType().getJavaType();
            DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
            property.setEnableNull(field.isNullable());
            dt.registerSimpleProperty(property);
        }
        return dt;
    }

    /**
     * Looks properties up by the alias text, so a duplicated alias resolves to the first field
     * that took that name, not to its renamed PropertyN copy.
     */
    private Map<String, DynamicProperty> buildSourceRowPropsDictory(DynamicObjectType dType, Map<String, String> fldAlias) {
        Map<String, DynamicProperty> fldPropertys = new HashMap<>(fldAlias.size());
        for (Entry<String, String> fldAliasItem : fldAlias.entrySet()) {
            String fldKey = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            fldPropertys.put(fldKey, property);
        }
        return fldPropertys;
    }
}
