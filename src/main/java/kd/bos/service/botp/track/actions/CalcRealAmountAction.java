/*
 * Pairs each current write-back item with its snapshot counterpart, merges them and computes the
 * amount still to write, which is the current value minus the value written last time. For
 * example, 10 written before and 15 now gives 5. The result list is stored in the batch result.
 */
package kd.bos.service.botp.track.actions;

import java.util.List;

import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.SheetSync;

/**
 * 反写项与快照中的同一反写项合并，计算本次实际要反写的量（当前值减去上次已反写的值）
 */
public class CalcRealAmountAction extends AbstractTrackAction {

    public CalcRealAmountAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // Versions are looked up in the op context's full rule version map, not only in the
        // current versions.
        List<WRule> wRules = SheetSync.mergeWRules(SheetSync.syncWRules(this.batchResult.getAEDRows()));
        SheetSync.calcRealAmount(this.trackerOpContext.getAllRuleVers(), wRules);
        this.batchResult.setWRules(wRules);
    }
}
