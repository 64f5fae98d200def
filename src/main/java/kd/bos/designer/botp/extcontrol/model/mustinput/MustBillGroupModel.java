/*
 * Must-input model for the bill-grouping tab tbpage_groupby. It leaves title, description and
 * column header null and lists the three grouping strategies.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustBillGroupModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BILL_GROUP;
    }

    @Override
    public String getTitle() {
        // Null, like the description and column header below.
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
        return "tbpage_groupby";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // The g_ keys cover bill splitting, entry-row merging and sub-entry-row merging, one
        // option each in that order. Labels reuse the BillGroupModel_10 to _12 resource keys.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("g_billcombo", ResManager.loadKDString("分单策略", "BillGroupModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("g_entrycombo", ResManager.loadKDString("单据体行合并策略", "BillGroupModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("g_subentrycombo", ResManager.loadKDString("子单据体行合并策略", "BillGroupModel_12", "bos-botp-formplugin")));
    }
}
