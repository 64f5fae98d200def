package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * Event args of afterCommitAmount: an amount has been written to a field of a source row.
 */
public class AfterCommitAmountEventArgs extends AbstractWriteBackRowEventArgs {
    /**
     * All set once with no setters: a plugin can observe the commit but not alter it.
     */
    private String srcFieldKey;
    private BigDecimal currVal;
    /**
     * If this bill had written 30 before and this operation adds 20, currVal is 20 and realVal 50.
     */
    private BigDecimal realVal;
    /**
     * Null for items that add or subtract rather than write over.
     */
    private Object currCVal;

    /**
     * @param srcFieldKey the source field written (the rule item's commit field)
     * @param currVal the change this operation made to the field
     * @param realVal the total this target bill has written to the field after the operation
     * @param currCVal the value written over the field (Cover items), else null
     */
    public AfterCommitAmountEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow,
            String srcFieldKey, BigDecimal currVal, BigDecimal realVal, Object currCVal) {
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
        this.srcFieldKey = srcFieldKey;
        this.currVal = currVal;
        this.realVal = realVal;
        this.currCVal = currCVal;
    }

    public String getSrcFieldKey() {
        return this.srcFieldKey;
    }

    public BigDecimal getCurrVal() {
        return this.currVal;
    }

    public BigDecimal getRealVal() {
        return this.realVal;
    }

    public Object getCurrCVal() {
        return this.currCVal;
    }
}
