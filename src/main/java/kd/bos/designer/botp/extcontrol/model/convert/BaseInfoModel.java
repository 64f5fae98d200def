/*
 * Defines which basic-info settings of a conversion rule can be locked, and also supplies the lock
 * used when a rule is built. Two item lists are offered. The global condition columns are the
 * forbid-extend, forbid-copy and forbid-inherit buttons. The multi-select rows are eight rule
 * fields such as the run condition, enabled flag and default-rule flag. The carried object is the
 * ConvertRuleElement itself, so getNameProperties maps the field keys to the names that go with
 * that class. getPageLocksForBuildRule reuses the lock built for the global condition columns.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.designer.botp.extcontrol.model.BuildRuleLockExtControlModel;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * @description：基本信息可修改配置
 */
public class BaseInfoModel extends AbstractFieldExtControlModel implements BuildRuleLockExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BASE_INFO;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("基本信息可修改配置", "BaseInfoModel_0", "bos-botp-formplugin");
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("字段", "BaseInfoModel_1", "bos-botp-formplugin");
    }

    @Override
    public String getTabKeyInParentView(){
        return "tbpage_base";
    }

    @Override
    public ExtControlParam buildParamExtclose4GlobalConditionCol(){
        // These button keys form the global condition column list and are kept apart from the
        // field rows below.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("btnext",ResManager.loadKDString("禁止扩展", "BaseInfoModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("tbncopy",ResManager.loadKDString("禁止复制", "BaseInfoModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("btninherit",ResManager.loadKDString("禁止继承", "BaseInfoModel_12", "bos-botp-formplugin")));
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter){
        // Eight field keys, each with a localized label, make up the selectable rows of the base
        // tab.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("frunconditiondesc", ResManager.loadKDString("规则启用条件", "BaseInfoModel_20", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fenabled", ResManager.loadKDString("启用", "BaseInfoModel_21", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fdefault", ResManager.loadKDString("默认选用此规则", "BaseInfoModel_22", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fvisibled", ResManager.loadKDString("运行时可见", "BaseInfoModel_23", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fvisibledctrl", ResManager.loadKDString("运行时可见控制", "BaseInfoModel_24", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fdrawvisibled", ResManager.loadKDString("运行时选单可见", "BaseInfoModel_25", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fautosave", ResManager.loadKDString("下推自动保存", "BaseInfoModel_26", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fbillpush", ResManager.loadKDString("整单下推", "BaseInfoModel_27", "bos-botp-formplugin")));
    }

    @Override
    public Class getCarryType(){
        // Unlike the models that carry a policy object, this model carries the whole rule, so its
        // names refer to the rule's own settings.
        return ConvertRuleElement.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement){
        return ruleElement;
    }


    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement){
        // Only enabled params are mapped, and a set removes any duplicate keys.
        Set<String> namePropertiesForBaseInfo = multiSelectExtElement.getExtControlParam().getParams()
                .stream()
                .filter(ExtControlParam.Param::isEnable)
                .map(ExtControlParam.Param::getKey)
                .map(name->{
                    // The mapping is not a simple removal of the "f" prefix. For example,
                    // "fdefault" becomes "defRule" and "frunconditiondesc" becomes "runCondition".
                    // A renamed value never matches a later key, and an unknown key is returned as
                    // it is.
                    if(name.equals("frunconditiondesc")){
                        name = "runCondition";
                    }
                    if(name.equals("fenabled")){
                        name = "enabled";
                    }
                    if(name.equals("fdefault")){
                        name = "defRule";
                    }
                    if(name.equals("fvisibled")){
                        name = "visibled";
                    }
                    if(name.equals("fvisibledctrl")){
                        name = "visibledCtrl";
                    }
                    if(name.equals("fdrawvisibled")){
                        name = "drawVisibled";
                    }
                    if(name.equals("fautosave")){
                        name = "autoSave";
                    }
                    if(name.equals("fbillpush")){
                        name = "billPush";
                    }
                    return name;
                })
                .collect(Collectors.toSet());
        return namePropertiesForBaseInfo;
    }

    @Override
    public PageLockModel getPageLocksForBuildRule(IFormView parentFormView){
        // A rule-build lock covers the same controls as the global condition columns, so this
        // delegates to that builder.
        return buildPageLockForGlobalCondition(parentFormView);
    }
}
