/*
 * Creates write-back items on the current link rows, using the rule versions active for this
 * operation, the batch's added and edited rows, and each row's upstream link nodes.
 */
package kd.bos.service.botp.track.actions;

import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.SheetBuilder;

/**
 * 按本操作生效的反写规则，计算当前关联行的反写项（反写值及被反写的源单行）
 */
public class BuildWRulesAction extends AbstractTrackAction {

    public BuildWRulesAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        AED<Row> aedRows = this.batchResult.getAEDRows();
        // Skips the batch when no rule version is active, or when it has only deleted rows, which
        // exist only on the snapshot side and have no current row to carry items.
        if (this.trackerOpContext.getCurrRuleVers().isEmpty()
                || (aedRows.getAddList().isEmpty() && aedRows.getEditList().isEmpty())) {
            return;
        }
        SheetBuilder sheetBuilder = new SheetBuilder(this.trackerContext, this.trackerContext.getDbService());
        sheetBuilder.createWRules(this.linkItemContext, this.trackerOpContext.getCurrRuleVers(),
                this.batchResult.getRowLinkUpNodes(), aedRows);
    }
}
