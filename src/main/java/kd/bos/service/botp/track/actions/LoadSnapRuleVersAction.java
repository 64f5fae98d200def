/*
 * Collects the rule version ids stored on the snapshot side of the batch, from deleted rows and
 * the earlier half of edited pairs. Each id is registered once with the op context, so those rules
 * are available when past write-backs are undone.
 */
package kd.bos.service.botp.track.actions;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;

/**
 * 加载快照中反写项所用的规则版本：快照记录的是当时生效的版本，撤回其反写量要按那个版本执行
 */
public class LoadSnapRuleVersAction extends AbstractTrackAction {

    public LoadSnapRuleVersAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        AED<Row> aedRows = this.batchResult.getAEDRows();
        // Insertion-ordered set: a version used on many rows is added only once, in first-seen
        // order.
        Set<Long> verIds = new LinkedHashSet<>();
        for (Row row : aedRows.getDeleteList()) {
            collectVerIds(row, verIds);
        }
        // item2 is the snapshot row; current rows' versions are not collected here.
        for (Tuple<Row, Row> tuple : aedRows.getEditList()) {
            collectVerIds(tuple.item2, verIds);
        }
        for (Long verId : verIds) {
            this.trackerOpContext.addSnapRuleVer(verId);
        }
    }

    /**
     * Null rows and items without a version id are ignored.
     */
    private static void collectVerIds(Row snapRow, Set<Long> verIds) {
        if (snapRow == null) {
            return;
        }
        for (WRule wRule : snapRow.getWrules().values()) {
            if (wRule.getRuleVerId() != null) {
                verIds.add(wRule.getRuleVerId());
            }
        }
    }
}
