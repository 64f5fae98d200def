/*
 * Turns the stored extension-control configuration of a rule page into page locks. buildLockModels
 * reads the control elements through a lazily created DataHelper. It takes the first
 * global-condition element and the first multi-select element whose model type equals this model's
 * enum type. The enabled parameter keys of each element become a field-lock model.
 */
package kd.bos.designer.botp.extcontrol.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.common.RuleFormConst;
import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.designer.botp.extcontrol.common.PageLockModel;
import kd.bos.designer.botp.extcontrol.helper.DataHelper;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.form.IFormView;

public abstract class AbstractFieldExtControlModel
        implements ViewExtControlModel, LockExtControlModel,CarryFieldExtControlModel, ExtControlConstant, RuleFormConst {

    /**
     * Created on first use by getDataHelper and reused for every later lookup, so it is read only
     * through that method.
     */
    private DataHelper dataHelper;

    private DataHelper getDataHelper() {
        if (dataHelper == null) {
            dataHelper = new DataHelper();
        }

        return dataHelper;
    }

    @Override
    public String getTitleDesc() {
        return ResManager.loadKDString(
                "控制出厂规则被扩展、复制、继承时，配置项是否禁止修改、是否必录，新建规则时是否携带配置内容。",
                "AbstractFieldExtControlModel_0",
                "bos-botp-formplugin");
    }

    @Override
    public String getTableColName() {
        return "";
    }

    @Override
    public List<PageLockModel> buildLockModels(IFormView formView) {
        // Always returns two models, global condition first and multi-select second. Each model is
        // built even when its element has no enabled keys.
        PageLockModel lockForGlobalCondition = this.buildPageLockForGlobalCondition(formView);
        PageLockModel lockForMuliSelect = this.buildPageLockForMultiSelect(formView);
        return Lists.newArrayList(lockForGlobalCondition, lockForMuliSelect);
    }

    /*------------------------------------------- 页面锁定-全局条件 ------------------------------------------------*/

    protected PageLockModel buildPageLockForGlobalCondition(IFormView formView) {
        return PageLockModel.createInstanceByFields(this.getPkIdsFromGlobalCondition(formView));
    }

    /**
     * 获取全局条件配置的-已启用的字段Id
     *
     * @param formView
     * @return
     */
    protected String[] getPkIdsFromGlobalCondition(IFormView formView) {
        // Both filters must match. The element type picks the global-condition panel, and the
        // model type ties it to this model's enum, so elements of other models on the same page
        // are ignored. Only the first match is used.
        List<ExtControlElement> extControlElements = this.getDataHelper().getExtControlElements(formView);
        Optional<ExtControlElement> globalCondition =
                extControlElements
                        .stream()
                        .filter(extControlElement -> extControlElement.getType() == ExtControlElement.TypeEnum.GLOBAL_CONDITION.getType())
                        .filter(extControlElement -> extControlElement.getModelType() == this.getModelEnum().getType())
                        .findFirst();
        // When no element matches, a newly constructed element is used instead. Disabled
        // parameters are dropped. The first occurrence of check_global_col is removed from each
        // key, so 'check_global_colbillno' becomes 'billno'.
        return globalCondition.orElseGet(ExtControlElement::new).getExtControlParam().getParams().stream()
                .filter(ExtControlParam.Param::isEnable)
                .map(ExtControlParam.Param::getKey)
                .map(s -> s.replaceFirst("check_global_col", ""))
                .toArray(String[]::new);
    }

    /*------------------------------------------- 页面锁定-多选列表 ------------------------------------------------*/

    protected PageLockModel buildPageLockForMultiSelect(IFormView formView) {
        return PageLockModel.createInstanceByFields(this.getPkIdsFromMultiSelect(formView));
    }

    /**
     * 获取多选列表配置的-已启用的字段Id
     *
     * @param formView
     * @return
     */
    protected String[] getPkIdsFromMultiSelect(IFormView formView) {
        // Same lookup as the global condition, but for the multi-select element, with keys kept unchanged.
        List<ExtControlElement> extControlElements = this.getDataHelper().getExtControlElements(formView);
        Optional<ExtControlElement> muliSelect =
                extControlElements
                        .stream()
                        .filter(extControlElement -> extControlElement.getType() == ExtControlElement.TypeEnum.MULTISELECT_CONDITION.getType())
                        .filter(extControlElement -> extControlElement.getModelType() == this.getModelEnum().getType())
                        .findFirst();
        // Disabled parameters are dropped, and a missing element gives an empty array.
        // AbstractEntryExtControlModel reuses this array as entry-row primary keys.
        return muliSelect.orElseGet(ExtControlElement::new).getExtControlParam().getParams().stream()
                .filter(ExtControlParam.Param::isEnable)
                .map(ExtControlParam.Param::getKey)
                .toArray(String[]::new);
    }




    /*------------------------------------------- 携带字段 ------------------------------------------------*/

    @Override
    public Class getCarryType() {
        throw new RuntimeException("Unrealized interface methods");
    }
    @Override
    public Object getCarryObject(ConvertRuleElement ruleElement) {
        throw new RuntimeException("Unrealized interface methods");
    }
    @Override
    public Set<String> getNameProperties(ExtControlElement multiSelectExtElement) {
        throw new RuntimeException("Unrealized interface methods");
    }



}
