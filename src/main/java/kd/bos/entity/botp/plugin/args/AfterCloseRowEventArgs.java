package kd.bos.entity.botp.plugin.args;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * Event args of afterCloseRow: the close condition of the source row was checked. closeRow tells
 * that the row meets it and gets the close status (else the not-closed status); a plugin may
 * change it.
 */
public class AfterCloseRowEventArgs extends AbstractWriteBackRowEventArgs {
    /**
     * The only state a plugin can change in this event; the row context in the superclass is
     * fixed.
     */
    private boolean closeRow;

    /**
     * @param closeRow whether the row meets the rule's close condition
     */
    public AfterCloseRowEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow, boolean closeRow) {
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
        this.closeRow = closeRow;
    }

    public boolean isCloseRow() {
        return this.closeRow;
    }

    public void setCloseRow(boolean closeRow) {
        this.closeRow = closeRow;
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // Over one boolean, so it tells only how the flag ended: 1262 for true, 1268 for false.
        return Objects.hash(this.closeRow);
    }
}
