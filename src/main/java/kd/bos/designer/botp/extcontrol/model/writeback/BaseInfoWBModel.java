/*
 * Describes the basic-information section of the write-back extension control view. It extends the
 * field-based base model and fills in the BASE_INFO_WB type, a localized title, and keys for the
 * global container, the entry and three table columns (number, name, edit flag). Its multi-select
 * parameter set is a fixed list built in code and does not depend on the form show parameter.
 */
package kd.bos.designer.botp.extcontrol.model.writeback;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.common.WBExtControlConstant;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.designer.botp.extcontrol.model.WBViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class BaseInfoWBModel extends AbstractFieldExtControlModel implements WBViewExtControlModel, WBExtControlConstant {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BASE_INFO_WB;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("基本信息", "BaseInfoWBModel_0", "bos-botp-formplugin");
    }

    /**
     * Builds a new object on each call with five params: name, upstream and downstream entity
     * numbers, write-back timing and the enable flag. Only properties that have a matching
     * table-body field are listed, as the existing comment says. Each label has its own resource
     * ID, BaseInfoWBModel_10 to _14.
     */
    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // 反写基本信息，参数是部分参数（有对应表体字段的）
        return new ExtControlParam().addParam(new ExtControlParam.Param("name", ResManager.loadKDString("名称", "BaseInfoWBModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("sourceentitynumber", ResManager.loadKDString("上游单", "BaseInfoWBModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("targetentitynumber", ResManager.loadKDString("下游单", "BaseInfoWBModel_12", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("optype", ResManager.loadKDString("反写时机", "BaseInfoWBModel_13", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("enable", ResManager.loadKDString("启用", "BaseInfoWBModel_14", "bos-botp-formplugin")));
    }

    /**
     * Among the field-based models shown, only this one supplies its own global container key; the
     * close-source and excess-check models do not override it.
     */
    @Override
    public String getGlobalContainer() {
        return "base_info_global";
    }

    @Override
    public String getEntryKey() {
        return "base_info_entry";
    }

    /**
     * The column keys share the "base_info_" prefix with the entry key. If a column on the form is
     * renamed, the matching key here must change with it.
     */
    @Override
    public String getTableColumn4Number() {
        return "base_info_num";
    }

    @Override
    public String getTableColumn4Name() {
        return "base_info_name";
    }

    @Override
    public String getTableColumn4EnableEdit() {
        return "base_info_col1";
    }

}
