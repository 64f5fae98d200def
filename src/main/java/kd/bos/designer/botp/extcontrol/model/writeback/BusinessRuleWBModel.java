/*
 * Drives the business-rule section of the write-back extension control view and extends the
 * entry-based base model. The full parameter set arrives as JSON in a custom parameter of the form
 * show parameter. When several rows are selected, it builds a page lock over the matched rows of
 * the parent view's "entryentity_br" entry and adds the "btndelaction" button to the lock. The
 * remaining getters return the container, entry and table column keys.
 */
package kd.bos.designer.botp.extcontrol.model.writeback;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.designer.botp.extcontrol.common.WBExtControlConstant;
import kd.bos.designer.botp.extcontrol.model.AbstractEntryExtControlModel;
import kd.bos.designer.botp.extcontrol.model.WBViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

public class BusinessRuleWBModel extends AbstractEntryExtControlModel implements WBViewExtControlModel, WBRuleFormConst, WBExtControlConstant {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.BUSINESS_RULE_WB;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("业务规则", "BusinessRuleWBModel_0", "bos-botp-formplugin");
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // 业务规则，参数是全参数
        String paramExtclose = (String) formShowParameter.getCustomParam("formparmeter_customparam_businessrule_wb");
        // Null, empty or whitespace-only input yields an empty ExtControlParam, never null.
        // Otherwise the string is parsed as JSON into ExtControlParam.
        if (StringUtils.isBlank(paramExtclose)) {
            return new ExtControlParam();
        }
        return SerializationUtils.fromJsonString(paramExtclose, ExtControlParam.class);
    }

    @Override
    protected PageLockModel buildPageLockForMultiSelect(IFormView parentFormView) {
        // The parent view, the entry key and the "br_id" field go to the inherited matchEntryRow.
        // The returned set of row indexes becomes the lock's row set.
        Set<Integer> rows = this.matchEntryRow(parentFormView, "entryentity_br", "br_id");
        HashSet<String> buttonNums = SetUtils.hashSet("btndelaction");
        // The same entry key is passed here as to matchEntryRow, so the row indexes point into the
        // grid they were matched in. The third argument is null, and the button set holds only
        // "btndelaction".
        return PageLockModel.createInstanceByRows("entryentity_br", rows, null, buttonNums);
    }

    @Override
    public String getGlobalContainer() {
        return "business_rule_global";
    }

    @Override
    public String getEntryKey() {
        return "business_rule_entry";
    }

    @Override
    public String getTableColumn4Number() {
        return "business_rule_num";
    }

    @Override
    public String getTableColumn4Name() {
        return "business_rule_name";
    }

    @Override
    public String getTableColumn4EnableEdit() {
        return "business_rule_col1";
    }

}
