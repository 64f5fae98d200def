/*
 * Persists the outcome of a write-back tracking run: entry-level and bill-level link records,
 * write-back snapshots, the saved source bills with their close status, and the matching log
 * records. The interface defines a save lifecycle whose instances come from get(). The static
 * helpers do the actual writes through a BFTrackerDbService, using the data collected in a
 * BFTrackerResult and the entity types held by a BFTrackerContext. Entry-level link writes run
 * under a sharding hint on the target bill ids when one applies. Source-bill entry rows are
 * written page by page under a hint on the source bill ids, and then the head close fields are
 * recomputed from stored entry statuses and saved again.
 */
package kd.bos.service.botp.track.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.BOTPLogService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.BillCloseType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.log.WFLogDetailInfo;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.BillCloseItem;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.servicehelper.botp.BOTPLogServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Lifecycle contract for one save run. Only saveBeforeTrans and saveTrans must be implemented; the
 * other phases default to empty bodies, so an implementation overrides just the phases it needs.
 */
public interface ISaveTracker {
    /**
     * Interface fields are implicitly static and final, so this single logger is shared by every
     * implementation and by the static helpers such as saveWriteBackLogs.
     */
    Log log = LogFactory.getLog(ISaveTracker.class);
     /**
      * Each call builds a new SaveTrackerAnsy, so no tracker instance is shared between callers.
      */
     static  ISaveTracker get() {
        return new SaveTrackerAnsy();
    }

    void saveBeforeTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService);

    default void saveBeginTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {}

    void saveTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService);

    default void saveAfterTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
    }

    default void rollbackSave(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
    }

    default void saveFinally(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
    }

    /**
     * Inserts new entry link rows, deletes removed ones, records the removal in the link log, then
     * deletes old write-back snapshots before saving new ones. Finally, it stores the target-side
     * BOTP logs.
     */
    static void saveEntryTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        // The count summary is formatted only when the operate log is enabled, so nothing is built
        // otherwise.
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format(
                    "saveEntryTrackers(add %s row, del %s row, del %s wb_row, add %s wb_row",
                    trackerResult.getNewEntryTrackers().size(),
                    trackerResult.getDelEntryTrackerIds().size(),
                    trackerResult.getDelWBSnapIds().size(),
                    trackerResult.getNewWBSnaps().size()));
        }
        // tryHint routes the following statements to the shard holding the target bills; a null
        // result means no hint applies, and the same sequence runs on the default route.
        ShardingHintContext ctx = ShardingHinter
                .tryHint(trackerContext.getTargetMainType(), trackerContext.getTargetBillIds().toArray());
        if (ctx != null) {
            try {
                // The hint must be set before the writes so they reach the hinted shard; the
                // finally block closes it even when a write throws.
                ctx.set();
                dbService.saveEntryTrackers(trackerResult.getNewEntryTrackers());
                dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
                // The link log gets null for bill trackers and the deleted entry trackers, tagged
                // with the current request trace id, so removed links are recorded alongside the
                // physical delete.
                trackerResult.saveBotpLinkLog.addBotpLinkLog(trackerContext, trackerResult, null, trackerResult.getDelEntryTrackers(), dbService, RequestContext.get().getTraceId());
                dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
                dbService.saveWBSnap(trackerResult.getNewWBSnaps());
            } finally {
                ctx.close();
            }
        } else {
            dbService.saveEntryTrackers(trackerResult.getNewEntryTrackers());
            dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
            trackerResult.saveBotpLinkLog.addBotpLinkLog(trackerContext, trackerResult, null, trackerResult.getDelEntryTrackers(), dbService, RequestContext.get().getTraceId());
            dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
            dbService.saveWBSnap(trackerResult.getNewWBSnaps());
        }
        // 保存关联写入日志
        if (!trackerResult.getTrackerLog().getToTargetLogs().isEmpty()) {
            String dbRouteKey = trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();
            BOTPLog[] toTargetLogs = trackerResult.getTrackerLog().getToTargetLogs().toArray(new BOTPLog[0]);
            BOTPLogServiceHelper.addLogs(dbRouteKey, toTargetLogs, null);
        }
    }

    /**
     * Deletes entry link rows and snapshots and logs the removed links, then empties the three
     * delete collections on trackerResult. A later save using the same result will therefore
     * neither delete nor log them again.
     */
    static void deleteEntryTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format(
                    "deleteEntryTrackers(del %s row, del %s wb_row",
                    trackerResult.getDelEntryTrackerIds().size(),
                    trackerResult.getDelWBSnapIds().size()));
        }
        // 分库物理删除
        ShardingHintContext ctx = ShardingHinter
                .tryHint(trackerContext.getTargetMainType(), trackerContext.getTargetBillIds().toArray());
        if (ctx != null) {
            try {
                ctx.set();
                dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
                dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
                // The link log reads getDelEntryTrackers, so it must run before that collection is
                // cleared below.
                trackerResult.saveBotpLinkLog.addBotpLinkLog(trackerContext, trackerResult, null, trackerResult.getDelEntryTrackers(), dbService, RequestContext.get().getTraceId());
                trackerResult.getDelWBSnapIds().clear();
                trackerResult.getDelEntryTrackerIds().clear();
                trackerResult.getDelEntryTrackers().clear();
            } finally {
                ctx.close();
            }
        } else {
            dbService.deleteEntryTrackers(trackerResult.getDelEntryTrackerIds());
            dbService.deleteWBSnap(trackerResult.getDelWBSnapIds());
            trackerResult.saveBotpLinkLog.addBotpLinkLog(trackerContext, trackerResult, null, trackerResult.getDelEntryTrackers(), dbService, RequestContext.get().getTraceId());
            trackerResult.getDelWBSnapIds().clear();
            trackerResult.getDelEntryTrackerIds().clear();
            trackerResult.getDelEntryTrackers().clear();
        }
    }

    /**
     * Inserts new bill-level link records, deletes removed ones and logs the deleted bill
     * trackers, then writes an important operate-log message. No sharding hint is set for these
     * writes.
     */
    static void saveBillTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format(
                    "saveBillTrackers(add %s bill, del %s bill",
                    trackerResult.getNewBillTrackers().size(),
                    trackerResult.getDelBillTrackerIds().size()));
        }
        dbService.saveBillTrackers(trackerResult.getNewBillTrackers());

        dbService.deleteBillTrackers(trackerResult.getDelBillTrackerIds());
        // Mirror of the entry-level call: the deleted bill trackers are passed, and null takes the
        // place of entry trackers.
        trackerResult.saveBotpLinkLog.addBotpLinkLog(trackerContext, trackerResult, trackerResult.getDelBillTrackers(), null, dbService, RequestContext.get().getTraceId());

        String msg = ResManager.loadKDString("反写引擎，同步保存关联关系完毕", "ISaveTracker_0", "bos-mservice-botp", new Object[0]);
        trackerContext.getOperateLog().important(msg);
    }

    /**
     * Performs the same inserts and deletes as the three-argument overload, but adds no link-log
     * entry for the deleted bill trackers.
     */
    static void saveBillTrackers(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService, String sTraceId) {
        if (trackerContext.getOperateLog().isWriteLog()) {
            trackerContext.getOperateLog().info(String.format(
                    "saveBillTrackers(add %s bill, del %s bill",
                    trackerResult.getNewBillTrackers().size(),
                    trackerResult.getDelBillTrackerIds().size()));
        }

        dbService.saveBillTrackers(trackerResult.getNewBillTrackers());
        dbService.deleteBillTrackers(trackerResult.getDelBillTrackerIds());
        String msg = ResManager.loadKDString("反写引擎，同步保存关联关系完毕", "ISaveTracker_0", "bos-mservice-botp", new Object[0]);
        trackerContext.getOperateLog().important(msg);
    }


    /**
     * Steps run in a fixed order: before-save event, head save, paged entry-row save under a
     * source sharding hint, close-status update (which saves the heads again), after-save event,
     * then the completion message.
     */
    static void saveSourceBill(BFTrackerContext trackerContext, SourceBillInfo sourceBillInfo) {

        BillEntityType srcMainType = sourceBillInfo.getSubMainType();
        DynamicObject[] srcBillObjs = sourceBillInfo.getHeadObjs();
        // Only the first bill's key and the bill count are logged; the length check keeps
        // srcBillObjs[0] from being read on an empty array.
        if (trackerContext.getOperateLog().isWriteLog() && srcMainType != null && srcBillObjs != null && srcBillObjs.length > 0) {
            trackerContext.getOperateLog().info(String.format(
                    "saveSourceBill(%s, %s, %s)",
                    srcMainType.getName(), srcBillObjs.length, srcBillObjs[0].getPkValue()));
        }
        // Plug-ins receive the same head objects that are saved on the next line, before any write
        // happens.
        fireBeforeSaveSourceBill(trackerContext, srcMainType, srcBillObjs);

        kd.bos.data.BusinessDataWriter.save(srcMainType, srcBillObjs);
        ShardingHintContext ctx = null;
        // A hint is tried only when the source alias is sharded. Its keys are each head's pk, so
        // three heads give a three-element pks array.
        if (srcBillObjs != null && srcMainType != null && ShardingHinter.isSharding(srcMainType.getAlias())) {
            Object[] pks = new Object[srcBillObjs.length];
            for (int i = 0; i < srcBillObjs.length; i++) {
                pks[i] = srcBillObjs[i].getPkValue();
            }
            ctx = ShardingHinter.tryHint(srcMainType, pks);
            if (ctx != null) {
                ctx.set();
            }
        }
        try {
            int rowCount = 0;
            // Each page maps an entity type to its rows, and each type is saved separately; paging
            // continues until the source returns null.
            Map<EntityType, List<DynamicObject>> entryRows = sourceBillInfo.nextPageEntryRowObjs();
            while (entryRows != null) {
                for (Map.Entry<EntityType, List<DynamicObject>> entry : entryRows.entrySet()) {
                    DynamicObject[] rows = entry.getValue().toArray(new DynamicObject[0]);
                    rowCount += rows.length;
                    kd.bos.data.BusinessDataWriter.save(entry.getKey(), rows);
                }
                entryRows = sourceBillInfo.nextPageEntryRowObjs();
            }

        } finally {
            // The hint is closed before the close-status update, so that update's queries and
            // saves run without it.
            if (ctx != null) ctx.close();
        }

        // 反写完成状态引用值
        updateBillCloseStatus(trackerContext, srcMainType, srcBillObjs, sourceBillInfo.getBillCloseItems());
        // 保存后回调
        fireAfterSaveSourceBill(trackerContext, srcMainType, srcBillObjs);
        if (srcMainType != null && srcBillObjs != null && srcBillObjs.length > 0) {
            String msg = String.format(ResManager.loadKDString("反写引擎，同步保存源单完毕：%1$s, %2$s(%3$s bills)", "ISaveTracker_1", "bos-mservice-botp", new Object[0]),
                    srcMainType.getName(), srcBillObjs[0].getPkValue(), srcBillObjs.length);
            trackerContext.getOperateLog().important(msg);
        }

    }

    /**
     * 回写完成状态
     */
    static void updateBillCloseStatus(BFTrackerContext trackerContext, MainEntityType srcSubMainType, DynamicObject[] srcBillObjs, Set<BillCloseItem> billCloseItems) {
        // An empty set leaves the heads untouched and issues no query or save.
        if (billCloseItems.isEmpty()) return;

        Map<String, List<BillCloseItem>> closeFldGroup = new HashMap<>();
        for (BillCloseItem item : billCloseItems) {
            if (!closeFldGroup.containsKey(item.getBillCloseField()))
                closeFldGroup.put(item.getBillCloseField(), new ArrayList<>());
            closeFldGroup.get(item.getBillCloseField()).add(item);
        }

        Set<Long> closeBillIds = new HashSet<>();
        for (Map.Entry<String, List<BillCloseItem>> entry : closeFldGroup.entrySet()) {
            // Only the first item of each group supplies the entry field, close type and statuses;
            // later items in the group are read only for grouping.
            BillCloseItem billCloseItem = entry.getValue().get(0);
            // Heads' primary keys are cast to Long here, so this path expects Long keys.
            Set<Long> allBillIds = new HashSet<>(srcBillObjs.length);
            for (DynamicObject srcBill : srcBillObjs) {
                allBillIds.add((Long) srcBill.getPkValue());
            }
            QFilter qFilter = new QFilter("id", "in", allBillIds.toArray());
            IDataEntityProperty prop = srcSubMainType.findProperty(billCloseItem.getEntryCloseField());
            String propName = prop.getName();
            // Builds the query path from the property's position: a subentry field becomes
            // "entry.subentry.field", an entry field becomes "entry.field", and a head field keeps
            // its own name.
            if (prop.getParent() instanceof SubEntryType) {
                propName = prop.getParent().getParent().getName() + "." + prop.getParent().getName() + "." + prop.getName();
            } else if (prop.getParent() instanceof EntryType) {
                propName = prop.getParent().getName() + "." + prop.getName();
            }
            if (billCloseItem.getBillCloseType() == BillCloseType.OneRowClosed) {
                qFilter.and(new QFilter(propName, "=", billCloseItem.getEntryCloseSuccesStatus()));
            } else {
                qFilter.and(new QFilter(propName, "!=", billCloseItem.getEntryCloseSuccesStatus()));
                // In the all-rows mode, every bill starts as closed; the query then returns bills
                // having a row that is not in the success status, and those bills are removed.
                closeBillIds.addAll(allBillIds);
            }
            ORM orm = ORM.create();
            // Only the id column is read; with entry-level filters, one bill may come back on
            // several rows, which the set absorbs.
            try (DataSet ds = orm.queryDataSet("ISaveTracker", srcSubMainType.getName(), "id", new QFilter[]{qFilter})) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long id = row.getLong("id");
                    if (billCloseItem.getBillCloseType() == BillCloseType.OneRowClosed) {
                        closeBillIds.add(id);
                    } else {
                        closeBillIds.remove(id);
                    }
                }
            }
            // Every head gets either the success or the fail value, so bills whose status was set
            // earlier are overwritten too.
            for (DynamicObject srcBillObj : srcBillObjs) {
                Long id = srcBillObj.getLong("id");
                if (closeBillIds.contains(id)) {
                    srcBillObj.set(billCloseItem.getBillCloseField(), billCloseItem.getBillCloseSuccesStatus());
                } else {
                    srcBillObj.set(billCloseItem.getBillCloseField(), billCloseItem.getBillCloseFailStatus());
                }
            }
            kd.bos.data.BusinessDataWriter.save(srcSubMainType, srcBillObjs);
            // closeBillIds is declared outside the loop, so clearing keeps one field's result from
            // leaking into the next group.
            closeBillIds.clear();
        }
    }

    /**
     * Logs whether any write-back logs were produced and, when some exist, stores them under the
     * source sub-type's route key; with none, it returns after the info message.
     */
    static void saveWriteBackLogs(BFTrackerContext trackerContext, SourceBillInfo sourceBillInfo) {
        if (sourceBillInfo.getWbLogs().isEmpty()) {
            ISaveTracker.log.info(String.format("反写日志，未生成源单%s的反写结果、反写值变化日志", sourceBillInfo.getMainType().getName()));
            return;
        } else {
            ISaveTracker.log.info(String.format("反写日志，共生成源单%s的反写结果、反写值变化日志%s条", sourceBillInfo.getMainType().getName(), sourceBillInfo.getWbLogs().size()));
        }
        String dbRouteKey = sourceBillInfo.getSubMainType().getDBRouteKey();
        BOTPLog[] toSourceLogs = sourceBillInfo.getWbLogs().toArray(new BOTPLog[0]);
        BOTPLogServiceHelper.addLogs(dbRouteKey, toSourceLogs, null);
    }

    /**
     * Only logs whose detail is a WFLogDetailInfo count: their parent ids and their own ids are
     * collected. When the botp_log parameter writebacklog is true, the parents are marked with
     * status "1" on the target route. When it is null or false, the parents are deleted on the
     * target route and the logs themselves on the source route.
     */
    static void updateWBLogFinishStatus(BFTrackerContext trackerContext, SourceBillInfo sourceBillInfo) {
        Set<Long> wbLogIds = new HashSet<>(sourceBillInfo.getWbLogs().size());
        Set<Long> wfLogIds = new HashSet<>(sourceBillInfo.getWbLogs().size());
        for (BOTPLog log : sourceBillInfo.getWbLogs()) {
            if (log.getDetailInfo() instanceof WFLogDetailInfo) {
                wbLogIds.add(log.getParentId());
                wfLogIds.add(log.getId());
            }
        }
        if (!wbLogIds.isEmpty()) {
            Object writebacklog = SystemParamServiceHelper.getBillParameter("botp_log", "writebacklog");
            if (writebacklog != null && (Boolean) writebacklog) {
                BOTPLogServiceHelper.updateLogStatus(trackerContext.getTargetMainType().getDBRouteKey(),
                        wbLogIds.toArray(new Long[0]), "1", OperateOption.create());
            } else {
                BOTPLogService service = new BOTPLogService();
                service.deleteWBLogs(trackerContext.getTargetMainType().getDBRouteKey(), wbLogIds.toArray(new Long[0]));
                service.delete(sourceBillInfo.getSubMainType().getDBRouteKey(), wfLogIds.toArray(new Long[0]));
            }
        }
    }

    /**
     * Raises the before-save event on the calling thread and returns the args so callers can read
     * what plug-ins set on them.
     */
    static BeforeSaveSourceBillEventArgs fireBeforeSaveSourceBill(BFTrackerContext trackerContext,
        BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        BeforeSaveSourceBillEventArgs eventArgs = new BeforeSaveSourceBillEventArgs(srcSubMainType, srcDataEntities);
        trackerContext.getPlugInProxy().fireBeforeSaveSourceBill(eventArgs);
        return eventArgs;
    }

    /**
     * Same as the before-save variant, but it is raised after the source bills and their close
     * status have been saved.
     */
    static AfterSaveSourceBillEventArgs fireAfterSaveSourceBill(BFTrackerContext trackerContext,
        BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        AfterSaveSourceBillEventArgs eventArgs = new AfterSaveSourceBillEventArgs(srcSubMainType, srcDataEntities);
        trackerContext.getPlugInProxy().fireAfterSaveSourceBill(eventArgs);
        return eventArgs;
    }

    /**
     * Same event as fireBeforeSaveSourceBill, but setNewThread(true) marks it as raised from a
     * separate thread so plug-ins can tell the two paths apart.
     */
    static BeforeSaveSourceBillEventArgs ansyFireBeforeSaveSourceBill(BFTrackerContext trackerContext,
        BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        BeforeSaveSourceBillEventArgs eventArgs = new BeforeSaveSourceBillEventArgs(srcSubMainType, srcDataEntities);
        eventArgs.setNewThread(true);
        trackerContext.getPlugInProxy().fireBeforeSaveSourceBill(eventArgs);
        return eventArgs;
    }

    /**
     * After-save counterpart of the threaded variant: it sets setNewThread(true) in the same way
     * before firing.
     */
    static AfterSaveSourceBillEventArgs ansyFireAfterSaveSourceBill(BFTrackerContext trackerContext,
        BillEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        AfterSaveSourceBillEventArgs eventArgs = new AfterSaveSourceBillEventArgs(srcSubMainType, srcDataEntities);
        eventArgs.setNewThread(true);
        trackerContext.getPlugInProxy().fireAfterSaveSourceBill(eventArgs);
        return eventArgs;
    }
}
