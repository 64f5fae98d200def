/*
 * Must-input model for the base-info tab tbpage_base, offering six rule options whose input can be
 * marked mandatory. Title, description and column header are left null.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustBaseInfoModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BASE_INFO;
    }

    @Override
    public String getTitle() {
        // Null title; this must-input model supplies only a tab key and an option list.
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
        return "tbpage_base";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // Param keys are control names on the base tab, and labels come from the BaseInfoModel_
        // keys, skipping numbers 21 and 22 between the enable condition and the visibility
        // options. Each Param becomes one option row in the multi-select list.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("frunconditiondesc", ResManager.loadKDString("规则启用条件", "BaseInfoModel_20", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fvisibled", ResManager.loadKDString("运行时可见", "BaseInfoModel_23", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fvisibledctrl", ResManager.loadKDString("运行时可见控制", "BaseInfoModel_24", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fdrawvisibled", ResManager.loadKDString("运行时选单可见", "BaseInfoModel_25", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fautosave", ResManager.loadKDString("下推自动保存", "BaseInfoModel_26", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("fbillpush", ResManager.loadKDString("整单下推", "BaseInfoModel_27", "bos-botp-formplugin")));
    }
}
