/*
 * Final step of the batch: appends this batch's write-back log entries to the tracker log, then
 * builds a write-back report from the tracker context, link item, overall result and batch result.
 * It runs after the write logic, so both outputs reflect the batch's computed data, and before the
 * executer clears the batch result's large collections.
 */
package kd.bos.service.botp.track.actions;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.report.WritebackReport;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;

/**
 * 输出执行日志
 */
public class OutputSnapshotLogAction extends AbstractTrackAction {

    private static final Log LOG = LogFactory.getLog(OutputSnapshotLogAction.class);
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public OutputSnapshotLogAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext, LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    protected void doAction() {
        this.trackerResult.getTrackerLog().addWriteBackLogs(this.linkItemContext, this.batchContext, this.batchResult);
        WritebackReport.createReport(this.trackerContext, this.linkItemContext, this.trackerResult, this.batchResult);
    }
}
