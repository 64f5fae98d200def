/*
 * Describes which parts of a conversion rule's business-rule entry an extension may change. It
 * gives the designer a title, a column label and the tbpage_updatedata tab. It offers two global
 * options, forbidding adding and deleting actions. Per-row options come from a JSON custom
 * parameter on the show parameter, which a private helper parses. Matched bizrulepolicy rows are
 * locked together with the modify and delete buttons. CRBizRuleElement's id getter supplies the
 * entry key, and the enabled option keys name the properties carried from the rule's
 * BizRulePolicy.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.designer.botp.extcontrol.model.AbstractEntryExtControlModel;
import kd.bos.entity.botp.BizRulePolicy;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则可修改配置
 */
public class BusinessRuleModel extends AbstractEntryExtControlModel {
    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BUSINESS_RULE;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("业务规则可修改配置", "BusinessRuleModel_0", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("服务描述", "BusinessRuleModel_1", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTabKeyInParentView() {
        return "tbpage_updatedata";
    }

    /**
     * 为整体（全局）配置生成参数
     */
    @Override
    public ExtControlParam buildParamExtclose4GlobalConditionCol() {
        // btndelaction is offered here as a global option and is also one of the buttons locked
        // for matched rows.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("btnaddaction", ResManager.loadKDString("禁止增行", "BusinessRuleModel_10", "bos-botp-formplugin", new Object[0])))
                .addParam(new ExtControlParam.Param("btndelaction", ResManager.loadKDString("禁止删行", "BusinessRuleModel_12", "bos-botp-formplugin", new Object[0])));
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // Parsing is delegated so the custom parameter key lives in one place.
        return getParamExtclose(formShowParameter);
    }

    private ExtControlParam getParamExtclose(FormShowParameter formShowParameter) {
        String paramExtclose = (String)formShowParameter.getCustomParam("formparameter_customparam_businessrule");
        // Blank text, including null, gives an empty ExtControlParam; any other value must be JSON
        // that deserializes to ExtControlParam.
        if (StringUtils.isBlank(paramExtclose)) {
            return new ExtControlParam();
        }
        return SerializationUtils.fromJsonString(paramExtclose, ExtControlParam.class);
    }

    @Override
    protected PageLockModel buildPageLockForMultiSelect(IFormView parentFormView) {
        // Rows of bizrulepolicy are matched on the br_id column by the base class.
        Set<Integer> rows = matchEntryRow(parentFormView, "bizrulepolicy", "br_id");
        // Both modify and delete are attached to matched rows, while adding rows is not restricted
        // here.
        HashSet<String> buttonNums = SetUtils.hashSet("btnmodifyaction", "btndelaction");
        return PageLockModel.createInstanceByRows("bizrulepolicy", rows, null, buttonNums);
    }

    @Override
    public Method getReadMethodFromEntryPk() throws Exception {
        // A throwaway CRBizRuleElement is used only to resolve the id property's getter, which is
        // returned for reflective use.
        PropertyDescriptor searchPropertyDesc = PropertyUtils.getPropertyDescriptor(new CRBizRuleElement(), "id");
        return searchPropertyDesc.getReadMethod();
    }

    @Override
    public Class getCarryType() {
        return BizRulePolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement) {
        return ruleElement.getBizRulePolicy();
    }

    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement) {
        // Only params whose isEnable is true contribute, and their keys go into the set as is;
        // with no enabled params the result is empty.
        return multiSelectExtElement.getExtControlParam().getParams().stream().filter(ExtControlParam.Param::isEnable).map(ExtControlParam.Param::getKey).collect(Collectors.toSet());
    }
}
