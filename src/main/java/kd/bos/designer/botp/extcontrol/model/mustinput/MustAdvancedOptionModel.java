/*
 * Must-input counterpart of the advanced-option tab. It marks the tbpage_option page and offers
 * three push options whose input can be made mandatory, with no title, description or column
 * header of its own.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustAdvancedOptionModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.ADVANCED_OPTION;
    }

    @Override
    public String getTitle() {
        // All three text getters return null, as this model supplies only a tab key and a param
        // list.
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
        return "tbpage_option";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // Labels reuse the AdvancedOptionModel_ resource keys in bos-botp-formplugin, while the
        // param keys name the push options.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("pushmutex", ResManager.loadKDString("单据转换时启用网控", "AdvancedOptionModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("pushonetime", ResManager.loadKDString("不允许重复下推", "AdvancedOptionModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("createreport", ResManager.loadKDString("生成报告", "AdvancedOptionModel_12", "bos-botp-formplugin")));
    }
}
