/*
 * Must-input model for the bill-type mapping tab tabpage_billtype, returning null texts and one
 * option for the bill-type mapping policy.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustBillTypeMappingModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BILLTYPE_MAPING;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTitleDesc() {
        return null;
    }

    @Override
    public String getTableColName() {
        return null;
    }

    @Override
    public String getTabKeyInParentView() {
        // This page key starts with tabpage_ rather than the tbpage_ prefix used by several
        // sibling models, so it must be copied exactly.
        return "tabpage_billtype";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // A single option, keyed billTypeMapPolicy, forms the whole multi-select row.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("billTypeMapPolicy", ResManager.loadKDString("单据类型映射", "MustBillTypeMappingModel_0", "bos-botp-formplugin")));
    }

}
