/*
 * Describes the excess-check section of the write-back view: the EXCESS_CHECK_WB type, a localized
 * title, the entry key and three table column keys. It extends the field-based model and, like
 * close-source, supplies no global container key of its own. Its multi-select parameter set is a
 * fixed list that does not depend on the form show parameter.
 */
package kd.bos.designer.botp.extcontrol.model.writeback;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.common.WBExtControlConstant;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.designer.botp.extcontrol.model.WBViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class ExcessCheckWBModel extends AbstractFieldExtControlModel implements WBViewExtControlModel, WBExtControlConstant {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.EXCESS_CHECK_WB;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("超额判断", "ExcessCheckWBModel_0", "bos-botp-formplugin");
    }

    /**
     * Builds a new object on each call with six params: check mode, check condition,
     * mode-selection condition, the modes used when that condition holds or fails, and the excess
     * message. Keys are added exactly as written, so a key must keep its spelling,
     * "excesscheckconditondesc" included.
     */
    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // 超额判断，参数不用全赋值
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("excesschecktype", ResManager.loadKDString("检查模式", "ExcessCheckWBModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("excesscheckconditondesc", ResManager.loadKDString("超额检查条件", "ExcessCheckWBModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("excesstypeconditiondesc", ResManager.loadKDString("模式选择条件", "ExcessCheckWBModel_12", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("excessselecttrue", ResManager.loadKDString("成立模式", "ExcessCheckWBModel_13", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("excessselectfalse", ResManager.loadKDString("失败模式", "ExcessCheckWBModel_14", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("excesscheckmessage", ResManager.loadKDString("超额提示", "ExcessCheckWBModel_15", "bos-botp-formplugin")));
    }

    /**
     * The entry and column keys share the "excess_check_" prefix.
     */
    @Override
    public String getEntryKey() {
        return "excess_check_entry";
    }

    @Override
    public String getTableColumn4Number() {
        return "excess_check_num";
    }

    @Override
    public String getTableColumn4Name() {
        return "excess_check_name";
    }

    @Override
    public String getTableColumn4EnableEdit() {
        return "excess_check_col1";
    }

}
