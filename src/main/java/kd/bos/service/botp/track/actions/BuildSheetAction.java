/*
 * Builds the current link sheets of one batch's target bills plus the snapshot sheets read from
 * storage, and stores both in the batch result for the sync step. When the operation controller
 * tracks current rows, each loaded bill gets a sheet from SheetBuilder. Otherwise every bill id
 * gets an empty sheet, so the bill counts as having no link rows. It also records in the op
 * context whether any snapshot row exists.
 */
package kd.bos.service.botp.track.actions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.bizentity.Sheets;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.SheetBuilder;
import kd.bos.service.botp.track.helper.SheetSync;

/**
 * 构建本批目标单的当前关联（sheets）与上次保存的关联快照（snapshot）
 */
public class BuildSheetAction extends AbstractTrackAction {

    public BuildSheetAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        Sheets sheets = new Sheets();
        if (this.trackerOpContext.getOpController().isTrackCurrentRows()) {
            SheetBuilder sheetBuilder = new SheetBuilder(this.trackerContext, this.trackerContext.getDbService());
            for (DynamicObject dataEntity : this.batchContext.getDataEntities()) {
                Sheet sheet = sheetBuilder.createSheet(this.linkItemContext, dataEntity);
                sheets.add(sheet);
            }
        } else {
            // 删除：目标单视同没有任何关联行
            for (Long billId : this.batchContext.getBillIds()) {
                sheets.getOrCreate(billId);
            }
        }

        Long[] billIds = this.batchContext.getBillIds();
        // An empty batch skips the database read and passes null to createSnapshot.
        Map<Long, List<DynamicObject>> snapshotObjs = billIds.length == 0 ? null
                : this.trackerContext.getDbService().readSnapshot(billIds, this.linkItemContext.getEntityTableId());
        Sheets snapshot = SheetSync.createSnapshot(snapshotObjs, this.trackerContext.getTrackerTypes(),
                this.trackerContext.getDbService());

        // Only a sheet with at least one row sets the flag; the flag is overwritten on each batch,
        // so it reflects the latest one.
        boolean hasSnapshot = false;
        for (Sheet sheet : snapshot.values()) {
            if (!sheet.getRows().isEmpty()) {
                hasSnapshot = true;
                break;
            }
        }
        this.trackerOpContext.setHasSnapshot(hasSnapshot);

        this.batchResult.setSheets(sheets);
        this.batchResult.setSnapshot(snapshot);

        // The message is built only when the operation log is on.
        if (this.trackerContext.getOperateLog().isWriteLog()) {
            this.trackerContext.getOperateLog().info(String.format(
                    "BuildSheetAction.doAction(), %s bills, %s current sheets, %s snapshot sheets",
                    billIds.length, sheets.size(), snapshot.size()));
        }
    }
}
