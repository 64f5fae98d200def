/*
 * Describes which parts of a conversion rule's field-mapping entry an extension may change. It
 * supplies a title, a target-field column label and the tbpage_fieldmap tab. Per-row options come
 * from a JSON custom parameter on the show parameter. Rows are matched by target field key. Their
 * lock passes the fclearsourcefield key in the third argument instead of a button set. Through
 * FieldMappingLockExtControlModel the same lock is also returned by getPageLocksFromField. Enabled
 * option keys name the properties carried from the rule's FieldMapPolicy.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import com.google.common.collect.Sets;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.designer.botp.extcontrol.model.AbstractEntryExtControlModel;
import kd.bos.designer.botp.extcontrol.model.FieldMappingLockExtControlModel;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 字段映射可修改配置
 */
public class FieldMappingModel extends AbstractEntryExtControlModel implements FieldMappingLockExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.FIELD_MAPING;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("字段映射可修改配置", "FieldMappingModel_0", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("目标单字段", "FieldMappingModel_1", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTabKeyInParentView() {
        return "tbpage_fieldmap";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // No global options are built here, unlike the entry models that override
        // buildParamExtclose4GlobalConditionCol.
        return getParamExtclose(formShowParameter);
    }

    private ExtControlParam getParamExtclose(FormShowParameter formShowParameter) {
        // Options are read from the fieldmapping custom parameter on the show parameter.
        String paramExtclose = (String)formShowParameter.getCustomParam("formparameter_customparam_fieldmapping");
        // Blank or null text returns an empty ExtControlParam; otherwise the JSON is deserialized.
        if (StringUtils.isBlank(paramExtclose)) {
            return new ExtControlParam();
        }
        return SerializationUtils.fromJsonString(paramExtclose, ExtControlParam.class);
    }

    @Override
    protected PageLockModel buildPageLockForMultiSelect(IFormView parentFormView) {
        // fieldmappolicy rows are matched on the ftargetfield column, which lines up with the
        // targetFieldKey getter used as the entry key.
        Set<Integer> rows = matchEntryRow(parentFormView, "fieldmappolicy", "ftargetfield");
        HashSet<String> noLinkNums = Sets.newHashSet(new String[]{"fclearsourcefield"});
        // Here the set goes in the third argument and the fourth is null, the reverse of the other
        // entry models, which pass buttons fourth.
        return PageLockModel.createInstanceByRows("fieldmappolicy", rows, noLinkNums, null);
    }

    @Override
    public Method getReadMethodFromEntryPk() throws Exception {
        // A throwaway FieldMapItem resolves the targetFieldKey getter, which is returned for
        // reflective reads of mapping items.
        PropertyDescriptor searchPropertyDesc = PropertyUtils.getPropertyDescriptor(new FieldMapItem(), "targetFieldKey");
        return searchPropertyDesc.getReadMethod();
    }

    @Override
    public Class getCarryType() {
        return FieldMapPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement) {
        return ruleElement.getFieldMapPolicy();
    }

    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement) {
        // Only enabled params count and their keys are used unchanged as property names.
        return multiSelectExtElement.getExtControlParam().getParams().stream().filter(ExtControlParam.Param::isEnable).map(ExtControlParam.Param::getKey).collect(Collectors.toSet());
    }

    @Override
    public PageLockModel getPageLocksFromField(IFormView parentFormView) {
        // Delegates so the field-based lock and the multi-select lock are always the same rows and
        // keys.
        return buildPageLockForMultiSelect(parentFormView);
    }
}
