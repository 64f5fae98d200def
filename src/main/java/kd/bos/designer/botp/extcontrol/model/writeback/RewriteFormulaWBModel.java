/*
 * Drives the rewrite-formula section of the write-back extension control view and follows the same
 * pattern as the business-rule model. The full parameter set is read as JSON from a custom
 * parameter of the form show parameter. On multi-select, it locks the matched rows of the parent
 * view's "entryentity_wb" entry and adds the "btndelformula" button to the lock. The remaining
 * getters return the container, entry and column keys.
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

public class RewriteFormulaWBModel extends AbstractEntryExtControlModel implements WBViewExtControlModel, WBRuleFormConst, WBExtControlConstant {

    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.REWRITE_FORMULA_WB;
    }

    @Override
    public String getTitle() {
        return ResManager.loadKDString("反写公式", "RewriteFormulaWBModel_0", "bos-botp-formplugin");
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // 反写公式，参数是全参数
        String paramExtclose = (String) formShowParameter.getCustomParam("formparmeter_customparam_rewriteformual_wb");
        // A blank or absent value yields an empty ExtControlParam rather than null. Any other
        // value is parsed as JSON.
        if (StringUtils.isBlank(paramExtclose)) {
            return new ExtControlParam();
        }
        return SerializationUtils.fromJsonString(paramExtclose, ExtControlParam.class);
    }

    @Override
    protected PageLockModel buildPageLockForMultiSelect(IFormView parentFormView) {
        // Rows are matched in "entryentity_wb" by the "wb_id" field through the inherited
        // matchEntryRow. The resulting index set is what gets locked.
        Set<Integer> rows = this.matchEntryRow(parentFormView, "entryentity_wb", "wb_id");
        HashSet<String> buttonNums = SetUtils.hashSet("btndelformula");
        // The entry key repeats the one given to matchEntryRow, so the indexes refer to the same
        // grid. The third argument is null, and the button set holds only "btndelformula".
        return PageLockModel.createInstanceByRows("entryentity_wb", rows, null, buttonNums);
    }

    /**
     * Unlike the close-source and excess-check models, this entry-based model supplies its own
     * global container key, as the business-rule model does.
     */
    @Override
    public String getGlobalContainer() {
        return "rewrite_formula_global";
    }

    @Override
    public String getEntryKey() {
        return "rewrite_formula_entry";
    }

    @Override
    public String getTableColumn4Number() {
        return "rewrite_formula_num";
    }

    @Override
    public String getTableColumn4Name() {
        return "rewrite_formula_name";
    }

    @Override
    public String getTableColumn4EnableEdit() {
        return "rewrite_formula_col1";
    }

}
