/*
 * Describes the link-entity tab of the conversion-rule extension-control designer. It names the
 * tab page and its title, and lists six link-entity options a user can tick as a multi-select row.
 * It also ties the model to the rule's LinkEntityPolicy. getNameProperties turns the ticked option
 * keys from buildParamExtclose4MultiSelectRow into LinkEntityPolicy property names, so the two
 * methods must agree on the same six keys.
 */
package kd.bos.designer.botp.extcontrol.model.convert;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkEntityPolicy;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

/**
 * 关联实体配置
 */
public class LinkEntryModel extends AbstractFieldExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.LINK_ENTRY;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("关联实体可修改配置", "LinkEntryModel_0", "bos-botp-formplugin");
    }

    @Override
    public String getTableColName() {
        return ResManager.loadKDString("字段", "LinkEntryModel_1", "bos-botp-formplugin");
    }

    @Override
    public String getTabKeyInParentView() {
        return "tbpage_link";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // Each Param pairs a control key on the tab page with a localized label. These keys must
        // match the names getNameProperties translates, or a ticked option passes through
        // unrenamed.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("ftargetentrykey", ResManager.loadKDString("目标单关联实体", "LinkEntryModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("ftargetsubentrykey", ResManager.loadKDString("目标单子单据体", "LinkEntryModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fsourceentrykey", ResManager.loadKDString("源单关联实体", "LinkEntryModel_12", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fsourcesubentrykey", ResManager.loadKDString("源单子单据体", "LinkEntryModel_13", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fsourcelayout", ResManager.loadKDString("源单选单视图", "LinkEntryModel_14", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("flinkrecord", ResManager.loadKDString("记录关联关系", "LinkEntryModel_15", "bos-botp-formplugin")));
    }

    @Override
    public Class getCarryType() {
        return LinkEntityPolicy.class;
    }

    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement) {
        // The carried object is the rule's link-entity policy, matching the LinkEntityPolicy class
        // that getCarryType reports.
        return ruleElement.getLinkEntityPolicy();
    }

    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement) {
        // Only enabled params survive the filter. Each key is then renamed and the results go into
        // a set, so duplicates collapse and order is lost.
        Set<String> namePropertiesForLinkEntry = multiSelectExtElement.getExtControlParam().getParams().stream().filter(ExtControlParam.Param::isEnable)
                .map(ExtControlParam.Param::getKey).map(name -> {
                    // The ifs are independent, but at most one matches, since no renamed value
                    // equals another source key; any other key is kept unchanged. Example: enabled
                    // ftargetentrykey and fsourcelayout with flinkrecord disabled give
                    // {targetEntryKey, sourceLayout}.
                    if (name.equals("ftargetentrykey"))
                        name = "targetEntryKey";
                    if (name.equals("ftargetsubentrykey"))
                        name = "targetSubEntryKey";
                    if (name.equals("fsourceentrykey"))
                        name = "sourceEntryKey";
                    if (name.equals("fsourcesubentrykey"))
                        name = "sourceSubEntryKey";
                    if (name.equals("fsourcelayout"))
                        name = "sourceLayout";
                    if (name.equals("flinkrecord"))
                        name = "linkRecordType";
                    return name;
                }).collect(Collectors.toSet());
        return namePropertiesForLinkEntry;
    }
}
