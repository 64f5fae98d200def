/*
 * Must-input model for the extension-plugin tab tbpage_plugin. Its title, description and column
 * header are null, and its only option is the plugin policy.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustExtendPluginModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.EXTEND_PLUGIN;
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
        return "tbpage_plugin";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // One option keyed plugInPolicy, with its mixed case kept as written, labelled from
        // MustExtendPluginModel_0.
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("plugInPolicy", ResManager.loadKDString("插件", "MustExtendPluginModel_0", "bos-botp-formplugin")));
    }
}
