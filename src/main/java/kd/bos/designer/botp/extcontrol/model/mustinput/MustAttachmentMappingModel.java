/*
 * Must-input model for the attachment-mapping tab, keyed to the tabpageap page. It returns null
 * for title, description and column header and offers a single param.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustAttachmentMappingModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.ATTACHMENT_MAPPING;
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
        return "tabpageap";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // The only param is the attachment-panel mapping policy, so the multi-select row for this
        // tab has one option.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("attachmentPanelMapPolicy", ResManager.loadKDString("源单附件面板", "MustAttachmentMappingModel_0", "bos-botp-formplugin")));
    }
}
