package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

/**
 * Event args of afterReadSourceBill: the source bills to write back to have been read.
 */
public class AfterReadSourceBillEventArgs {
    private BillEntityType srcMainType;
    private DynamicObject[] srcDataEntities;

    /**
     * @param srcMainType the source bill type as read (with the fields the write-back needs)
     * @param srcDataEntities the source bills
     */
    public AfterReadSourceBillEventArgs(BillEntityType srcMainType, DynamicObject[] srcDataEntities) {
        this.srcMainType = srcMainType;
        // The array is stored as given, not copied, so a plugin editing these bills edits the
        // caller's objects.
        this.srcDataEntities = srcDataEntities;
    }

    public BillEntityType getSrcMainType() {
        return this.srcMainType;
    }

    public DynamicObject[] getSrcDataEntities() {
        return this.srcDataEntities;
    }
}
