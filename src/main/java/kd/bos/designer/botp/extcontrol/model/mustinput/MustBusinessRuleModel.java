/*
 * Must-input model for the business-rule tab, which sits on the tbpage_updatedata page. It returns
 * null texts and one option for the business-rule policy.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustBusinessRuleModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BUSINESS_RULE;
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
        // The page key does not follow the model name, so the tab is found by this exact string.
        return "tbpage_updatedata";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // bizRulePolicy is the only option, labelled from the MustBusinessRuleModel_0 resource key
        // rather than a BusinessRuleModel key.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("bizRulePolicy", ResManager.loadKDString("业务规则", "MustBusinessRuleModel_0", "bos-botp-formplugin")));
    }
}
