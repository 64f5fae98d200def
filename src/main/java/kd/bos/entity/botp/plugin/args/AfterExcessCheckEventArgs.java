package kd.bos.entity.botp.plugin.args;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * Event args of afterExcessCheck: the source row was checked for excess. excess tells that the
 * write exceeds the limit and is refused with message; a plugin may change both.
 */
public class AfterExcessCheckEventArgs extends AbstractWriteBackRowEventArgs {
    private boolean excess;
    private String message;

    /**
     * @param excess whether the excess check condition holds for the row
     * @param message the message shown when it does
     */
    public AfterExcessCheckEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow,
            boolean excess, String message) {
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
        // Both start from the check's own result. What excess and message hold after the plugins
        // run is what this object reports.
        this.excess = excess;
        this.message = message;
    }

    public boolean isExcess() {
        return this.excess;
    }

    public void setExcess(boolean excess) {
        this.excess = excess;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // The rule, entities and rows are left out, so args for different rows with the same
        // excess and message hash alike. A null message is allowed.
        return Objects.hash(this.excess, this.message);
    }
}
