/*
 * Must-input model for the data-range tab tbpage_filter. It leaves title, description and column
 * header null and offers the filter description and filter grid as two options.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustDataRangeModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.DATA_RANGE;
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
        return "tbpage_filter";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // Keys are used exactly as written, without the f prefix of the base-info keys. Labels
        // reuse the DataRangeModel_10 and _11 resource keys.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("filterdesc", ResManager.loadKDString("条件描述", "DataRangeModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("filtergrid", ResManager.loadKDString("条件配置", "DataRangeModel_11", "bos-botp-formplugin")));
    }
}
