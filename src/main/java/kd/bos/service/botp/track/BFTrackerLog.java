/*
 * Builds the link and write-back logs of an operation and caches bill numbers for them.
 * addWriteBackLogs runs once per batch: it groups the items that wrote back by target bill and
 * source entity, then turns each group into a row-link log, a pending write-back log under it and
 * a finished log under that. addRetryWriteBackLogs adds only finished logs, one per given
 * write-back log. Target-side logs gather in one list and source-side logs per source entity
 * number; both are changed only under the instance lock. Bill numbers are read through ORM queries
 * by getBillNo and batchLoadBillNos.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.log.TCLogDetailInfo;
import kd.bos.entity.botp.log.WBLogDetailInfo;
import kd.bos.entity.botp.log.WFLogDetailInfo;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.bizentity.Sheets;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.helper.WbLogBuilder;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 关联与反写日志：一次操作中，每张目标单的每个关联主实体，凡有反写的，生成
 * <ul>
 * <li>行关联日志（TCLogDetailInfo，随目标单保存）；</li>
 * <li>其下每个源单类型一条反写需求日志（WBLogDetailInfo，状态待处理，记录反写前后的关联与反写值，可据此重试）；</li>
 * <li>每条反写需求日志一条反写完成日志（WFLogDetailInfo，随源单保存，表明该反写已经执行）。</li>
 * </ul>
 * 还缓存日志与报告要用的单据编号。
 */
public class BFTrackerLog {

    private static final Log LOG = LogFactory.getLog(BFTrackerLog.class);

    /**
     * The class name labels the bill number queries in loadBillNos.
     */
    private static final String ALGO_KEY = BFTrackerLog.class.getName();

    /** 操作类型（操作元数据的 type）对应的日志操作标识 */
    public static final Map<String, String> OPTYPES;

    static {
        // Operation types map to one-letter log codes; save, submit, unsubmit and draft all log as
        // S. getOpType looks here first.
        Map<String, String> opTypes = new HashMap<>();
        opTypes.put("save", "S");
        opTypes.put("submit", "S");
        opTypes.put("unsubmit", "S");
        opTypes.put("draft", "S");
        opTypes.put("audit", "A");
        opTypes.put("unaudit", "U");
        opTypes.put("delete", "D");
        opTypes.put("valid", "V");
        opTypes.put("invalid", "I");
        // The map is public and static, so it is wrapped unmodifiable.
        OPTYPES = Collections.unmodifiableMap(opTypes);
    }

    /** 单据编号：实体编码 -> 单据id -> 单据编号 */
    public Map<String, Map<Long, String>> allBillNos = new HashMap<>();

    /** 本次操作的反写报告任务id */
    public long taskId = DBServiceHelper.genGlobalLongId();

    /** 随目标单保存的日志：行关联日志及反写需求日志 */
    private List<BOTPLog> toTargetLogs = new ArrayList<>();

    /** 随源单保存的反写完成日志，按源单实体编码 */
    private Map<String, List<BOTPLog>> toSourceLogs = new LinkedHashMap<>();

    private WbLogBuilder wbLogBuilder = new WbLogBuilder();

    /**
     * Returns the live list, so later addWriteBackLogs calls keep growing what the caller holds.
     */
    public synchronized List<BOTPLog> getToTargetLogs() {
        return toTargetLogs;
    }

    /** 源单实体的反写完成日志；没有时为空列表 */
    public synchronized List<BOTPLog> getToSourceLogs(String entityNumber) {
        // For an entity with no logs, a new unstored empty list is returned, so adding to it
        // changes nothing here.
        List<BOTPLog> logs = toSourceLogs.get(entityNumber);
        return logs == null ? new ArrayList<>() : logs;
    }

    /**
     * Writes the logs of one batch: for each target bill whose items wrote something to its
     * source bills, a row-link log, a write-back log per source bill type under it (the bill's
     * links and items of that type's rules before and after the operation), and a finish log per
     * write-back log to be saved with the source bills.
     */
    public void addWriteBackLogs(LinkItemContext linkItemContext, BFTrackerBatchContext batchContext,
            BFTrackerBatchResult batchResult) {
        BFTrackerContext trackerContext = linkItemContext.getTrackerContext();
        BFTrackerOpContext trackerOpContext = linkItemContext.getTrackerOpContext();

        // target bill id -> source entity number -> the items executed
        Map<Long, Map<String, List<WRule>>> executed = new LinkedHashMap<>();
        // Keeps the first compiler seen per source entity; its source main table id is used for
        // every log of that entity.
        Map<String, WRuleCompiler> rulesByEntity = new HashMap<>();
        // Only items that wrote to at least one source row count. Items with no compiled rule
        // version or no target bill id are skipped as well.
        for (WRule wRule : batchResult.getWRules()) {
            if (wRule.getExecuteSourceRows().isEmpty()) {
                continue;
            }
            WRuleCompiler ruleCompiler = trackerOpContext.getAllRuleVers().get(wRule.getRuleVerId());
            Long tBillId = getTargetBillId(wRule);
            if (ruleCompiler == null || tBillId == null) {
                continue;
            }
            rulesByEntity.putIfAbsent(ruleCompiler.getSourceEntityNumber(), ruleCompiler);
            // Both levels are LinkedHashMaps, so logs come out with bills and source entities in
            // the order their items first appear.
            executed.computeIfAbsent(tBillId, k -> new LinkedHashMap<>())
                    .computeIfAbsent(ruleCompiler.getSourceEntityNumber(), k -> new ArrayList<>()).add(wRule);
        }
        // A batch in which nothing was written back adds no logs.
        if (executed.isEmpty()) {
            return;
        }

        String opType = getOpType(trackerContext);
        String tEntityNumber = trackerContext.getTargetMainType().getName();
        String entityKey = linkItemContext.getLinkSetItem().getParentEntityKey();
        // One timestamp serves as start time for every log of the batch.
        Date now = new Date();
        List<BOTPLog> targetLogs = new ArrayList<>();
        Map<String, List<BOTPLog>> sourceLogs = new LinkedHashMap<>();
        for (Map.Entry<Long, Map<String, List<WRule>>> billEntry : executed.entrySet()) {
            Long tBillId = billEntry.getKey();
            // Each bill's current sheet and snapshot are cut out as single-bill Sheets; a bill
            // missing from either gives an empty Sheets.
            Sheets billSheets = sheetsOf(batchResult.getSheets(), tBillId);
            Sheets billSnapshot = sheetsOf(batchResult.getSnapshot(), tBillId);
            // The operation context's number is tried first; otherwise getBillNo reads the cache
            // or queries the bill.
            String tBillNo = trackerOpContext.getBillNo(tBillId);
            if (tBillNo == null) {
                tBillNo = getBillNo(tEntityNumber, tBillId);
            }

            BOTPLog tcLog = newLog(opType, now, tEntityNumber, linkItemContext.getMainTableId(), tBillId, tBillNo);
            tcLog.setStatus(BOTPLog.STATUS_FINISHED);
            TCLogDetailInfo tcDetail = new TCLogDetailInfo();
            tcDetail.setEntityKey(entityKey);
            // The row-link log shows the current links, or the snapshot when the bill has no
            // current sheet.
            tcDetail.setRows(wbLogBuilder.buildRows(billSheets.isEmpty() ? billSnapshot : billSheets));
            tcLog.setDetailInfo(tcDetail);
            targetLogs.add(tcLog);

            for (Map.Entry<String, List<WRule>> srcEntry : billEntry.getValue().entrySet()) {
                String sEntityNumber = srcEntry.getKey();
                WRuleCompiler ruleCompiler = rulesByEntity.get(sEntityNumber);
                // verIds gathers the rule versions of the executed items plus every version
                // registered for this source entity, so the logged sheets cover all rules of that
                // type. sBillIds collects the source bills actually written.
                Set<Long> verIds = new HashSet<>();
                Set<Long> sBillIds = new HashSet<>();
                for (WRule wRule : srcEntry.getValue()) {
                    verIds.add(wRule.getRuleVerId());
                    wRule.getExecuteSourceRows().keySet().forEach(sId -> sBillIds.add(sId.getBillId()));
                }
                Map<Long, WRuleCompiler> srcRules = trackerOpContext.getRuleBySrcBill().get(sEntityNumber);
                if (srcRules != null) {
                    verIds.addAll(srcRules.keySet());
                }

                BOTPLog wbLog = newLog(opType, now, tEntityNumber, linkItemContext.getMainTableId(), tBillId, tBillNo);
                // Parent ids chain the logs: the write-back log under the row-link log, and the
                // finish log under the write-back log. newLog assigns ids at once, so the chain
                // exists before anything is saved.
                wbLog.setParentId(tcLog.getId());
                // The write-back log stays pending until a finish log saved with the source bills
                // answers it.
                wbLog.setStatus(BOTPLog.STATUS_PENDING);
                setSource(wbLog, sEntityNumber, ruleCompiler.getSrcMainTableId(), sBillIds);
                WBLogDetailInfo wbDetail = new WBLogDetailInfo();
                wbDetail.setEntityKey(entityKey);
                // Before and after are built over the same verIds, so the two can be compared rule
                // by rule.
                wbDetail.setSnapshot(wbLogBuilder.buildSheets(billSnapshot, verIds));
                wbDetail.setSheets(wbLogBuilder.buildSheets(billSheets, verIds));
                wbLog.setDetailInfo(wbDetail);
                targetLogs.add(wbLog);

                BOTPLog wfLog = newLog(opType, now, tEntityNumber, linkItemContext.getMainTableId(), tBillId, tBillNo);
                wfLog.setParentId(wbLog.getId());
                wfLog.setStatus(BOTPLog.STATUS_FINISHED);
                setSource(wfLog, sEntityNumber, ruleCompiler.getSrcMainTableId(), sBillIds);
                WFLogDetailInfo wfDetail = new WFLogDetailInfo();
                // The finish log records what this source entity's executed items wrote.
                wfDetail.setContent(wbLogBuilder.buildWriteContent(srcEntry.getValue()));
                wfLog.setDetailInfo(wfDetail);
                sourceLogs.computeIfAbsent(sEntityNumber, k -> new ArrayList<>()).add(wfLog);
            }
        }
        // Logs are built outside the lock and merged in one short step, so a batch's logs are
        // added together.
        synchronized (this) {
            toTargetLogs.addAll(targetLogs);
            for (Map.Entry<String, List<BOTPLog>> entry : sourceLogs.entrySet()) {
                toSourceLogs.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
    }

    /**
     * After a retry has written back what the write-back logs ask for: a finish log per
     * write-back log, saved with its source bills (which marks the write-back log finished).
     */
    public void addRetryWriteBackLogs(LinkItemContext linkItemContext, Sheets snapshot, Sheets sheets,
            BOTPLog[] wbLogs) {
        Date now = new Date();
        List<BOTPLog> logs = new ArrayList<>(wbLogs.length);
        // Each finish log copies its target and source fields from its write-back log, so no bill
        // number lookup is needed.
        for (BOTPLog wbLog : wbLogs) {
            BOTPLog wfLog = newLog(wbLog.getOpType(), now, wbLog.getTentityNumber(), wbLog.getTTableId(),
                    wbLog.getTBillId(), wbLog.getTBillNo());
            wfLog.setParentId(wbLog.getId());
            wfLog.setStatus(BOTPLog.STATUS_FINISHED);
            wfLog.setSentityNumber(wbLog.getSentityNumber());
            wfLog.setSTableId(wbLog.getSTableId());
            wfLog.setSBillId(wbLog.getSBillId());
            wfLog.setSBillNo(wbLog.getSBillNo());
            WFLogDetailInfo wfDetail = new WFLogDetailInfo();
            // Content is the current sheets, passing null where addWriteBackLogs passes the rule
            // version ids.
            wfDetail.setContent(wbLogBuilder.buildSheets(sheets, null));
            wfLog.setDetailInfo(wfDetail);
            logs.add(wfLog);
        }
        synchronized (this) {
            for (BOTPLog log : logs) {
                toSourceLogs.computeIfAbsent(log.getSentityNumber(), k -> new ArrayList<>()).add(log);
            }
        }
    }

    /**
     * Loads the bill numbers of the target bills and the source bills of the sheets, by entity
     * number and bill id.
     */
    public Map<String, Map<Long, String>> batchLoadBillNos(LinkItemContext linkItemContext, Sheets snapshot,
            Sheets sheets) {
        // Ids are grouped by entity number so each entity takes one query. The target entity gets
        // each sheet's bill id, and each source entity gets the bill ids its rows point to.
        Map<String, Set<Long>> billIds = new LinkedHashMap<>();
        String tEntityNumber = linkItemContext.getTrackerContext().getTargetMainType().getName();
        // Either argument may be null and is then skipped.
        for (Sheets s : new Sheets[] {snapshot, sheets}) {
            if (s == null) {
                continue;
            }
            for (Sheet sheet : s.values()) {
                billIds.computeIfAbsent(tEntityNumber, k -> new HashSet<>()).add(sheet.getBillId());
                for (kd.bos.service.botp.track.bizentity.Row row : sheet.getRows().values()) {
                    // Rows with no source id or no source bill id have no source bill to number.
                    if (row.getSId() == null || row.getSId().getBillId() == null) {
                        continue;
                    }
                    // The source entity is found from the row's table id through its table
                    // definition; unknown tables drop out.
                    String sEntityNumber = getEntityNumber(row.getSId().getTableId());
                    if (sEntityNumber != null) {
                        billIds.computeIfAbsent(sEntityNumber, k -> new HashSet<>()).add(row.getSId().getBillId());
                    }
                }
            }
        }
        Map<String, Map<Long, String>> billNos = new HashMap<>();
        for (Map.Entry<String, Set<Long>> entry : billIds.entrySet()) {
            // The numbers are returned without being put into the allBillNos cache.
            billNos.put(entry.getKey(), loadBillNos(entry.getKey(), entry.getValue()));
        }
        return billNos;
    }

    /** 单据编号：tableId 为单据的任一关联表id（单据头或分录） */
    public String getBillNo(Long tableId, Long billId) {
        // Any link table id of the bill, head or entry, resolves to its entity number.
        String entityNumber = getEntityNumber(tableId);
        return entityNumber == null ? null : getBillNo(entityNumber, billId);
    }

    public String getBillNo(String entityNumber, Long billId) {
        // A blank entity number or null id gives null without a query.
        if (StringUtils.isBlank(entityNumber) || billId == null) {
            return null;
        }
        synchronized (this) {
            Map<Long, String> billNos = allBillNos.get(entityNumber);
            // containsKey rather than a null check, so a bill whose number came back null is
            // cached as a miss and not queried again.
            if (billNos != null && billNos.containsKey(billId)) {
                return billNos.get(billId);
            }
        }
        // The query runs outside the lock, so two callers may both query the same bill; each then
        // puts its own result.
        Set<Long> ids = new HashSet<>();
        ids.add(billId);
        Map<Long, String> loaded = loadBillNos(entityNumber, ids);
        synchronized (this) {
            Map<Long, String> billNos = allBillNos.computeIfAbsent(entityNumber, k -> new HashMap<>());
            billNos.put(billId, loaded.get(billId));
        }
        return loaded.get(billId);
    }

    // ------------------------------------------------------------------------------------------

    private static Long getTargetBillId(WRule wRule) {
        // Uses the current target row, or the history row when the item has none. The bill id
        // comes from the row's id, otherwise from its parent.
        kd.bos.service.botp.track.bizentity.Row row = wRule.getRow() != null ? wRule.getRow() : wRule.getHistoryRow();
        if (row == null) {
            return null;
        }
        if (row.getId() != null && row.getId().getBillId() != null) {
            return row.getId().getBillId();
        }
        return row.getParent() == null ? null : row.getParent().getBillId();
    }

    private static Sheets sheetsOf(Sheets sheets, Long billId) {
        Sheets result = new Sheets();
        Sheet sheet = sheets == null ? null : sheets.get(billId);
        if (sheet != null) {
            result.add(sheet);
        }
        return result;
    }

    private static BOTPLog newLog(String opType, Date now, String tEntityNumber, Long tTableId, Long tBillId,
            String tBillNo) {
        BOTPLog log = new BOTPLog();
        // Each log gets a global id at once, so children can point at it through setParentId
        // before saving.
        log.setId(DBServiceHelper.genGlobalLongId());
        log.setOpType(opType);
        log.setStartTime(now);
        log.setTentityNumber(tEntityNumber);
        log.setTTableId(tTableId);
        log.setTBillId(tBillId);
        log.setTBillNo(tBillNo);
        return log;
    }

    private void setSource(BOTPLog log, String sEntityNumber, Long sMainTableId, Set<Long> sBillIds) {
        log.setSentityNumber(sEntityNumber);
        log.setSTableId(sMainTableId);
        // A log covers every source bill of the type; a single one is named.
        if (sBillIds.size() == 1) {
            // With two or more source bills the bill id and number stay unset; for example, items
            // writing to bills 7 and 9 give a log with only entity and table.
            Long sBillId = sBillIds.iterator().next();
            log.setSBillId(sBillId);
            log.setSBillNo(getBillNo(sEntityNumber, sBillId));
        }
    }

    private static String getOpType(BFTrackerContext trackerContext) {
        Map<String, Object> opMeta = trackerContext.getOpMeta();
        Object metaType = opMeta == null ? null : opMeta.get("type");
        // A type found in OPTYPES wins. Otherwise the enum decides, with UnCancel as V and Cancel
        // as I, and a missing or unmapped type gives an empty code.
        if (metaType instanceof String && OPTYPES.containsKey(metaType)) {
            return OPTYPES.get(metaType);
        }
        BFTrackerOpType opType = trackerContext.getOpType();
        if (opType == null) {
            return "";
        }
        switch (opType) {
            case Save:
            case Draft:
                return "S";
            case Audit:
                return "A";
            case UnAudit:
                return "U";
            case UnCancel:
                return "V";
            case Cancel:
                return "I";
            case Delete:
                return "D";
            default:
                return "";
        }
    }

    private static String getEntityNumber(Long tableId) {
        if (tableId == null) {
            return null;
        }
        // A table id unknown to ConvertMetaServiceHelper gives null.
        TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
        return tableDefine == null ? null : tableDefine.getEntityNumber();
    }

    private static Map<Long, String> loadBillNos(String entityNumber, Set<Long> billIds) {
        Map<Long, String> billNos = new HashMap<>();
        // Null ids are removed from the caller's set itself, before the query.
        billIds.remove(null);
        if (billIds.isEmpty()) {
            return billNos;
        }
        try {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Only bill types with a bill number field are read; any other entity gives an empty
            // map.
            String billNoKey = mainType instanceof BillEntityType ? ((BillEntityType) mainType).getBillNo() : null;
            if (StringUtils.isBlank(billNoKey)) {
                return billNos;
            }
            // One query with an in filter covers all ids; ids with no row are simply absent from
            // the map.
            QFilter filter = new QFilter("id", "in", new ArrayList<>(billIds));
            // try-with-resources closes the DataSet even when reading fails.
            try (DataSet dataSet = ORM.create().queryDataSet(ALGO_KEY, entityNumber, "id, " + billNoKey,
                    new QFilter[] {filter})) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Keys are the id column read as Long, matching the Long ids callers look up.
                    billNos.put(row.getLong("id"), row.getString(billNoKey));
                }
            }
        } catch (RuntimeException e) {
            // Bill numbers only label logs and reports; a failed read leaves them out.
            LOG.error(e);
        }
        return billNos;
    }
}
