/*
 * Records which source bills the batch's target bills were linked to in the snapshot by adding
 * their main table ids and bill ids to the op context. It then passes the batch's bill ids,
 * current sheets and those historical sources to the bill tracker builder. It reads both the
 * snapshot and the sheets from the batch result, so it must run after they are set.
 */
package kd.bos.service.botp.track.actions;

import java.util.Arrays;

import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;

/**
 * 收集本批目标单当前关联的源单（单据级关联），以及快照中原来关联的源单；
 * 全部批次完成后由 WriteBacker 据此同步单据关联记录
 */
public class BuildCurrBillTrackerAction extends AbstractTrackAction {

    public BuildCurrBillTrackerAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // 原来关联的源单：用来定位已保存的单据关联记录
        for (Sheet sheet : this.batchResult.getSnapshot().values()) {
            for (Row row : sheet.getRows().values()) {
                // Rows without a source id have nothing to record; each id part is added only when
                // it is non-null.
                if (row.getSId() == null) {
                    continue;
                }
                if (row.getSId().getMainTableId() != null) {
                    this.trackerOpContext.getHistSrcMainTableIds().add(row.getSId().getMainTableId());
                }
                if (row.getSId().getBillId() != null) {
                    this.trackerOpContext.getHistSrcBillIds().add(row.getSId().getBillId());
                }
            }
        }
        // With no builder, the historical ids are still collected in the op context but go nowhere
        // else.
        if (this.billTrackerBuilder == null) {
            return;
        }
        this.billTrackerBuilder.addBillIds(Arrays.asList(this.batchContext.getBillIds()));
        this.billTrackerBuilder.addSheets(this.batchResult.getSheets());
        // The op context collections are not cleared here, so the builder receives the ids
        // gathered so far, not only this batch's.
        this.billTrackerBuilder.addHistSourceBills(this.trackerOpContext.getHistSrcMainTableIds(),
                this.trackerOpContext.getHistSrcBillIds());
    }
}
