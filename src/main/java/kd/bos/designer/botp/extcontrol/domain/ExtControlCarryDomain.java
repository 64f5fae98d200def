/*
 * Decides whether the current rule designer may create new convert rules or carry the extension
 * control strategy, and copies that strategy from a template rule. The source and target bill
 * numbers come from suppliers called on each check, so the current form state is read every time.
 * The checks combine the Kingdee ISV flag with CarryParamDataHelper settings for that bill pair.
 * carryRule then copies the template's extension elements. Only multi-select-condition elements
 * are handed to the per-model carry handlers.
 */
package kd.bos.designer.botp.extcontrol.domain;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.designer.botp.extcontrol.helper.CarryParamDataHelper;
import kd.bos.designer.botp.extcontrol.model.CarryEntryRowExtControlModel;
import kd.bos.designer.botp.extcontrol.model.CarryExtControlModel;
import kd.bos.designer.botp.extcontrol.model.CarryFieldExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.form.IFormView;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.common.RuleIsvHelper;

import org.apache.commons.lang3.StringUtils;

public class ExtControlCarryDomain {
    /**
     * Carry handlers keyed by an element's model type; a missing key means that element gets no
     * extra carry step.
     */
    private Map<Integer, CarryExtControlModel> carryModelListener = ExtControlModelFactory.getCarryModelListener();

    private CarryParamDataHelper carryParamDataHelper;

    private Supplier<String> getSourceBillFunc;

    private Supplier<String> getTargetBillFunc;

    public ExtControlCarryDomain(Supplier<String> getSourceBillFunc, Supplier<String> getTargetBillFunc) {
        this(getSourceBillFunc, getTargetBillFunc, new CarryParamDataHelper());
    }

    public ExtControlCarryDomain(Supplier<String> getSourceBillFunc, Supplier<String> getTargetBillFunc, CarryParamDataHelper carryParamDataHelper) {
        this.carryParamDataHelper = carryParamDataHelper;
        this.getSourceBillFunc = getSourceBillFunc;
        this.getTargetBillFunc = getTargetBillFunc;
    }

    /**
     * Kingdee ISV: always true. Other ISVs: false if either bill number is blank, otherwise true
     * unless the helper marks creation disabled for that source/target pair.
     */
    public boolean enableNew() {
        //金蝶官方运营商发布的，默认可以用
        if (RuleIsvHelper.isKindeeIsv()) {
            return true;
        }
        String sourceBill = this.getSourceBillFunc.get();
        String targetBill = this.getTargetBillFunc.get();
        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill)) {
            return false;
        }
        return !this.carryParamDataHelper.isDisableCreateRule(sourceBill, targetBill);
    }

    /**
     * The reverse default to enableNew: false for the Kingdee ISV. Others need both bill numbers
     * set and the helper to enable carrying for the pair.
     */
    public boolean enableCarry() {
        //金蝶官方运营商发布的，默认不可以用
        if (RuleIsvHelper.isKindeeIsv()) {
            return false;
        }
        String sourceBill = this.getSourceBillFunc.get();
        String targetBill = this.getTargetBillFunc.get();
        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill)) {
            return false;
        }
        return this.carryParamDataHelper.isEnableCarryCreateRule(sourceBill, targetBill);
    }

    /**
     * The control-create-rule button is shown only to the Kingdee ISV.
     */
    public void visitExtControlButton(IFormView parentView) {
        boolean isKindeeIsv = RuleIsvHelper.isKindeeIsv();
        parentView.setVisible(isKindeeIsv, "btn_control_create_rule");
    }

    /**
     * 携带扩展控制策略
     */
    public void carryRule(ConvertRuleMetadata newMetadata, ConvertRuleMetadata templateRuleMeta) {
        // Does nothing when carrying is not enabled, so the Kingdee ISV and blank bill numbers
        // never carry.
        if (!this.enableCarry()) {
            return;
        }

        ConvertRuleElement newRuleElement = newMetadata.getRuleElement();
        ConvertRuleElement templateRuleElement = templateRuleMeta.getRuleElement();
        //新增规则携带扩展控制策略
        List<ExtControlElement> extElements = templateRuleElement.getExtElements();
        // The template's element list is passed straight to the new rule; the loop below works on
        // that list.
        newRuleElement.setExtElements(extElements);
        // Elements of any other type go into the list without further handling.
        for (ExtControlElement extElement : extElements) {
            if (extElement.getType() != ExtControlElement.TypeEnum.MULTISELECT_CONDITION.getType()) {
                continue;
            }
            //处理扩展功能：引单规则-单据/条件选择(表单MUlTISELECT_CONDITION（条件选择）续建携带)
            CarryExtControlModel carryExtControlModel = this.carryModelListener.get(extElement.getModelType());
            if (carryExtControlModel == null) {
                continue;
            }

            // The two checks are independent: a handler implementing both interfaces carries
            // fields first, then entry rows.
            if (carryExtControlModel instanceof CarryFieldExtControlModel) {
                ((CarryFieldExtControlModel) carryExtControlModel).carryField(newRuleElement, templateRuleElement, extElement);
            }

            if (carryExtControlModel instanceof CarryEntryRowExtControlModel) {
                ((CarryEntryRowExtControlModel) carryExtControlModel).carryEntryRow(newRuleElement, templateRuleElement, extElement);
            }
        }
    }
}
