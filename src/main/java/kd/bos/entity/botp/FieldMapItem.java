package kd.bos.entity.botp;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;

/**
 * How one target field gets its value: from a source field (sourceFieldKey), a formula over the
 * source row (formula), the formula of the first matching condition (valByConditions) or a
 * constant (constant.expression), depending on fieldConvertType; and how the values of several
 * source rows merged into one target row are combined (fieldSumType). drawFilter and
 * drawAgainFilter make a draw list only offer source rows whose value matches the open target
 * bill's (on the first draw, and on later draws).
 */
public class FieldMapItem implements Serializable {
    private static final long serialVersionUID = 8160437262370212958L;

    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    private String targetFieldKey;

    /**
     * With these defaults a new map reads a source field and keeps the first row's value when rows
     * merge.
     */
    private FieldConvertType fieldConvertType = FieldConvertType.SourceField;

    private String sourceFieldKey;

    private CRFormula formula;

    private CRValByConditions valByConditions;

    private CRFormula constant;

    private FieldSumType fieldSumType = FieldSumType.First;

    private boolean drawFilter;

    private boolean drawAgainFilter;

    public FieldMapItem() {
    }

    /**
     * A map that copies sourceFieldKey into targetFieldKey.
     */
    public FieldMapItem(String targetFieldKey, String sourceFieldKey) {
        // The convert type stays SourceField and the sum type stays First, so this map is valid
        // once both keys are non-blank.
        this.targetFieldKey = targetFieldKey;
        this.sourceFieldKey = sourceFieldKey;
    }

    @SimplePropertyAttribute
    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public void setTargetFieldKey(String targetFieldKey) {
        this.targetFieldKey = targetFieldKey;
    }

    @SimplePropertyAttribute
    public FieldConvertType getFieldConvertType() {
        return fieldConvertType;
    }

    public void setFieldConvertType(FieldConvertType fieldConvertType) {
        this.fieldConvertType = fieldConvertType;
    }

    @SimplePropertyAttribute
    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    @ComplexPropertyAttribute
    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }

    @ComplexPropertyAttribute
    public CRValByConditions getValByConditions() {
        return valByConditions;
    }

    public void setValByConditions(CRValByConditions valByConditions) {
        this.valByConditions = valByConditions;
    }

    @ComplexPropertyAttribute
    public CRFormula getConstant() {
        return constant;
    }

    public void setConstant(CRFormula constant) {
        this.constant = constant;
    }

    @SimplePropertyAttribute
    public FieldSumType getFieldSumType() {
        return fieldSumType;
    }

    public void setFieldSumType(FieldSumType fieldSumType) {
        this.fieldSumType = fieldSumType;
    }

    @SimplePropertyAttribute
    public boolean isDrawFilter() {
        return drawFilter;
    }

    public void setDrawFilter(boolean drawFilter) {
        this.drawFilter = drawFilter;
    }

    @SimplePropertyAttribute
    public boolean isDrawAgainFilter() {
        return drawAgainFilter;
    }

    public void setDrawAgainFilter(boolean drawAgainFilter) {
        this.drawAgainFilter = drawAgainFilter;
    }

    /**
     * True when the map has a target field, a convert and a sum type, and the setting its convert
     * type reads: a source field, a formula expression, at least one value-by-condition item, or
     * a constant. The designer keeps a blank map for every target field; those are not valid and
     * the conversion skips them.
     */
    @JsonIgnore
    public boolean isValid() {
        // If any of these three is missing, the map is unusable whatever its convert type.
        if (StringUtils.isBlank(targetFieldKey) || fieldConvertType == null || fieldSumType == null) {
            return false;
        }
        // Each convert type reads only its own setting. The other settings may hold leftover
        // values without making the map invalid.
        switch (fieldConvertType) {
        case SourceField:
            return StringUtils.isNotBlank(sourceFieldKey);
        case Formula:
            return formula != null && StringUtils.isNotBlank(formula.getExpression());
        case ByCondition:
            // An empty item list counts as no setting, so the map is skipped.
            return valByConditions != null && !valByConditions.getItems().isEmpty();
        case CONSTANT:
            return constant != null && StringUtils.isNotBlank(constant.getExpression());
        default:
            return false;
        }
    }

    /**
     * Checks the map against the two bills: the target field and the source fields, formulas and
     * conditions that its convert type reads must exist on them. A map whose setting is blank
     * passes, as the designer keeps one for every target field.
     */
    void check(MainEntityType srcMainType, MainEntityType tgtMainType, CheckPoint checkPoint, CheckResult checkResult) {
        // A blank target stops the check, since nothing else can be looked up without it.
        if (StringUtils.isBlank(targetFieldKey)) {
            checkResult.addErrorMessage(checkPoint,
                    ResManager.loadKDString("存在没有设置目标字段的字段映射", "FieldMapItem_0", BOS_ENTITY_CORE));
            return;
        }
        if (PolicyCheckHelper.findField(tgtMainType, targetFieldKey) == null) {
            checkResult.addErrorMessage(checkPoint, String.format(
                    ResManager.loadKDString("目标字段[%s]，在目标单上已不存在", "FieldMapItem_1", BOS_ENTITY_CORE), targetFieldKey));
            // Later messages name the target by its caption, which needs the field to exist, so a
            // missing field ends the check.
            return;
        }
        String targetCaption = PolicyCheckHelper.fieldCaption(tgtMainType, targetFieldKey);
        // A missing sum type is reported, but the check goes on so the convert-type settings are
        // still checked.
        if (fieldSumType == null) {
            checkResult.addErrorMessage(checkPoint, String.format(
                    ResManager.loadKDString("目标字段[%s]没有设置合并方式", "FieldMapItem_2", BOS_ENTITY_CORE), targetCaption));
        }
        if (fieldConvertType == null) {
            checkResult.addErrorMessage(checkPoint, String.format(
                    ResManager.loadKDString("目标字段[%s]没有设置取值方式", "FieldMapItem_3", BOS_ENTITY_CORE), targetCaption));
            return;
        }

        switch (fieldConvertType) {
        case SourceField:
            // A blank source key passes, matching the blank maps the designer keeps. Only a named
            // field that no longer exists is an error.
            if (StringUtils.isNotBlank(sourceFieldKey) && PolicyCheckHelper.findField(srcMainType, sourceFieldKey) == null) {
                checkResult.addErrorMessage(checkPoint, String.format(
                        ResManager.loadKDString("目标字段[%1$s]的源单字段[%2$s]，在源单上已不存在", "FieldMapItem_4", BOS_ENTITY_CORE),
                        targetCaption, sourceFieldKey));
            }
            break;
        case Formula:
            // A null formula passes, like a blank setting. The expression is checked against the
            // source bill only.
            if (formula != null) {
                PolicyCheckHelper.checkExpression(srcMainType, formula.getExpression(), checkPoint, checkResult,
                        String.format(ResManager.loadKDString("目标字段[%s]的计算公式", "FieldMapItem_5", BOS_ENTITY_CORE), targetCaption));
            }
            break;
        case ByCondition:
            if (valByConditions != null) {
                // This is the 1-based position in the list, counted before the null skip so
                // messages match the list. For example, the third item is reported as 3 even when
                // the second is null.
                int index = 0;
                for (CRValByCondition item : valByConditions.getItems()) {
                    index++;
                    if (item == null) {
                        continue;
                    }
                    // For Others items the condition is not checked; only their formula is.
                    if (item.getSelectType() != CRValByConditionType.Others) {
                        PolicyCheckHelper.checkCondition(item.getCondition(), srcMainType, checkPoint, checkResult,
                                String.format(ResManager.loadKDString("目标字段[%1$s]的第%2$s个取值条件", "FieldMapItem_6", BOS_ENTITY_CORE),
                                        targetCaption, index));
                    }
                    // A null formula is skipped without a message.
                    if (item.getFormula() != null) {
                        PolicyCheckHelper.checkExpression(srcMainType, item.getFormula().getExpression(), checkPoint, checkResult,
                                String.format(ResManager.loadKDString("目标字段[%1$s]的第%2$s个取值公式", "FieldMapItem_7", BOS_ENTITY_CORE),
                                        targetCaption, index));
                    }
                }
            }
            break;
        default:
            // A constant is a value of the target field itself (an id or a combo value), not a
            // reference to the source bill.
            break;
        }
    }
}
