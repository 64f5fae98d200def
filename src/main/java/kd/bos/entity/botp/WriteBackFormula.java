package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * One item of a write-back rule: for each linked target row that meets the condition, the formula
 * (over target fields, e.g. "entryentity.qty") is computed and written to the source row's commit
 * field, added, subtracted or written over as writeBackType says.
 */
@KSObject
public class WriteBackFormula {
    /**
     * The resource project passed with every message id loaded in check.
     */
    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    /**
     * The primary key of the item; it is zero until set.
     */
    private long id;
    private boolean disabled;
    private CRCondition condition;
    private CRFormula formula;
    private String sourceCommitFieldKey;
    private WriteBackType writeBackType;

    /**
     * A new item is enabled, has no condition and adds its value to the source field.
     */
    public WriteBackFormula() {
        this.writeBackType = WriteBackType.Add;
    }

    @SimplePropertyAttribute(isPrimaryKey = true)
    @KSMethod
    public long getId() {
        return this.id;
    }

    public void setId(long value) {
        this.id = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public boolean isDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean value) {
        this.disabled = value;
    }

    /**
     * Which target rows write back; null means every linked row.
     */
    @ComplexPropertyAttribute
    @KSMethod
    public CRCondition getCondition() {
        return this.condition;
    }

    public void setCondition(CRCondition value) {
        this.condition = value;
    }

    /**
     * The value written back, an expression over target fields.
     */
    @ComplexPropertyAttribute
    @KSMethod
    public CRFormula getFormula() {
        return this.formula;
    }

    public void setFormula(CRFormula value) {
        this.formula = value;
    }

    /**
     * The source field written to; its entity is the source entity the rule writes back to.
     */
    @SimplePropertyAttribute
    @KSMethod
    public String getSourceCommitFieldKey() {
        return this.sourceCommitFieldKey;
    }

    public void setSourceCommitFieldKey(String value) {
        this.sourceCommitFieldKey = value;
    }

    @SimplePropertyAttribute
    @KSMethod
    public WriteBackType getWriteBackType() {
        return this.writeBackType;
    }

    public void setWriteBackType(WriteBackType value) {
        this.writeBackType = value;
    }

    /**
     * Checks that the formula is set and every field it reads exists on the target bill, that the
     * commit field exists on the source bill (and holds a number unless the item writes over it),
     * and the condition. Errors go to checkResult. Returns true when the formula and the commit
     * field resolve, which is what the rule's later checks need; errors in the condition are
     * reported but do not make it false.
     */
    public boolean check(MainEntityType srcMainType, MainEntityType tgtMainType, CheckPoint parentPoint, CheckResult checkResult) {
        // Names the check point by the commit field, or by the id when none is set, so errors
        // still point at this item.
        String pointName = StringUtils.isBlank(this.sourceCommitFieldKey) ? String.valueOf(this.id) : this.sourceCommitFieldKey;
        CheckPoint checkPoint = new CheckPoint(parentPoint, pointName);
        // Each failed rule clears this, but checking goes on, so all errors of the item are
        // reported in one pass.
        boolean pass = true;

        // A null type also skips the number-field test below, so only this error is reported for
        // it.
        if (this.writeBackType == null) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置反写方式", "WriteBackFormula_0", BOS_ENTITY_CORE));
            pass = false;
        }

        //反写公式：引用的字段须在目标单上
        if ((this.formula == null) || StringUtils.isBlank(this.formula.getExpression())) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置反写公式", "WriteBackFormula_1", BOS_ENTITY_CORE));
            pass = false;
        } else {
            String expression = this.formula.getExpression();
            String[] fldKeys = null;
            // A parse failure is reported and leaves fldKeys null, so no missing-field error is
            // added on top of it.
            try {
                fldKeys = FormulaEngine.extractVariables(expression);
            } catch (RuntimeException e) {
                checkResult.addErrorMessage(checkPoint, String.format(
                        ResManager.loadKDString("反写公式[%s]无法解析", "WriteBackFormula_2", BOS_ENTITY_CORE), expression));
                pass = false;
            }
            if (fldKeys != null) {
                // All missing keys are gathered so that one message names them, joined with
                // commas, e.g. "qty,price".
                List<String> lostKeys = new ArrayList<>();
                for (String fldKey : fldKeys) {
                    if (RowDataModel.findProperty(tgtMainType, fldKey) == null) {
                        lostKeys.add(fldKey);
                    }
                }
                if (!lostKeys.isEmpty()) {
                    checkResult.addErrorMessage(checkPoint, String.format(
                            ResManager.loadKDString("反写公式引用的字段[%s]在目标单上已不存在", "WriteBackFormula_3", BOS_ENTITY_CORE),
                            StringUtils.join(lostKeys.toArray(), ",")));
                    pass = false;
                }
            }
        }

        //反写字段：须在源单上
        if (StringUtils.isBlank(this.sourceCommitFieldKey)) {
            checkResult.addErrorMessage(checkPoint, ResManager.loadKDString("必须设置反写源单字段", "WriteBackFormula_4", BOS_ENTITY_CORE));
            pass = false;
        } else {
            DynamicProperty srcProp = RowDataModel.findProperty(srcMainType, this.sourceCommitFieldKey);
            if (srcProp == null) {
                checkResult.addErrorMessage(checkPoint, String.format(
                        ResManager.loadKDString("反写源单字段[%s]在源单上已不存在", "WriteBackFormula_5", BOS_ENTITY_CORE), this.sourceCommitFieldKey));
                pass = false;
            } else if ((this.writeBackType != null) && (this.writeBackType != WriteBackType.Cover) && !isNumberType(srcProp.getPropertyType())) {
                // Adding and subtracting need a number field; only Cover may write any field.
                checkResult.addErrorMessage(checkPoint, String.format(
                        ResManager.loadKDString("反写源单字段[%s]不是数值字段，只能使用覆盖方式反写", "WriteBackFormula_6", BOS_ENTITY_CORE),
                        this.sourceCommitFieldKey));
                pass = false;
            }
        }

        //反写条件：引用的字段须在目标单上
        PolicyCheckHelper.checkCondition(this.condition, tgtMainType, checkPoint, checkResult,
                ResManager.loadKDString("反写条件", "WriteBackFormula_7", BOS_ENTITY_CORE));
        // Only the type, the formula and the commit field decide the result. Condition errors are
        // reported above but leave pass unchanged.
        return pass;
    }

    /**
     * Null is not a number type. Primitive int, long or double is, and so are wrappers and
     * BigDecimal as subclasses of Number.
     */
    private static boolean isNumberType(Class<?> type) {
        if (type == null) {
            return false;
        }
        if (type.isPrimitive()) {
            // Class.isPrimitive is also true for void, boolean and char, and none of them holds a
            // number.
            return (type != boolean.class) && (type != char.class) && (type != void.class);
        }
        return Number.class.isAssignableFrom(type);
    }
}
