package kd.bos.entity.botp.plugin.args;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * Event args of beforeCloseRow: the close condition of the source row is about to be checked;
 * setting cancel leaves the row's close status as it is.
 */
public class BeforeCloseRowEventArgs extends AbstractWriteBackRowEventArgs {
    /**
     * False by default, so the close check runs unless a plugin sets this.
     */
    private boolean cancel;

    public BeforeCloseRowEventArgs(WriteBackRuleElement rule, BillEntityType srcSubMainType, EntityType srcEntity,
            DynamicObject srcActiveRow, EntityType targetEntity, DynamicObject targetActiveRow) {
        super(rule, srcSubMainType, srcEntity, srcActiveRow, targetEntity, targetActiveRow);
    }

    public boolean isCancel() {
        return this.cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // Only cancel is hashed. The rule, entities and rows are left out.
        return Objects.hash(this.cancel);
    }
}
