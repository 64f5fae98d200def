package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * The common part of the events raised while one source row is written back to: the rule, the
 * source row and its entity, and the target row whose write reached it and its entity.
 */
public abstract class AbstractWriteBackRowEventArgs {
    /**
     * These six are set once in the constructor and have no setters, so a plugin cannot swap the
     * rule, rows or entities. Subclasses add only their own state that a plugin may change.
     */
    private WriteBackRuleElement rule;
    /**
     * The bill type as read, with the fields the write-back needs. srcEntity is the entity
     * actually written back to.
     */
    private BillEntityType srcSubMainType;
    private EntityType srcEntity;
    private DynamicObject srcActiveRow;
    private EntityType targetEntity;
    private DynamicObject targetActiveRow;

    /**
     * @param rule the write-back rule
     * @param srcSubMainType the source bill type as read (with the fields the write-back needs)
     * @param srcEntity the source entity written back to
     * @param srcActiveRow the source row
     * @param targetEntity the target entity whose row writes back
     * @param targetActiveRow the target row
     */
    protected AbstractWriteBackRowEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow) {
        // No argument is checked for null; each getter returns exactly the reference passed here.
        this.rule = rule;
        this.srcSubMainType = srcSubMainType;
        this.srcEntity = srcEntity;
        this.srcActiveRow = srcActiveRow;
        this.targetEntity = targetEntity;
        this.targetActiveRow = targetActiveRow;
    }

    public WriteBackRuleElement getRule() {
        return this.rule;
    }

    public BillEntityType getSrcSubMainType() {
        return this.srcSubMainType;
    }

    public EntityType getSrcEntity() {
        return this.srcEntity;
    }

    public DynamicObject getSrcActiveRow() {
        return this.srcActiveRow;
    }

    public EntityType getTargetEntity() {
        return this.targetEntity;
    }

    public DynamicObject getTargetActiveRow() {
        return this.targetActiveRow;
    }
}
