package kd.bos.service.botp.convert.batchrequest;

import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.compiler.AbstractEntityMap;

/**
 * 字段映射的批量请求管理器：映射字段把不能逐行完成的赋值排入各批次，由映射动作分阶段执行：
 * <ol>
 * <li>batchSetBasedataValue: basedata fields carried into the target row's org
 * (getBatchOrgSepr);</li>
 * <li>batchSetRefBillValue: referenced bills loaded and written (getBatchRefBill);</li>
 * <li>batchAfterSetBasedataValue: decimal fields rounded to the scale the (now set) basedata of
 * the target row gives them (getBatchSetDecimalScale).</li>
 * </ol>
 * The link action uses a manager of its own for the control values of the link rows
 * (setBatchUnitConvert).
 */
public class BatchRequestManager {

    private SingleRuleContext ruleContext;

    private SingleRuleResultManager ruleResultManager;

    private AbstractEntityMap entityMap;

    private BatchOrgSeprFieldSetValue batchOrgSepr;

    private BatchDecimalFieldSetValue batchSetDecimalScale;

    private BatchRefBillFieldSetValue batchRefBill;

    private BatchUnitConvert batchUnitConvert;

    /**
     * Binds the manager to a rule and to the entity map whose source rows the fields read.
     */
    public void initialize(SingleRuleContext ruleContext, SingleRuleResultManager ruleResultManager,
            AbstractEntityMap entityMap) {
        this.ruleContext = ruleContext;
        this.ruleResultManager = ruleResultManager;
        this.entityMap = entityMap;
        // The batches are dropped so a reused manager builds them again against the new context;
        // batchUnitConvert is kept.
        this.batchOrgSepr = null;
        this.batchSetDecimalScale = null;
        this.batchRefBill = null;
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    /**
     * The basedata batch, made on first use; needs initialize.
     */
    public synchronized BatchOrgSeprFieldSetValue getBatchOrgSepr() {
        if (batchOrgSepr == null) {
            batchOrgSepr = new BatchOrgSeprFieldSetValue(ruleContext, ruleResultManager, entityMap);
        }
        return batchOrgSepr;
    }

    /**
     * The decimal scale batch, made on first use; needs initialize.
     */
    public synchronized BatchDecimalFieldSetValue getBatchSetDecimalScale() {
        if (batchSetDecimalScale == null) {
            // The target main type is read once, when the batch is created; initialize drops the
            // batch so a new rule gets its own.
            batchSetDecimalScale = new BatchDecimalFieldSetValue(ruleContext.getContext().getTargetMainType());
        }
        return batchSetDecimalScale;
    }

    /**
     * The referenced bill batch, made on first use.
     */
    public synchronized BatchRefBillFieldSetValue getBatchRefBill() {
        if (batchRefBill == null) {
            batchRefBill = new BatchRefBillFieldSetValue();
        }
        return batchRefBill;
    }

    /**
     * The link rows' control value batch; null unless set.
     */
    public BatchUnitConvert getBatchUnitConvert() {
        return batchUnitConvert;
    }

    public void setBatchUnitConvert(BatchUnitConvert batchUnitConvert) {
        this.batchUnitConvert = batchUnitConvert;
    }

    /**
     * 基础资料阶段：按目标组织设置基础资料字段值
     */
    public void batchSetBasedataValue() {
        // This reads the field rather than the getter, so a phase with no requests creates no
        // batch.
        if (batchOrgSepr != null && !batchOrgSepr.getRequests().isEmpty()) {
            batchOrgSepr.batchDo();
            // Cleared so that a repeated phase call does not write the same rows again.
            batchOrgSepr.getRequests().clear();
        }
    }

    /**
     * 基础资料阶段之后：按目标行上的精度设置数值字段值
     */
    public void batchAfterSetBasedataValue() {
        if (batchSetDecimalScale != null && !batchSetDecimalScale.getRequests().isEmpty()) {
            batchSetDecimalScale.batchDo();
            batchSetDecimalScale.getRequests().clear();
        }
    }

    /**
     * 引用单据阶段：加载并设置引用单据字段值
     */
    public void batchSetRefBillValue() {
        if (batchRefBill != null && !batchRefBill.getRequests().isEmpty()) {
            // There is no clear here because this batch empties its own list in batchDo.
            batchRefBill.batchDo();
        }
    }
}
