/*
 * Describes which parts of a conversion rule's bill-type mapping entry an extension may change.
 * The designer gets a localized title, column label and tab key from it, plus two global options
 * for adding and deleting rows. Per-row options are read from JSON carried on the form show
 * parameter. For locking, the rows matched in billtypemappolicy are paired with the delete-row
 * button. Reflection on BillTypeMapItem's id getter supplies the entry key, and only enabled
 * parameter keys become the properties to carry from the rule's BillTypeMapPolicy.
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
import kd.bos.entity.botp.BillTypeMapItem;
import kd.bos.entity.botp.BillTypeMapPolicy;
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
 * 单据类型映射可修改配置
 */
public class BillTypeMappingModel extends AbstractEntryExtControlModel {
    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BILLTYPE_MAPING;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("单据类型映射可修改配置", "BillTypeMappingModel_0", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("源单单据类型", "BillTypeMappingModel_1", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTabKeyInParentView() {
        return "tabpage_billtype";
    }

    /**
     * 为整体（全局）配置生成参数
     */
    @Override
    public ExtControlParam buildParamExtclose4GlobalConditionCol() {
        // Each Param pairs a key with a localized label; bar_billtype_delentry also appears in the
        // button set locked by buildPageLockForMultiSelect.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("bar_billtype_newentry", ResManager.loadKDString("禁止新增行", "BillTypeMappingModel_10", "bos-botp-formplugin", new Object[0])))
                .addParam(new ExtControlParam.Param("bar_billtype_delentry", ResManager.loadKDString("禁止删除行", "BillTypeMappingModel_11", "bos-botp-formplugin", new Object[0])));
    }

    /**
     * 为指定单据获取到的配置，解析为传参
     * @param formShowParameter
     * @return
     */
    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // Per-row options arrive as a JSON string stored on the show parameter under this key.
        String paramExtclose = (String)formShowParameter.getCustomParam("formparameter_customparam_billtypemapping");
        // Null, empty or whitespace-only text yields an empty ExtControlParam rather than a parse
        // attempt, so callers always receive an object.
        if (StringUtils.isBlank(paramExtclose)) {
            return new ExtControlParam();
        }
        return SerializationUtils.fromJsonString(paramExtclose, ExtControlParam.class);
    }

    @Override
    protected PageLockModel buildPageLockForMultiSelect(IFormView parentFormView) {
        // Row indexes are found by the base class matcher, comparing the billtypemapitemid column
        // of the billtypemappolicy entry.
        Set<Integer> rows = matchEntryRow(parentFormView, "billtypemappolicy", "billtypemapitemid");
        HashSet<String> buttonNums = SetUtils.hashSet("bar_billtype_delentry");
        // The third argument is null, so the only set attached to the matched rows is the
        // delete-row button.
        return PageLockModel.createInstanceByRows("billtypemappolicy", rows, null, buttonNums);
    }

    @Override
    public Method getReadMethodFromEntryPk() throws Exception 
    {
    	// The new BillTypeMapItem exists only to look up the descriptor; the id getter is returned
    	// for later reflective calls, not invoked here.
    	final PropertyDescriptor searchPropertyDesc = PropertyUtils.getPropertyDescriptor(new BillTypeMapItem(), "id");
        return searchPropertyDesc.getReadMethod();
    }

    @Override
    public Class getCarryType() {
        return (Class)BillTypeMapPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement) {
        return ruleElement.getBillTypeMapPolicy();
    }

    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement) {
        // Disabled params are dropped and keys are used unchanged; duplicates collapse, so enabled
        // [a, a] with disabled [b] gives {a}, and an empty param list gives an empty set.
        return multiSelectExtElement.getExtControlParam().getParams().stream().filter(ExtControlParam.Param::isEnable).map(ExtControlParam.Param::getKey).collect(Collectors.toSet());
    }
}
