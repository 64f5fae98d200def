/*
 * Defines which advanced options of a conversion rule can be locked against change on the option
 * tab. The five switches offered for row selection are fixed: network control during conversion,
 * no repeated push-down, report generation, and the report start and end times. The carried object
 * is the rule's OptionPolicy. getNameProperties turns the switch keys the user enabled into the
 * camel-case names that go with that OptionPolicy type.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.OptionPolicy;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

/**
 * @description：高级选项可修改配置
 */
public class AdvancedOptionModel extends AbstractFieldExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.ADVANCED_OPTION;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("高级选项可修改配置", "AdvancedOptionModel_0", "bos-botp-formplugin");
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("功能", "AdvancedOptionModel_1", "bos-botp-formplugin");
    }

    @Override
    public String getTabKeyInParentView(){
        return "tbpage_option";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter){
        // Each Param pairs a lower-case control key with its localized label, and the key is what
        // getNameProperties later renames. Only these five options can be picked, whatever form is
        // being shown.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("pushmutex",ResManager.loadKDString("单据转换时启用网控", "AdvancedOptionModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("pushonetime",ResManager.loadKDString("不允许重复下推", "AdvancedOptionModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("createreport",ResManager.loadKDString("生成报告", "AdvancedOptionModel_12", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("reportstarttime",ResManager.loadKDString("报告开始时间", "AdvancedOptionModel_13", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("reportendtime",ResManager.loadKDString("报告结束时间", "AdvancedOptionModel_14", "bos-botp-formplugin")));
    }

    @Override
    public Class getCarryType(){
        return OptionPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement){
        return ruleElement.getOptionPolicy();
    }


    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement){
        Set<String> extNamePropertiesForOption = new HashSet<>();
        // Only params whose isEnable is true are kept. Collecting into a set drops duplicate keys
        // and keeps no order.
        Set<String> namePropertiesForOption = multiSelectExtElement.getExtControlParam().getParams()
                .stream()
                .filter(ExtControlParam.Param::isEnable)
                .map(ExtControlParam.Param::getKey)
                .map(name->{
                    // The checks run one after another, but a renamed value such as pushMutex
                    // never equals a later lower-case key, so at most one rename applies. For
                    // example, "pushonetime" becomes "pushOneTime". A key outside these five
                    // passes through unchanged.
                    if(name.equals("pushmutex")){
                        name = "pushMutex";
                    }
                    if(name.equals("pushonetime")){
                        name = "pushOneTime";
                    }
                    if(name.equals("createreport")){
                        name = "createReport";
                    }
                    if(name.equals("reportstarttime")){
                        name = "reportStartTime";
                    }
                    if(name.equals("reportendtime")){
                        name = "reportEndTime";
                    }
                    return name;
                })
                .collect(Collectors.toSet());
        namePropertiesForOption.addAll(extNamePropertiesForOption);
        return namePropertiesForOption;
    }
}
