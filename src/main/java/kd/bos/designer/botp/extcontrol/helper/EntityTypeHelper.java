/*
 * Registers Boolean properties on an EntityType, one per param of the ExtControlParam passed in at
 * construction, so a form can bind checkboxes to them. buildGlobalCondition adds one property per
 * param and buildMultiSelectContext adds three. Each property is named by a fixed prefix joined to
 * the param key, is not stored in the database, and defaults to unchecked.
 */
package kd.bos.designer.botp.extcontrol.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.property.BooleanProp;

public class EntityTypeHelper implements ExtControlConstant {

    /**
     * 弹出页面控件的元数据
     */
    private ExtControlParam extControlParam;

    public EntityTypeHelper(ExtControlParam extControlParam) {
        this.extControlParam = extControlParam;
    }

    /**
     * 全局规则模型 元数据转换逻辑
     * @param entityType    元数据
     */
    public void buildGlobalCondition(EntityType entityType) {
        // A param key "x1" yields a property named "check_global_colx1".
        for(ExtControlParam.Param param : extControlParam.getParams()) {
            buildBooleanProp(entityType, "check_global_col", param.getKey());
        }
    }

    /**
     * 多选项模型 元数据转换逻辑
     * @param entityType    元数据
     */
    public void buildMultiSelectContext(EntityType entityType){
        // Three properties per param, so two params register six properties.
        for(ExtControlParam.Param param : extControlParam.getParams()){
            buildBooleanProp(entityType, "flex_table_data_col_1", param.getKey());
            buildBooleanProp(entityType, "flex_table_data_col_2", param.getKey());
            buildBooleanProp(entityType, "flex_table_data_col_3", param.getKey());
        }
    }

    /**
     * 构建booleanProp
     */
    private void buildBooleanProp(EntityType entityType, String key, String index) {
        BooleanProp booleanProp = new BooleanProp();
        // Prefix and key are joined with no separator, and the same string serves as the display
        // name.
        booleanProp.setName(key + index);
        booleanProp.setDisplayName(new LocaleString(key + index));
        // setDbIgnore(true) keeps the property out of database storage, so its values exist only
        // on the form.
        booleanProp.setDbIgnore(true);
        booleanProp.setAlias("");
        booleanProp.setDefValue(Boolean.FALSE); // 默认不勾选
        entityType.registerSimpleProperty(booleanProp);
    }
}
