/*
 * Defines which bill split and row merge settings of a conversion rule can be locked on the
 * group-by tab. Three strategy combos are offered: bill, entry row and sub-entry row. When rows
 * are selected, getPkIdsFromMultiSelect widens each chosen combo into its grouping entry and its
 * add and delete buttons, so that locking a strategy also locks the controls that edit its fields.
 * getNameProperties maps each combo to a GroupByPolicy mode name and also adds the matching field
 * name. The carried object is the rule's GroupByPolicy.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * @description：分单合并可修改配置
 */
public class BillGroupModel extends AbstractFieldExtControlModel{


    @Override
    public ExtControlModelEnum getModelEnum(){
        return ExtControlModelEnum.BILL_GROUP;
    }

    @Override
    public String getTitle(){
        return ResManager.loadKDString("分单合并可修改配置", "BillGroupModel_0", "bos-botp-formplugin");
    }

    @Override
    public String getTableColName(){
        return ResManager.loadKDString("字段", "BillGroupModel_1", "bos-botp-formplugin");
    }

    @Override
    public String getTabKeyInParentView(){
        return "tbpage_groupby";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter){
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("g_billcombo",ResManager.loadKDString("分单策略", "BillGroupModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("g_entrycombo",ResManager.loadKDString("单据体行合并策略", "BillGroupModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("g_subentrycombo",ResManager.loadKDString("子单据体行合并策略", "BillGroupModel_12", "bos-botp-formplugin")));

    }

    @Override
    protected String[] getPkIdsFromMultiSelect(IFormView formView){
        // The keys come from the superclass and are extended here before they are returned.
        String[] keys = super.getPkIdsFromMultiSelect(formView);
        List<String> extendKeys = new ArrayList<>();
        // For example, the keys ["g_entrycombo"] give ["g_entry", "g_entryadd", "g_entrydel",
        // "g_entrycombo"]. The extra keys come first and the original keys are appended at the
        // end. Keys that are not combos add nothing.
        for (String key : keys) {
            // 策略下拉框连带锁定对应的分组字段及增删按钮
            if ("g_billcombo".equals(key)) {
                extendKeys.add("g_billentry");
                extendKeys.add("g_billadd");
                extendKeys.add("g_billdel");
            }else if ("g_entrycombo".equals(key)) {
                extendKeys.add("g_entry");
                extendKeys.add("g_entryadd");
                extendKeys.add("g_entrydel");
            }else if ("g_subentrycombo".equals(key)) {
                extendKeys.add("g_subentry");
                extendKeys.add("g_subentryadd");
                extendKeys.add("g_subentrydel");
            }

        }
        extendKeys.addAll(Arrays.asList(keys));
        return extendKeys.toArray(new String[]{});
    }

    @Override
    public Class getCarryType(){
        return GroupByPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement){
        return ruleElement.getGroupByPolicy();
    }
    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement){
        // This set is filled from inside the map step below. It holds values only after collect
        // has run, so the addAll that follows must stay after the stream.
        Set<String> extNamePropertiesForBillGroup = new HashSet<>();
        Set<String> namePropertiesForBillGroup = multiSelectExtElement.getExtControlParam().getParams()
                .stream()
                .filter(ExtControlParam.Param::isEnable)
                .map(ExtControlParam.Param::getKey)
                .map(name->{
                    // An enabled combo gives two names. For example, "g_billcombo" yields
                    // "groupByMode" in the stream and "groupByField" in the side set, so the
                    // result is {groupByMode, groupByField}. The same pattern gives groupByMode2
                    // and groupByField2 for the entry combo, and groupByMode3 and groupByField3
                    // for the sub-entry combo.
                    if(name.equals("g_billcombo")){
                        name = "groupByMode";
                        extNamePropertiesForBillGroup.add("groupByField");
                    }
                    if(name.equals("g_entrycombo")){
                        name = "groupByMode2";
                        extNamePropertiesForBillGroup.add("groupByField2");
                    }
                    if(name.equals("g_subentrycombo")){
                        name = "groupByMode3";
                        extNamePropertiesForBillGroup.add("groupByField3");
                    }
                    return name;
                })
                .collect(Collectors.toSet());
        namePropertiesForBillGroup.addAll(extNamePropertiesForBillGroup);
        return namePropertiesForBillGroup;
    }

}
