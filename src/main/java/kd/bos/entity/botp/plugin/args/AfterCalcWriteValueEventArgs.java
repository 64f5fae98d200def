package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;

/**
 * Event args of afterCalcWriteValue: the value one target row writes back by one rule item has
 * been computed. getSrcRowVal() holds each source row's share; when a target row has several
 * source rows the shares start at zero and a plugin must split the value. The shares left in the
 * map are what is written.
 */
public class AfterCalcWriteValueEventArgs {
    private EntityType entity;
    private DynamicObject activeRow;
    private WriteBackRuleElement rule;
    private WriteBackFormula ruleItem;
    private BigDecimal val;
    private Object cVal;
    /**
     * Insertion-ordered and empty at construction; this class never fills it. Shares appear only
     * through getSrcRowVal().
     */
    private Map<BFRowId, BigDecimal> srcRowVal = new LinkedHashMap<>();

    /**
     * @param entity the target entity whose row writes back
     * @param activeRow the target row
     * @param rule the write-back rule
     * @param ruleItem the rule item (formula) that computed the value
     * @param val the computed value to add or subtract
     * @param cVal the computed value to write over the field (Cover items)
     */
    public AfterCalcWriteValueEventArgs(EntityType entity, DynamicObject activeRow, WriteBackRuleElement rule,
            WriteBackFormula ruleItem, BigDecimal val, Object cVal) {
        this.entity = entity;
        this.activeRow = activeRow;
        this.rule = rule;
        this.ruleItem = ruleItem;
        this.val = val;
        this.cVal = cVal;
    }

    public EntityType getEntity() {
        return this.entity;
    }

    public DynamicObject getActiveRow() {
        return this.activeRow;
    }

    public WriteBackRuleElement getRule() {
        return this.rule;
    }

    public WriteBackFormula getRuleItem() {
        return this.ruleItem;
    }

    public BigDecimal getVal() {
        return this.val;
    }

    public Object getCVal() {
        return this.cVal;
    }

    /**
     * The live map of each source row's share of the value.
     */
    public Map<BFRowId, BigDecimal> getSrcRowVal() {
        return this.srcRowVal;
    }

    /**
     * Over the shares, so a plugin's change to them shows in the hash.
     */
    @Override
    public int hashCode() {
        // val, cVal and the rest have no setters, so only the shares can change. BigDecimal hashes
        // include scale: setting a share from 1.0 to 1.00 changes the hash though the amount is
        // equal.
        return Objects.hash(this.srcRowVal);
    }
}
