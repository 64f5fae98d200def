/*
 * Describes the close-source section of the write-back view: the CLOSE_SOURCE_WB type, a localized
 * title, the entry key and three table column keys. Like basic information, it extends the
 * field-based model, but it supplies no global container key of its own. Its multi-select
 * parameter set is a fixed list covering row closing and whole-bill closing.
 */
package kd.bos.designer.botp.extcontrol.model.writeback;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.extcontrol.common.WBExtControlConstant;
import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.designer.botp.extcontrol.model.WBViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

public class CloseSourceWBModel extends AbstractFieldExtControlModel implements WBViewExtControlModel, WBExtControlConstant {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.CLOSE_SOURCE_WB;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("关闭源单", "CloseSourceWBModel_0", "bos-botp-formplugin");
    }

    /**
     * Ignores its argument and builds a new object on each call with eight params. The first four
     * cover row closing (field, condition, closed state, not-closed state). The last four cover
     * bill closing (strategy, field, closed state, not-closed state). "entryclosefail" and
     * "billclosefail" show the same Chinese text but load it under separate IDs, _13 and _17, so
     * each can be translated on its own.
     */
    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // 关闭源单，参数不用全赋值
        return new ExtControlParam()
                .addParam(new ExtControlParam.Param("entryclosefieldkey", ResManager.loadKDString("行关闭字段", "CloseSourceWBModel_10", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("closecheckconditiondesc", ResManager.loadKDString("行关闭条件", "CloseSourceWBModel_11", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("entryclosesuccess", ResManager.loadKDString("行关闭状态", "CloseSourceWBModel_12", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("entryclosefail", ResManager.loadKDString("未关闭状态", "CloseSourceWBModel_13", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("billclosetype", ResManager.loadKDString("单关闭策略", "CloseSourceWBModel_14", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("billclosefieldkey", ResManager.loadKDString("单关闭字段", "CloseSourceWBModel_15", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("billclosesuccess", ResManager.loadKDString("单关闭状态", "CloseSourceWBModel_16", "bos-botp-formplugin")))
                .addParam(new ExtControlParam.Param("billclosefail", ResManager.loadKDString("未关闭状态", "CloseSourceWBModel_17", "bos-botp-formplugin")));
    }

    /**
     * Entry and column keys all carry the "close_source_" prefix; renaming a form control means
     * updating the matching key here.
     */
    @Override
    public String getEntryKey() {
        return "close_source_entry";
    }

    @Override
    public String getTableColumn4Number() {
        return "close_source_num";
    }

    @Override
    public String getTableColumn4Name() {
        return "close_source_name";
    }

    @Override
    public String getTableColumn4EnableEdit() {
        return "close_source_col1";
    }
}
