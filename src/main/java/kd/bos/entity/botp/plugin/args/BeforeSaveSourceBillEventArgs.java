package kd.bos.entity.botp.plugin.args;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

/**
 * Event args of beforeSaveSourceBill: the source bills written back to are about to be saved.
 * newThread tells that the save runs on a thread of its own.
 */
public class BeforeSaveSourceBillEventArgs {
    private BillEntityType srcSubMainType;
    private DynamicObject[] srcDataEntities;
    /**
     * False by default and never set by the constructor. Only setNewThread turns it on.
     */
    private boolean newThread;

    /**
     * @param srcSubMainType the source bill type as read (with the fields the write-back needs)
     * @param srcDataEntities the source bills
     */
    public BeforeSaveSourceBillEventArgs(BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        this.srcSubMainType = srcSubMainType;
        // Stored as given, not copied, so a plugin's edits reach the caller's bills.
        this.srcDataEntities = srcDataEntities;
    }

    public BillEntityType getSrcSubMainType() {
        return this.srcSubMainType;
    }

    public DynamicObject[] getSrcDataEntities() {
        return this.srcDataEntities;
    }

    public boolean isNewThread() {
        return this.newThread;
    }

    public void setNewThread(boolean newThread) {
        this.newThread = newThread;
    }

    /**
     * Over the changeable state, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // Only newThread is hashed. The bills and the type are left out.
        return Objects.hash(this.newThread);
    }
}
