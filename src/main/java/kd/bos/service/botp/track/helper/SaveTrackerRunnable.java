package kd.bos.service.botp.track.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Saves, apart from the operation's own transaction (inline or on a pool thread), what is kept on
 * another database than the tracker records: either the bill trackers (saveBillTracker) or the
 * source bills written back to (saveSrcBill). As a Callable it reports a failure in its result;
 * as a Runnable it only logs it. A source bill save gives back the bills' write-back mutexes when
 * it ends, whatever the outcome.
 */
public class SaveTrackerRunnable implements Runnable, Callable<SaveTrackerAnsyResult> {

    private static final Log log = LogFactory.getLog(SaveTrackerRunnable.class);

    private RequestContext rc;

    private BFTrackerContext trackerContext;

    private boolean saveBillTracker;

    private List<BillTracker> newBillTrackers;

    private List<Long> delBillTrackerIds;

    private BFTrackerResult trackerResult;

    private BFTrackerDbService dbService;

    private String sTraceId;

    private boolean saveSrcBill;

    private BillEntityType srcSubMainType;

    private DynamicObject[] srcBillObjs;

    private Map<EntityType, DynamicObject[]> srcEntryRows;

    private Set<BillCloseItem> billCloseItems;

    private SourceBillInfo sourceBillInfo;

    /**
     * Makes this task save the bill trackers: add the new ones, delete the ones by id, and log the
     * deleted ones. sTraceId is the trace of the operation that asked for it.
     */
    public void saveBillTracker(RequestContext rc, BFTrackerContext trackerContext, List<BillTracker> newBillTrackers,
            List<Long> delBillTrackerIds, BFTrackerResult trackerResult, BFTrackerDbService dbService, String sTraceId) {
        this.rc = rc;
        this.trackerContext = trackerContext;
        this.newBillTrackers = newBillTrackers;
        this.delBillTrackerIds = delBillTrackerIds;
        this.trackerResult = trackerResult;
        this.dbService = dbService;
        this.sTraceId = sTraceId;
        this.saveBillTracker = true;
    }

    /**
     * Makes this task save source bills written back to: the heads, the entry rows by entry type,
     * then the bill close status.
     */
    public void saveSrcBill(RequestContext rc, BFTrackerContext trackerContext, BillEntityType srcSubMainType,
            DynamicObject[] srcBillObjs, Map<EntityType, DynamicObject[]> srcEntryRows, Set<BillCloseItem> billCloseItems) {
        this.rc = rc;
        this.trackerContext = trackerContext;
        this.srcSubMainType = srcSubMainType;
        this.srcBillObjs = srcBillObjs;
        this.srcEntryRows = srcEntryRows;
        this.billCloseItems = billCloseItems;
        this.saveSrcBill = true;
    }

    /**
     * The source bills saved; their write-back logs are saved with them and their mutexes given
     * back afterwards.
     */
    public void setSourceBillInfo(SourceBillInfo sourceBillInfo) {
        this.sourceBillInfo = sourceBillInfo;
    }

    @Override
    public SaveTrackerAnsyResult call() {
        SaveTrackerAnsyResult result = new SaveTrackerAnsyResult();
        // Switches to rc only when it differs from the thread's current context; with rc null the
        // caller's context is used. The caller's context is not set back when the task ends.
        RequestContext callerContext = RequestContext.get();
        if (rc != null && rc != callerContext) {
            RequestContext.copyAndSet(rc);
        }
        // Both saves may be set up on one task. The tracker save runs first, and if it throws, the
        // source bill save is not attempted.
        try {
            if (saveBillTracker) {
                doSaveBillTracker();
            }
            if (saveSrcBill) {
                doSaveSrcBill();
            }
        } catch (Exception e) {
            log.error(e);
            result.setException(e);
        }
        return result;
    }

    @Override
    public void run() {
        // call has already logged the exception with its stack; this adds only its message.
        SaveTrackerAnsyResult result = call();
        if (result.getException() != null) {
            log.error(String.format("SaveTrackerRunnable failed: %s", result.getException().getMessage()));
        }
    }

    private void doSaveBillTracker() {
        // Null lists count as 0 in the log line.
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format("SaveTrackerRunnable.saveBillTracker(add %s bill, del %s bill)",
                    newBillTrackers == null ? 0 : newBillTrackers.size(),
                    delBillTrackerIds == null ? 0 : delBillTrackerIds.size()));
        }
        // New trackers are saved before the deletes run; either list may be null.
        if (newBillTrackers != null) {
            dbService.saveBillTrackers(newBillTrackers);
        }
        if (delBillTrackerIds != null) {
            dbService.deleteBillTrackers(delBillTrackerIds);
        }
        // The link log is built from trackerResult.getDelBillTrackers(), not from
        // delBillTrackerIds.
        trackerResult.saveBotpLinkLog.addBotpLinkLog(trackerContext, trackerResult, trackerResult.getDelBillTrackers(),
                null, dbService, sTraceId);
        String msg = ResManager.loadKDString("反写引擎，异步保存关联关系完毕", "SaveTrackerRunnable_0", "bos-mservice-botp",
                new Object[0]);
        trackerContext.getOperateLog().important(msg);
    }

    private void doSaveSrcBill() {
        try {
            // The before event fires even when there are no heads to save.
            ISaveTracker.ansyFireBeforeSaveSourceBill(trackerContext, srcSubMainType, srcBillObjs);
            if (srcBillObjs != null && srcBillObjs.length > 0) {
                kd.bos.data.BusinessDataWriter.save(srcSubMainType, srcBillObjs);
            }
            // The heads are saved before the hint is set. The hint is built from the heads'
            // primary keys and is in force only around the entry row saves. The inner finally
            // closes it even when a save throws.
            ShardingHintContext ctx = null;
            if (srcBillObjs != null && srcBillObjs.length > 0 && srcSubMainType != null
                    && ShardingHinter.isSharding(srcSubMainType.getAlias())) {
                Object[] pks = new Object[srcBillObjs.length];
                for (int i = 0; i < srcBillObjs.length; i++) {
                    pks[i] = srcBillObjs[i].getPkValue();
                }
                ctx = ShardingHinter.tryHint(srcSubMainType, pks);
                if (ctx != null) {
                    ctx.set();
                }
            }
            try {
                if (srcEntryRows != null) {
                    for (Map.Entry<EntityType, DynamicObject[]> entry : srcEntryRows.entrySet()) {
                        // Entry types with an empty row array are skipped.
                        if (entry.getValue().length > 0) {
                            kd.bos.data.BusinessDataWriter.save(entry.getKey(), entry.getValue());
                        }
                    }
                }
            } finally {
                if (ctx != null) {
                    ctx.close();
                }
            }
            // Close status is updated only when there are close items and at least one head.
            if (billCloseItems != null && srcBillObjs != null && srcBillObjs.length > 0) {
                ISaveTracker.updateBillCloseStatus(trackerContext, srcSubMainType, srcBillObjs, billCloseItems);
            }
            // The after event fires whether or not anything was saved.
            ISaveTracker.ansyFireAfterSaveSourceBill(trackerContext, srcSubMainType, srcBillObjs);
            if (sourceBillInfo != null) {
                // Write-back logs are saved before they are marked finished.
                ISaveTracker.saveWriteBackLogs(trackerContext, sourceBillInfo);
                ISaveTracker.updateWBLogFinishStatus(trackerContext, sourceBillInfo);
            }
            if (srcSubMainType != null && srcBillObjs != null && srcBillObjs.length > 0) {
                // The message names only the first bill's key, with the count of bills.
                String msg = String.format(ResManager.loadKDString("反写引擎，异步保存源单完毕：%1$s, %2$s(%3$s bills)",
                        "SaveTrackerRunnable_1", "bos-mservice-botp", new Object[0]),
                        srcSubMainType.getName(), srcBillObjs[0].getPkValue(), srcBillObjs.length);
                trackerContext.getOperateLog().important(msg);
            }
        } finally {
            // The operation leaves the mutexes of bills saved here to this task.
            if (sourceBillInfo != null) {
                // Release problems come back in errMsg and are only logged, not thrown.
                StringBuilder errMsg = new StringBuilder();
                sourceBillInfo.releaseDataMutex(errMsg);
                if (errMsg.length() > 0) {
                    log.error(errMsg.toString());
                }
            }
        }
    }
}
