/*
 * Runs one batch of bill tracking as a Callable by passing a shared batch context and a new batch
 * result through a fixed, ordered chain of ten track actions. The chain is built once in the
 * constructor from the same tracker, op, link-item, result and builder objects, so every action
 * reads and writes the same shared state. call() installs the caller's request context when
 * running asynchronously and then delegates to doActions. Any throwable is turned into a failed
 * batch result, and the op context is flagged so later batches are skipped. doActions wraps the
 * chain in optional operation-log entries and frees the result's large collections before
 * returning it.
 */
package kd.bos.service.botp.track.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerBatchContext;
import kd.bos.service.botp.track.BFTrackerBatchResult;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;

/**
 * 跟踪器模式下的单据级任务执行器
 */
@SuppressWarnings("unused")
public class BFTrackBatchExecuter implements Callable<BFTrackerBatchResult> {

	/**
	 * Request context captured when the executer is created; call() applies it to the running
	 * thread only in asynchronous mode.
	 */
	private RequestContext rc;

	private static Log log = LogFactory.getLog(BFTrackBatchExecuter.class);
	private BFTrackerContext trackerContext;
	private BFTrackerOpContext trackerOpContext;
	private LinkItemContext linkItemContext;
	private BillTrackerBuilder billTrackerHelper;
	private BFTrackerResult trackerResult;
	private BFTrackerBatchContext batchContext;

	/**
	 * The empty initial list is always replaced by createActions() in the constructor.
	 */
	private List<AbstractTrackAction> actions = new ArrayList<>(0);

	// 是否同步执行,默认按异步模式执行
	private boolean syncExecute = false;

	public boolean isSyncExecute() {
		return syncExecute;
	}

	/**
	 * Must be set before call() runs; when true, call() does not apply rc, so the thread running
	 * call() keeps whatever request context it already has.
	 */
	public void setSyncExecute(boolean syncExecute) {
		this.syncExecute = syncExecute;
	}

	public BFTrackBatchExecuter(RequestContext rc, BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
			LinkItemContext linkItemContext, BFTrackerBatchContext batchContext, BFTrackerResult trackerResult,
			BillTrackerBuilder billTrackerHelper) {
		this.rc = rc;
		this.trackerContext = trackerContext;
		this.trackerOpContext = trackerOpContext;
		this.linkItemContext = linkItemContext;
		this.batchContext = batchContext;
		this.trackerResult = trackerResult;
		this.billTrackerHelper = billTrackerHelper;
		// Built last because each action is constructed from the fields assigned above; moving
		// this line earlier would hand the actions nulls.
		this.actions = createActions();
	}

	@Override
	public BFTrackerBatchResult call() throws Exception {
		// In asynchronous mode the actions run on a worker thread, so rc is applied there before
		// any action touches request-scoped services.
		if (!this.isSyncExecute()) {
			// 若异步执行
			RequestContext.copyAndSet(rc);
		}
		// Created up front so the catch blocks have an object to attach the exception to; on
		// failure this result, not a partial one from doActions, is returned and its success flag
		// is never set.
		BFTrackerBatchResult batchResult = new BFTrackerBatchResult();
		try {
			batchResult = doActions();
		} catch (KDBizException ex) {
			batchResult.setException(ex);
			// 发生异常时，任务不再继续执行
			trackerOpContext.setSkipNextBatch(true);
		} catch (Throwable ex) {
			batchResult.setException(ex);
			// 发生异常时，任务不再继续执行
			trackerOpContext.setSkipNextBatch(true);
			log.error(ex);
		}
		return batchResult;
	}

	public BFTrackerBatchResult doActions() {
		// Note that the entryIds and entryOids placeholders receive list sizes, not the ids
		// themselves.
		if (trackerContext.getOperateLog().isWriteLog()) {
			String logMsg = String.format(
					"BFTrackBatchExecuter.doActions() begin: entity = %s, batch = %s, entryIds = %s, entryOids = %s,  other page entryIds count = %s",
					this.linkItemContext.getLinkSetItem().getParentEntityKey(), this.batchContext.getBatchIndex(),
					this.linkItemContext.getCurrPageEntryIds().size(), this.linkItemContext.getCurrPageEntryOids().size(),
					this.batchContext.getEntryIds() == null ? 0 : this.batchContext.getEntryIds().size());
			trackerContext.getOperateLog().beginMothed("BFTrackBatchExecuter.doActions()", logMsg);
		}
		BFTrackerBatchResult batchResult = new BFTrackerBatchResult();
		// Actions run in list order, each reading what earlier ones put into batchResult; an
		// exception from any action skips the rest and the success flag.
		for (AbstractTrackAction action : actions) {
			action.action(batchContext, batchResult);
		}
		batchResult.setSuccess(true);
		// 执行完成,清空大集合
		batchResult.clearMemory();
		if (trackerContext.getOperateLog().isWriteLog()) {
			trackerContext.getOperateLog().endMothed("BFTrackBatchExecuter.doActions()", null);
		}
		return batchResult;
	}

	private List<AbstractTrackAction> createActions() {
		// Order matters: rows and trackers first, then upstream nodes, which also collect source
		// entity numbers that rule loading filters on, then rules, amounts, write logic, and
		// finally log output.
		List<AbstractTrackAction> list = new ArrayList<>();
		list.add(new BuildSheetAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new BuildCurrBillTrackerAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new SyncEntryTrackerAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new BuildLinkUpNodesAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new LoadCurrRuleVersAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new BuildWRulesAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new LoadSnapRuleVersAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new CalcRealAmountAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new ExecuteWriteLogicAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		list.add(new OutputSnapshotLogAction(this.trackerContext, this.trackerOpContext, this.linkItemContext,
				this.trackerResult, this.billTrackerHelper));
		return list;
	}
}
