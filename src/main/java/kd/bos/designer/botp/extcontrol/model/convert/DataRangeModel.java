/*
 * Describes which parts of a conversion rule's data-range filter an extension may change. It
 * supplies a title, a column label and the tbpage_filter tab. Every row offers the same two
 * options, a condition description and a condition grid, whatever the show parameter holds.
 * Enabled option keys are renamed to the CRCondition property names description and condition and
 * carried from the rule's FilterPolicy. When the condition is carried without its description,
 * changeItemWhenCarryField replaces the item's description with a fresh instance.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FilterPolicy;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 数据范围可修改配置
 */
public class DataRangeModel extends AbstractFieldExtControlModel {
    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.DATA_RANGE;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("数据范围可修改配置", "DataRangeModel_0", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("字段", "DataRangeModel_1", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTabKeyInParentView() {
        return "tbpage_filter";
    }


    /**
     * 固定提供条件描述与条件配置两项参数
     * @param formShowParameter
     * @return
     */
    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // The formShowParameter argument is ignored; the two options are fixed and built anew on
        // each call.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("filterdesc", ResManager.loadKDString("条件描述", "DataRangeModel_10", "bos-botp-formplugin", new Object[0])))
                .addParam(new ExtControlParam.Param("filtergrid", ResManager.loadKDString("条件配置", "DataRangeModel_11", "bos-botp-formplugin", new Object[0])));
    }

    @Override
    public Class getCarryType() {
        return FilterPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement) {
        return ruleElement.getFilterPolicy();
    }

    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement) {
        // 界面参数键转换为CRCondition的属性名
        Set<String> namePropertiesForDataRange = multiSelectExtElement.getExtControlParam().getParams().stream().filter(ExtControlParam.Param::isEnable).map(ExtControlParam.Param::getKey).map(name -> {
            // Only these two keys are renamed and any other key passes through unchanged; for
            // example, enabled {filterdesc, filtergrid} gives {description, condition}.
            if (name.equals("filterdesc")) {
                name = "description";
            }
            if (name.equals("filtergrid")) {
                name = "condition";
            }
            return name;
        }).collect(Collectors.toSet());
        return namePropertiesForDataRange;
    }

    @Override
    public void changeItemWhenCarryField(Object item, String name, Set<String> nameProperties) throws Exception {
        // Nothing is done for any name other than condition, including description itself.
        if (name.equals("condition")) {
            // 携带条件但未携带描述时，将描述置为新的空实例
            boolean disableFilterdesc = !nameProperties.contains("description");
            // For example, with only filtergrid enabled the set is {condition}, so this branch
            // runs and the old description is discarded.
            if (disableFilterdesc) {
                // The setter comes from CRCondition, so item must be a CRCondition; otherwise
                // Method.invoke throws IllegalArgumentException.
                PropertyDescriptor childPropertyDesc = PropertyUtils.getPropertyDescriptor(new CRCondition(), "description");
                Method childWriteMethod = childPropertyDesc.getWriteMethod();
                // The replacement value is created with the no-argument constructor of the
                // description property's declared type.
                childWriteMethod.invoke(item, new Object[]{childPropertyDesc.getPropertyType().newInstance()});
            }
        }
    }
}
