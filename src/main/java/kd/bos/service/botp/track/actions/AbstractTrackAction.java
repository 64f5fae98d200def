/*
 * Base for the steps of a batch run. The constructor fixes the operation-wide contexts, result and
 * bill tracker builder; action() stores the current batch's context and result and then calls
 * doAction(). Subclasses read what earlier steps left in the batch result and add their own
 * output.
 */
package kd.bos.service.botp.track.actions;

import kd.bos.service.botp.track.BFTrackerBatchContext;
import kd.bos.service.botp.track.BFTrackerBatchResult;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;

/**
 * 批次执行器中的一个步骤：读取前面步骤放进批次结果的数据，再把自己的结果放进去
 */
public abstract class AbstractTrackAction {

    protected BFTrackerContext trackerContext;
    protected BFTrackerOpContext trackerOpContext;
    protected LinkItemContext linkItemContext;
    protected BFTrackerResult trackerResult;
    protected BillTrackerBuilder billTrackerBuilder;

    /**
     * Replaced on every action() call, so one instance can serve several batches; between calls
     * they still hold the last batch.
     */
    protected BFTrackerBatchContext batchContext;
    protected BFTrackerBatchResult batchResult;

    public AbstractTrackAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        this.trackerContext = trackerContext;
        this.trackerOpContext = trackerOpContext;
        this.linkItemContext = linkItemContext;
        this.trackerResult = trackerResult;
        this.billTrackerBuilder = billTrackerBuilder;
    }

    public void action(BFTrackerBatchContext batchContext, BFTrackerBatchResult batchResult) {
        this.batchContext = batchContext;
        this.batchResult = batchResult;
        this.doAction();
    }

    protected abstract void doAction();
}
