/*
 * Describes which parts of a conversion rule's plug-in entry an extension may change. It supplies
 * a title, a class-name column label and the tbpage_plugin tab. It offers three global options:
 * forbid registering plug-ins, forbid registering scripts and forbid deleting rows. Per-row
 * options are parsed from a JSON custom parameter on the show parameter. Plug-in rows are matched
 * by class name rather than an id, and those rows are locked with the modify and delete buttons.
 * Enabled option keys name the properties carried from the rule's PlugInPolicy.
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
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.PlugInPolicy;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 插件可修改配置
 */
public class ExtendPluginModel extends AbstractEntryExtControlModel {
    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.EXTEND_PLUGIN;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("插件可修改配置", "ExtendPluginModel_0", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("类名", "ExtendPluginModel_1", "bos-botp-formplugin", new Object[0]);
    }

    @Override
    public String getTabKeyInParentView() {
        return "tbpage_plugin";
    }

    /**
     * 为整体（全局）配置生成参数
     */
    @Override
    public ExtControlParam buildParamExtclose4GlobalConditionCol() {
        // Order of addParam calls sets the order of the options; btndelplug is also one of the
        // buttons locked for matched rows.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("btnaddplug", ResManager.loadKDString("禁止注册", "ExtendPluginModel_10", "bos-botp-formplugin", new Object[0])))
                .addParam(new ExtControlParam.Param("btnaddjsplug", ResManager.loadKDString("禁止注册脚本", "ExtendPluginModel_11", "bos-botp-formplugin", new Object[0])))
                .addParam(new ExtControlParam.Param("btndelplug", ResManager.loadKDString("禁止删除行", "ExtendPluginModel_13", "bos-botp-formplugin", new Object[0])));
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        return getParamExtclose(formShowParameter);
    }

    private ExtControlParam getParamExtclose(FormShowParameter formShowParameter) {
        // The value is read from the extendplugin custom parameter key, separate from the keys the
        // other models use.
        String paramExtclose = (String)formShowParameter.getCustomParam("formparameter_customparam_extendplugin");
        if (StringUtils.isBlank(paramExtclose)) {
            // A missing or blank parameter gives an empty ExtControlParam, so getParams on the
            // result is not fed by parsing.
            return new ExtControlParam();
        }
        return SerializationUtils.fromJsonString(paramExtclose, ExtControlParam.class);
    }

    @Override
    protected PageLockModel buildPageLockForMultiSelect(IFormView parentFormView) {
        // Rows of pluginpolicy are matched on the f_pl_classname column, so the class name acts as
        // the row key.
        Set<Integer> rows = matchEntryRow(parentFormView, "pluginpolicy", "f_pl_classname");
        // Modify and delete buttons are tied to the matched rows, and the third argument is left
        // null.
        HashSet<String> buttonNums = SetUtils.hashSet("btnmodifyplug", "btndelplug");
        return PageLockModel.createInstanceByRows("pluginpolicy", rows, null, buttonNums);
    }

    @Override
    public Method getReadMethodFromEntryPk() throws Exception {
        // The entry key is className here, consistent with matching rows on f_pl_classname; the
        // getter is returned for reflective reading of CRPlugin items.
        PropertyDescriptor searchPropertyDesc = PropertyUtils.getPropertyDescriptor(new CRPlugin(), "className");
        return searchPropertyDesc.getReadMethod();
    }

    @Override
    public Class getCarryType() {
        return PlugInPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement) {
        return ruleElement.getPlugInPolicy();
    }

    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement) {
        // Keys of enabled params are collected as property names without renaming; a key listed
        // twice counts once in the set.
        return multiSelectExtElement.getExtControlParam().getParams().stream().filter(ExtControlParam.Param::isEnable).map(ExtControlParam.Param::getKey).collect(Collectors.toSet());
    }
}
