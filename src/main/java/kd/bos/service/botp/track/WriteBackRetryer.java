/*
 * Retries write-back requirement logs whose earlier run did not complete. retry filters the given
 * logs by detail type, status, age and related logs, takes one strict data mutex per remaining
 * log, then for each locked log rebuilds the snapshot and current sheets, reconciles their rows
 * and rules into one list and hands it to a WriteBackEngine. Held mutexes are released in a
 * finally block. Check failures go to both opResult and failWbLogIds, while mutex refusals go to
 * opResult only; callers read both through the getters after retry.
 */
package kd.bos.service.botp.track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.BOTPLogService;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.WriteBackRuleCache;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.log.WBLogDetailInfo;
import kd.bos.entity.botp.log.WFLogDetailInfo;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.bizentity.Sheets;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.SheetSync;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.helper.WbLogBuilder;
import kd.bos.service.botp.track.opcontroller.IOpController;
import kd.bos.servicehelper.TimeServiceHelper;

public class WriteBackRetryer extends WriteBacker {

    private static final Log LOG = LogFactory.getLog(WriteBackRetryer.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
    /**
     * Ten minutes in milliseconds (600000). A log must have started at least this long ago before
     * it may be retried, so a run that may still be in progress is left alone.
     */
    private static final long OVER_TIME = 10 * 60 * 1000L;

    /**
     * Maps each rule version id to its compiler. loadRuleVers fills it for every version seen in
     * any processed log, and the whole map is passed to SheetSync.calcRealAmount.
     */
    private Map<Long, WRuleCompiler> allRuleVers = new HashMap<>();
    /**
     * Holds the same compilers grouped by the rule's source entity number, so execWriteLogicUnit
     * can pick only the rules of one source bill.
     */
    private Map<String, Map<Long, WRuleCompiler>> dctRuleBySrcBill = new HashMap<>();
    /**
     * Collects one error entry per rejected log, keyed by the log id; nothing in this class clears
     * it.
     */
    private OperationResult opResult = new OperationResult();
    /**
     * Ids of logs whose mutex is currently held, stored as strings because that is the dataObjId
     * form used in the mutex requests. It is emptied only after a successful release.
     */
    private Set<String> mutexDataIds = new HashSet<>();
    /**
     * Ids of every log rejected by a check; checkLogStatus reads it back to skip logs that already
     * failed in its first pass.
     */
    private Set<Long> failWbLogIds = new HashSet<>();

    public WriteBackRetryer(BFTrackerContext trackerContext, BFTrackerResult trackerResult,
                            IOpController opController, BFTrackerDbService dbService) {
        super(trackerContext, trackerResult, opController, dbService);
    }

    public OperationResult getOpResult() {
        return opResult;
    }

    public Set<Long> getFailWbLogIds() {
        return failWbLogIds;
    }

    @Override
    public void retry(BOTPLog[] wbLogs) {
        // The base retry runs before any check or lock request.
        super.retry(wbLogs);
        try {
            // 校验状态
            Map<Long, BOTPLog> tcLogs = new HashMap<>(wbLogs.length);
            // checkLogStatus fills tcLogs as a side result, mapping parent log id to parent log;
            // doRetry reuses it to find each log's relation log.
            List<BOTPLog> canRetryLogs = checkLogStatus(wbLogs, tcLogs);
            // When nothing is left after filtering, no mutex is requested, and the finally block
            // finds mutexDataIds empty.
            if (canRetryLogs.isEmpty()) {
                return;
            }
            // 申请互斥
            List<BOTPLog> mutexSuccessLogs = doStartNetworkCtrl(canRetryLogs);
            // Logs whose mutex was refused already have an error in opResult but are not in
            // failWbLogIds.
            if (mutexSuccessLogs.isEmpty()) {
                return;
            }
            // 开始运算和重试
            doRetry(mutexSuccessLogs, tcLogs);
        } finally {
            // Runs on early return and on exceptions too, so locks taken by doStartNetworkCtrl are
            // released even if doRetry throws. A failed release is only logged.
            doReleaseDataMutex();
        }
    }

    /**
     * Handles each locked log on its own. A log whose link-set item cannot be found is recorded as
     * failed and skipped; the rest are rebuilt and written back in list order.
     */
    private void doRetry(List<BOTPLog> wbLogs, Map<Long, BOTPLog> tcLogs) {
        WbLogBuilder wbLogBuilder = new WbLogBuilder();
        for (BOTPLog wbLog : wbLogs) {
            // 构建重试的数据结构
            WBLogDetailInfo wbDetails = (WBLogDetailInfo) wbLog.getDetailInfo();
            // The entity key stored in the log's details is matched against the parent entity key
            // of the target's link-set items.
            LinkSetItemElement linkSetItem = loadLinkSetItem(wbDetails.getEntityKey());
            if (linkSetItem == null) {
                addFailWbLog(wbLog.getId(), "retrywb.linksetitem_null", String.format(ResManager.loadKDString(
                    "重试反写，读取【%s】的关联主实体属性配置失败，无法重新反写，请打开单据设计器，检查关联配置属性。", "WriteBackRetryer_4", BOS_MSERVICE_BOTP, new Object[0]),
                    trackerContext.getTargetMainType().getDisplayName().toString()));
                continue;
            }
            // Always present for logs passed by checkLogStatus, which rejects any log whose parent
            // was not loaded.
            BOTPLog tcLog = tcLogs.get(wbLog.getParentId());
            Sheets snapshot = wbLogBuilder.createSnapshot(tcLog, wbLog);
            Sheets sheets = wbLogBuilder.createSheets(tcLog, wbLog);

            // Must run before calcRealAmount and execWriteLogicUnit, which read the compiler maps
            // it fills; versions loaded for earlier logs stay in the maps.
            loadRuleVers(snapshot, sheets);
            // Compares the current sheets with the snapshot and classifies rows as added, edited
            // or deleted.
            AED<Row> aedRows = SheetSync.syncRows(sheets, snapshot);
            List<WRule> lstWRules = mergeWRuleWithHistory(aedRows);
            // Receives every compiled version loaded so far, not only this source bill's group.
            SheetSync.calcRealAmount(allRuleVers, lstWRules);

            LinkItemContext linkItemContext = LinkItemContext.create(trackerContext, trackerOpContext, linkSetItem);
            // The source entity number selects which group of compiled rules the engine receives.
            execWriteLogicUnit(linkItemContext, wbLog.getSentityNumber(), lstWRules);

            // Records the retry result for this single log, with both the snapshot and the current
            // sheets.
            trackerResult.getTrackerLog().addRetryWriteBackLogs(linkItemContext, snapshot, sheets, new BOTPLog[]{wbLog});
        }
    }

    /***
     * 运行一个反写单元
     */
    private void execWriteLogicUnit(LinkItemContext linkItemContext, String srcEntityNumber, List<WRule> wRules) {

        // A new context and engine are built for each log, so no engine state carries over from
        // one log to the next.
        WriteBackContext writeBackContext = new WriteBackContext(trackerContext, linkItemContext, trackerResult, trackerContext.getDbService());

        WriteBackEngine writeBackEngine = new WriteBackEngine(writeBackContext);
        Map<Long, WRuleCompiler> rules = dctRuleBySrcBill.get(srcEntityNumber);
        writeBackEngine.doWriteBack(rules, wRules);

    }

    /**
     * Turns rule-level differences into one list, each entry built by WRule.mergeHistoryRow from
     * its current and snapshot sides. Deleted rules get a null current side, added rules get a
     * null snapshot side, and edited rules get both. The output lists deletes first, then edits,
     * then adds: for example, 1 delete, 2 edits and 1 add give 4 entries in that order.
     */
    private List<WRule> mergeWRuleWithHistory(AED<Row> aedRows) {
        AED<WRule> aedWRule = SheetSync.syncWRules(aedRows);
        int size = aedWRule.getDeleteList().size()
                + aedWRule.getEditList().size()
                + aedWRule.getAddList().size();
        List<WRule> wrules = new ArrayList<>(size);
        for (WRule snapWRule : aedWRule.getDeleteList()) {
            WRule wRule = WRule.mergeHistoryRow(null, snapWRule);
            wrules.add(wRule);
        }
        for (Tuple<WRule, WRule> tuple : aedWRule.getEditList()) {
            WRule currWRule = tuple.item1;
            WRule snapWRule = tuple.item2;
            WRule wRule = WRule.mergeHistoryRow(currWRule, snapWRule);
            wrules.add(wRule);
        }
        for (WRule currWRule : aedWRule.getAddList()) {
            WRule wRule = WRule.mergeHistoryRow(currWRule, null);
            wrules.add(wRule);
        }
        return wrules;
    }

    /**
     * 检查日志是否允许重试
     */
    private List<BOTPLog> checkLogStatus(BOTPLog[] wbLogs, Map<Long, BOTPLog> tcLogs) {
        // Works in three passes: per-log checks that need no database, then bulk loading of
        // relation logs and execution logs, then checks against what was loaded.
        Set<Long> tcLogIds = new HashSet<>(wbLogs.length);
        // Maps source table id to the ids of logs from that table, because execution logs are
        // loaded through the source entity's database route, with one query per table.
        Map<Long, Set<Long>> wbLogIdGroupByST = new HashMap<>(wbLogs.length);
        Date currTime = TimeServiceHelper.now();

        for (BOTPLog wbLog : wbLogs) {
            if (!(wbLog.getDetailInfo() instanceof WBLogDetailInfo)) {
                addFailWbLog(wbLog.getId(), "retrywb.wblog_isnot", ResManager.loadKDString(
                    "重试反写，传入的日志，不是反写需求日志，不能据此抓取反写需求重新反写。", "WriteBackRetryer_5", BOS_MSERVICE_BOTP, new Object[0]));
                continue;
            }
            // Only status "0" or "2", compared ignoring case, is retryable; any other status is
            // reported as already finished.
            if (!StringUtils.equalsIgnoreCase(wbLog.getStatus(), "0")
                    && !StringUtils.equalsIgnoreCase(wbLog.getStatus(), "2")) {
                addFailWbLog(wbLog.getId(), "retrywb.wblog_finish", ResManager.loadKDString(
                    "重试反写，传入的反写需求已经完成，不需要重新反写。", "WriteBackRetryer_1", BOS_MSERVICE_BOTP, new Object[0]));
                continue;
            }
            // Rejects logs started less than OVER_TIME ago. For example, a start at 10:00 with now
            // at 10:05 gives 10:10 > 10:05, so the log is rejected; at 10:11 it passes.
            if (wbLog.getStartTime().getTime() + OVER_TIME > currTime.getTime()) {
                addFailWbLog(wbLog.getId(), "retrywb.wblog_overtime", ResManager.loadKDString(
                    "重试反写，传入的反写需求还未超时，可能还在执行，请稍后再试。", "WriteBackRetryer_2", BOS_MSERVICE_BOTP, new Object[0]));
                continue;
            }
            // Only logs passing these checks contribute a parent id and are queried for execution
            // logs.
            tcLogIds.add(wbLog.getParentId());
            wbLogIdGroupByST
                    .computeIfAbsent(wbLog.getSTableId(), s -> new HashSet<>())
                    .add(wbLog.getId());
        }

        // 1.加载关联日志
        BOTPLogService service = new BOTPLogService();
        if (!tcLogIds.isEmpty()) {
            // Relation logs are read in one call through the target main type's route; a parent
            // that is not found is reported in the third pass.
            BOTPLog[] logs = service.load(trackerContext.getTargetMainType().getDBRouteKey(), tcLogIds.toArray(new Long[0]));
            for (BOTPLog log : logs) {
                tcLogs.put(log.getId(), log);
            }
        }
        // 2.加载执行日志
        Map<Long, BOTPLog> wfLogs = new HashMap<>(wbLogs.length);
        for (Map.Entry<Long, Set<Long>> wbLogIdOneST : wbLogIdGroupByST.entrySet()) {
            Long sTableId = wbLogIdOneST.getKey();
            TableDefine sTableDefine = EntityMetadataCache.loadTableDefine(sTableId);
            MainEntityType sMainType = EntityMetadataCache.getDataEntityType(sTableDefine.getEntityNumber());
            // Loads the children of each write-back log. Only those with WFLogDetailInfo count,
            // and they are keyed by their parent so the third pass can look them up by write-back
            // log id.
            BOTPLog[] logs = service.loadByParentIds(sMainType.getDBRouteKey(), wbLogIdOneST.getValue().toArray(new Long[0]));
            for (BOTPLog log : logs) {
                if (log.getDetailInfo() instanceof WFLogDetailInfo) {
                    Long wbLogId = log.getParentId();
                    wfLogs.put(wbLogId, log);
                }
            }
        }

        // 3.校验
        List<BOTPLog> passLogs = new ArrayList<>(wbLogs.length);
        for (BOTPLog wbLog : wbLogs) {
            // Skips logs already in failWbLogIds, such as those rejected in the first pass, so
            // each rejection is reported once.
            if (failWbLogIds.contains(wbLog.getId())) {
                continue;
            }
            if (!tcLogs.containsKey(wbLog.getParentId())) {
                addFailWbLog(wbLog.getId(), "retrywb.tclog_null", ResManager.loadKDString(
                    "重试反写，传入的反写需求未找到关联的行关联关系日志，数据缺失，无法重新反写。", "WriteBackRetryer_3", BOS_MSERVICE_BOTP, new Object[0]));
                continue;
            }
            // An existing execution log means the write-back already ran, so the log is reported
            // as finished even though its status allowed a retry.
            if (wfLogs.containsKey(wbLog.getId())) {
                addFailWbLog(wbLog.getId(), "retrywb.wblog_finish", ResManager.loadKDString(
                    "重试反写，传入的反写需求已经完成，不需要重新反写。", "WriteBackRetryer_1", BOS_MSERVICE_BOTP, new Object[0]));
                continue;
            }
            passLogs.add(wbLog);
        }

        return passLogs;
    }

    /**
     * Marks a log as failed in two places: the id set used to skip it later, and an error-level
     * entry in opResult carrying the code and message.
     */
    private void addFailWbLog(Long wbLogId, String errCode, String message) {
        failWbLogIds.add(wbLogId);
        OperateErrorInfo errorInfo = new OperateErrorInfo(errCode, ErrorLevel.Error, wbLogId);
        errorInfo.setMessage(message);
        opResult.addErrorInfo(errorInfo);
    }

    /**
     * Returns the first link-set item whose parent entity key equals the given key ignoring case,
     * or null when none matches.
     */
    private LinkSetItemElement loadLinkSetItem(String parentEntityKey) {
        LinkSetItemElement linkSetItem = null;
        for (LinkSetItemElement item : trackerContext.getLinkSet().getItems()) {
            if (StringUtils.equalsIgnoreCase(item.getParentEntityKey(), parentEntityKey)) {
                linkSetItem = item;
                break;
            }
        }
        return linkSetItem;
    }

    /**
     * 有可能回滚规则版本，要从快照中读规则版本。
     */
    private void loadRuleVers(Sheets snapshot, Sheets sheets) {
        // Version ids from the snapshot and the current sheets are merged into one set so each
        // version is compiled once. Either Sheets may be null.
        Set<Long> verIds = new HashSet<>();
        if (snapshot != null) {
            for (Sheet sheet : snapshot.values()) {
                for (Row row : sheet.getRows().values()) {
                    for (WRule wRule : row.getWrules().values()) {
                        verIds.add(wRule.getRuleVerId());
                    }
                }
            }
        }
        if (sheets != null) {
            for (Sheet sheet : sheets.values()) {
                for (Row row : sheet.getRows().values()) {
                    for (WRule wRule : row.getWrules().values()) {
                        verIds.add(wRule.getRuleVerId());
                    }
                }
            }
        }
        for (long verId : verIds) {
            WriteBackRuleElement rule = WriteBackRuleCache.loadRuleVer(verId);
            // A version that the cache cannot supply is left out of both maps.
            if (rule != null) {
                WRuleCompiler wRuleCompiler = new WRuleCompiler(trackerContext, Long.valueOf(verId), rule);
                allRuleVers.put(verId, wRuleCompiler);

                // Rules are grouped under their source entity number. A later compiler for the
                // same version id replaces the earlier one.
                Map<Long, WRuleCompiler> map = dctRuleBySrcBill.get(rule.getSourceEntityNumber());
                if (map == null) {
                    map = new HashMap<>(1);
                    dctRuleBySrcBill.put(rule.getSourceEntityNumber(), map);
                }
                map.put(verId, wRuleCompiler);
            }
        }
    }

    /**
     * 申请互斥网控
     */
    private List<BOTPLog> doStartNetworkCtrl(List<BOTPLog> wbLogs) {

        // Ids already held by this instance are left out of the request, so no lock is asked for
        // twice.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(wbLogs.size());
        for (BOTPLog wbLog : wbLogs) {
            String objId = String.valueOf(wbLog.getId());
            if (mutexDataIds.contains(objId)) {
                continue;
            }
            Map<String, Object> requireParam = createDataMutexParam(objId);
            mutexRequireList.add(requireParam);
        }
        List<BOTPLog> successLogs = new ArrayList<>(wbLogs.size());
        // The request is made under a TX.notSupported handle. Both the handle and the mutex client
        // are closed by try-with-resources.
        try (TXHandle h = TX.notSupported()) {
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (BOTPLog wbLog : wbLogs) {
                    String objId = String.valueOf(wbLog.getId());
                    Boolean ret = mutexResult.get(objId);
                    // Each granted id is remembered for release and its log kept. A refused id
                    // yields a mutex_fail error, but the log is not added to failWbLogIds.
                    if (ret) {
                        mutexDataIds.add(objId);
                        successLogs.add(wbLog);
                    } else {
                        OperateErrorInfo errorInfo = new OperateErrorInfo("retrywb.mutex_fail", ErrorLevel.Error, Long.valueOf(wbLog.getId()));
                        errorInfo.setMessage(ResManager.loadKDString(
                            "并发冲突，重试反写，申请互斥锁失败，请稍后再试。", "WriteBackRetryer_0", BOS_MSERVICE_BOTP, new Object[0]));
                        opResult.addErrorInfo(errorInfo);
                    }
                }
            } catch (IOException e) {
                // An I/O failure while requesting aborts the whole retry with a KDException that
                // carries the cause. Ids already in mutexDataIds are still released by retry's
                // finally block.
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "WriteBackRetryer_6", BOS_MSERVICE_BOTP, new Object[0]),
                                e.getMessage()));
                throw new KDException(e, ec);
            }
        }
        return successLogs;
    }

    /**
     * 释放互斥网控，方法内部会清除已经申请到的互斥数据。
     */
    private boolean doReleaseDataMutex() {
        // Nothing held means nothing to release, which is reported as success.
        if (mutexDataIds.isEmpty()) {
            return true;
        }

        // Release requests are rebuilt with the same parameters used when requiring, so they
        // identify the same locks.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(mutexDataIds.size());
        for (String billId : mutexDataIds) {
            Map<String, Object> requireParam = createDataMutexParam(billId);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            dataMutex.batchRelease(mutexRequireList);
        } catch (IOException e) {
            // On failure the error is logged, mutexDataIds is left unchanged, and the method
            // returns false; retry ignores the return value.
            LOG.error(e);
            return false;
        }
        // Cleared only after a successful release, so the same instance can request these ids
        // again.
        mutexDataIds.clear();

        return true;
    }

    /**
     * Builds one mutex request for a log id under a fixed group, the "botp_log" entity and the
     * "retry" operation, marked strict. Require and release must use identical values.
     */
    private Map<String, Object> createDataMutexParam(String billId) {
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", billId);
        requireParam.put("groupId", "default_netctrl");
        requireParam.put("entityKey", "botp_log");
        requireParam.put("operationKey", "retry");
        requireParam.put("isStrict", true);
        return requireParam;
    }
}
