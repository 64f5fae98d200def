package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One branch of a "value by condition" field map: when its condition holds for the source row
 * (or always, for the Others item), the field gets the value of its formula. Items are tried in
 * seq order.
 */
public class CRValByCondition implements Serializable {
    private static final long serialVersionUID = -1745163016593126340L;

    private String id;

    /**
     * Defaults to 0, so items left unnumbered share the same seq.
     */
    private int seq;

    /**
     * New items are Condition items; an Others item must be set explicitly.
     */
    private CRValByConditionType selectType = CRValByConditionType.Condition;

    /**
     * Starts null, as does the formula.
     */
    private CRCondition condition;

    private CRFormula formula;

    /**
     * The primary key of the item within the items of CRValByConditions.
     */
    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute
    public CRValByConditionType getSelectType() {
        return selectType;
    }

    public void setSelectType(CRValByConditionType selectType) {
        this.selectType = selectType;
    }

    @ComplexPropertyAttribute
    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    @ComplexPropertyAttribute
    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
