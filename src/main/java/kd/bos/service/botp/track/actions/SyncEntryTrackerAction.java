/*
 * Compares the batch's current sheets with its snapshot and stores the added, edited and deleted
 * link rows in the batch result for later steps.
 */
package kd.bos.service.botp.track.actions;

import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.SheetSync;

/**
 * 对比当前关联与快照：新增、删除、保留的行关联
 */
public class SyncEntryTrackerAction extends AbstractTrackAction {

    public SyncEntryTrackerAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // Both sheets and snapshot must already be set by the sheet-building step.
        AED<Row> aedRows = SheetSync.syncRows(this.batchResult.getSheets(), this.batchResult.getSnapshot());
        this.batchResult.setAEDRows(aedRows);
        // Logs the three row counts only when the operation log is on.
        if (this.trackerContext.getOperateLog().isWriteLog()) {
            this.trackerContext.getOperateLog().info(String.format(
                    "SyncEntryTrackerAction.doAction(), add %s rows, edit %s rows, delete %s rows",
                    aedRows.getAddList().size(), aedRows.getEditList().size(), aedRows.getDeleteList().size()));
        }
    }
}
