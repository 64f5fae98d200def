/*
 * Supplies the link-entry part of the mandatory-input extension control view: the LINK_ENTRY model
 * type, the "tbpage_link" tab key, and null title, description and column name. Unlike the
 * field-mapping model, it reads nothing from the form show parameter. Its multi-select parameter
 * set is a fixed list built in code.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class MustLinkEntryModel implements ViewExtControlModel {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.LINK_ENTRY;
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
        return "tbpage_link";
    }

    /**
     * Ignores its argument and builds a new ExtControlParam on each call by chaining six addParam
     * calls. Each pairs a property key, such as "ftargetentrykey", with a label loaded from the
     * "bos-botp-formplugin" resource under its own ID, LinkEntryModel_10 through _15. Adding a
     * property means one more addParam with a fresh resource ID.
     */
    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // 必填属性关联单业务对象，参数不用全赋值
        return new ExtControlParam()
            .addParam(new ExtControlParam.Param("ftargetentrykey", ResManager.loadKDString("目标单关联实体", "LinkEntryModel_10", "bos-botp-formplugin")))
            .addParam(new ExtControlParam.Param("ftargetsubentrykey", ResManager.loadKDString("目标单子单据体", "LinkEntryModel_11", "bos-botp-formplugin")))
            .addParam(new ExtControlParam.Param("fsourceentrykey", ResManager.loadKDString("源单关联实体", "LinkEntryModel_12", "bos-botp-formplugin")))
            .addParam(new ExtControlParam.Param("fsourcesubentrykey", ResManager.loadKDString("源单子单据体", "LinkEntryModel_13", "bos-botp-formplugin")))
            .addParam(new ExtControlParam.Param("fsourcelayout", ResManager.loadKDString("源单选单视图", "LinkEntryModel_14", "bos-botp-formplugin")))
            .addParam(new ExtControlParam.Param("flinkrecord", ResManager.loadKDString("记录关联关系", "LinkEntryModel_15", "bos-botp-formplugin")));
    }

}
