package kd.bos.entity.botp.plugin.args;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;

/**
 * Event args of beforeCreateArticulationRow: the link rows of one target entry row are about to
 * be tracked. Setting cancel skips the row; setting cancelReDistributeAmount keeps the control
 * field amounts on the link rows as they are instead of spreading the row's amounts over them
 * again.
 */
public class BeforeCreateArticulationRowEventArgs {
    private EntityType entity;
    private DynamicObject activeRow;
    private DynamicObjectCollection linkRows;
    /**
     * Both flags start false. By default the row is tracked and its amounts are spread over the
     * link rows again.
     */
    private boolean cancel;
    private boolean cancelReDistributeAmount;

    /**
     * @param entity the target entity whose rows are linked
     * @param activeRow the target row
     * @param linkRows the row's link entry rows, one per source row
     */
    public BeforeCreateArticulationRowEventArgs(EntityType entity, DynamicObject activeRow, DynamicObjectCollection linkRows) {
        this.entity = entity;
        this.activeRow = activeRow;
        // Stored as given, not copied, so a plugin editing these link rows edits the collection
        // the caller passed in.
        this.linkRows = linkRows;
    }

    public EntityType getEntity() {
        return this.entity;
    }

    public DynamicObject getActiveRow() {
        return this.activeRow;
    }

    public DynamicObjectCollection getLinkRows() {
        return this.linkRows;
    }

    public boolean isCancel() {
        return this.cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancelReDistributeAmount() {
        return this.cancelReDistributeAmount;
    }

    public void setCancelReDistributeAmount(boolean cancelReDistributeAmount) {
        this.cancelReDistributeAmount = cancelReDistributeAmount;
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // Only the two flags are hashed. The entity and the rows are left out.
        return Objects.hash(this.cancel, this.cancelReDistributeAmount);
    }
}
