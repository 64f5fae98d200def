/*
 * Persists BOTP tracker data across the phases of a save, splitting the work by database route
 * key. saveBeginTrans turns on link logging from the parameter and deletes entry trackers.
 * saveTrans saves entry trackers, then bill trackers and source bills whose route key matches the
 * entry tracker's. saveAfterTrans saves the remaining ones outside the transaction through
 * SaveTrackerRunnable, either on a shared fixed pool or on the calling thread, as a system
 * property decides. saveInTransDiffDB, false here but overridable, chooses whether source bills on
 * other routes are saved in saveTrans or in saveAfterTrans.
 */
package kd.bos.service.botp.track.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class SaveTrackerAnsy implements ISaveTracker {
    /**
     * Read once at class load from the botp_save_tracker_ansy_model system property; it defaults
     * to false.
     */
    private static Boolean isSaveTrackerAnsy = Boolean.valueOf(System.getProperty("botp_save_tracker_ansy_model", String.valueOf(Boolean.FALSE)));
    /**
     * Pool size from botp_save_tracker_pool_num, default 16, used only when the async flag is on.
     */
    private static Integer trackerPoolNum = Integer.parseInt(System.getProperty("botp_save_tracker_pool_num", "16"));
    /**
     * The pool is only created when the async flag is true, so every use of it below sits behind
     * that flag.
     */
    private static ThreadPool threadPool = isSaveTrackerAnsy ? ThreadPools.newFixedThreadPool("SaveTrackerAnsy", trackerPoolNum) : null;
    
    SaveTrackerAnsy() {
    }
    
    /**
     * Route keys are compared case-insensitively, so "DB1" and "db1" count as the same database.
     */
    private boolean equalsDatabase(String dbRouteKey1, String dbRouteKey2) {
        return StringUtils.equalsIgnoreCase(dbRouteKey1, dbRouteKey2);
    }

    @Override
    public void saveBeforeTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
    }
    
    
    @Override
    public void saveBeginTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        

        // addBotpLinkLog returns early when this flag is off, so it is stored on the context
        // before the deletions of this phase.
        trackerContext.setBotpLinkLog(trackerResult.saveBotpLinkLog.isBotpLinkLogOpen());
        //删除追溯表
        ISaveTracker.deleteEntryTrackers(trackerContext, trackerResult, dbService);
    }
    
    @Override
    public void saveTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        // The entry tracker's route key is the reference that every other table's route is
        // compared with.
        String dbRouteKey = trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();
        
        //保存追溯表
        ISaveTracker.saveEntryTrackers(trackerContext, trackerResult, dbService);
        
        //关系表和追溯表一致
        String dbRouteBillTracker = trackerContext.getTrackerTypes().getBillTrackerType().getDBRouteKey();
        if (this.equalsDatabase(dbRouteKey, dbRouteBillTracker)) {
            
            //保存关系表
            ISaveTracker.saveBillTrackers(trackerContext, trackerResult, dbService);
        }
        
        //保存源事务
        Set<String> srcEntityNumbers = new HashSet<>(trackerResult.getSrcBillInfos().size());
        // Only the first source info for each main entity name gets its write-back logs replaced
        // by the tracker log's to-source logs; later infos with the same name keep their existing
        // list.
        for (SourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
            
            if (!srcEntityNumbers.contains(sourceBillInfo.getMainType().getName())) {
                srcEntityNumbers.add(sourceBillInfo.getMainType().getName());
                List<BOTPLog> toSourceLogs = trackerResult.getTrackerLog().getToSourceLogs(sourceBillInfo.getMainType().getName());
                sourceBillInfo.getWbLogs().clear();
                sourceBillInfo.getWbLogs().addAll(toSourceLogs);
            }
            
            // Routing uses the sub main type's route key, not the main type's.
            BillEntityType srcMainType = sourceBillInfo.getSubMainType();
            
            //源事务和追溯表为同一库，此处保存源事务
            if (this.equalsDatabase(dbRouteKey, srcMainType.getDBRouteKey())) {
                // Same route: the source bill, its write-back logs and their finished status are
                // saved inside the transaction, in that order, and the info is then skipped.
                ISaveTracker.saveSourceBill(trackerContext, sourceBillInfo);
                
                //保存反写日志
                ISaveTracker.saveWriteBackLogs(trackerContext, sourceBillInfo);
                
                //更新反写日志状态为已完结
                ISaveTracker.updateWBLogFinishStatus(trackerContext, sourceBillInfo);
                continue;
            }
			// Different route: saved here only when the hook allows it, otherwise left for
			// saveAfterTrans.
			if (this.saveInTransDiffDB())
				this.saveSourceBillDiffDB(trackerContext, trackerResult, sourceBillInfo, dbService);
        }
    }
    
    @Override
    public void saveAfterTrans(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        String dbRouteKey = trackerContext.getTrackerTypes().getEntryTrackerType().getDBRouteKey();
        
        //关系表和追溯表不一致
        String dbRouteBillTracker = trackerContext.getTrackerTypes().getBillTrackerType().getDBRouteKey();
        // Mirrors the check in saveTrans, so bill trackers are saved in exactly one of the two
        // phases.
        if (!this.equalsDatabase(dbRouteKey, dbRouteBillTracker)) {
            
            //保存关系表
            this.saveBillTrackerDiffDB(trackerContext, trackerResult, dbService);
        }
        
        //保存源事务
        for (SourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
            BillEntityType srcMainType = sourceBillInfo.getSubMainType();
            
            //源事务和追溯表不在一个库
            if (!this.equalsDatabase(dbRouteKey, srcMainType.getDBRouteKey())) {

                // Skipped here when saveTrans already saved it through the hook, which avoids a
                // second save.
                if (this.saveInTransDiffDB())
					continue;
                //需要在事务外保存
				this.saveSourceBillDiffDB(trackerContext, trackerResult, sourceBillInfo, dbService);
            }
        }
        
        
        
    }
    
    @Override
    public void saveFinally(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {
        
    }
    
    /**
     * Hook for subclasses; returning true moves saving of source bills on other routes into
     * saveTrans.
     */
    protected boolean saveInTransDiffDB() {
        return false;
    }
    
    
    /**
     * 保存追溯信息
     */
    
    protected void saveBillTrackerDiffDB(BFTrackerContext trackerContext, BFTrackerResult trackerResult, BFTrackerDbService dbService) {

        // 判断新增的关联关系是否为空，删除对应关系是否为空
        if (!trackerResult.getNewBillTrackers().isEmpty() || !trackerResult.getDelBillTrackerIds().isEmpty()) {

            // The request context and trace id are passed explicitly so the task can run on a pool
            // thread.
            SaveTrackerRunnable task = new SaveTrackerRunnable();
            task.saveBillTracker(RequestContext.get(), trackerContext, trackerResult.getNewBillTrackers(),
                    trackerResult.getDelBillTrackerIds(),trackerResult, dbService,
                    RequestContext.get().getTraceId());

            SaveTrackerAnsyResult saveResult = null;
            try {
                // Both branches block until the save ends, so the caller always sees its outcome.
                if (isSaveTrackerAnsy) {
                    Future<SaveTrackerAnsyResult> ansyResult = threadPool.submit(task);
                    saveResult = ansyResult.get();
                } else {
                    saveResult = task.call();
                }
            } catch (Exception e) {
                // A failure to submit or to run is turned into a result carrying the exception, so
                // both paths share the error handling below.
                saveResult = new SaveTrackerAnsyResult();
                saveResult.setException(e);
            }

            // A business exception is rethrown with its message only; any other exception is
            // wrapped in a KDException with error code saveBillTrackerDiffDB.
            if (saveResult.getException() instanceof KDBizException) {
                throw new KDBizException(saveResult.getException().getMessage());
            }

            if (saveResult.getException() != null) {
                    throw new KDException(saveResult.getException(), new ErrorCode("saveBillTrackerDiffDB", "%s"),
                            saveResult.getException().getMessage());
            }
        }
    }
    
    /**
     * 保存源事务
     */

	protected void saveSourceBillDiffDB(BFTrackerContext trackerContext, BFTrackerResult trackerResult,
			SourceBillInfo sourceBillInfo, BFTrackerDbService dbService) {
		// Marks the info as saved by a new thread before the task is built.
		sourceBillInfo.setSaveByNewThread(true);

		SaveTrackerRunnable task = new SaveTrackerRunnable();
		task.setSourceBillInfo(sourceBillInfo);

		// Entry rows are deserialized before getEntryRowObjs is read.
		sourceBillInfo.deserEntryRows();

		DynamicObject[] srcBillObjs = sourceBillInfo.getHeadObjs();
		// Each entity type's id-to-row map is flattened into an array of rows for the task.
		Map<EntityType, DynamicObject[]> srcEntryRows = new HashMap<>(sourceBillInfo.getEntryRowObjs().size());
		for (Map.Entry<EntityType, Map<Long, DynamicObject>> entry : sourceBillInfo.getEntryRowObjs().entrySet()) {
			srcEntryRows.put(entry.getKey(), entry.getValue().values().toArray(new DynamicObject[0]));
		}

		task.saveSrcBill(RequestContext.get(), trackerContext, sourceBillInfo.getSubMainType(), srcBillObjs,
				srcEntryRows, sourceBillInfo.getBillCloseItems());

		// Unlike saveBillTrackerDiffDB, the async path only hands the task to the pool and does
		// not wait, so its outcome is not seen here; the sync path runs it on the current thread.
		if (SaveTrackerAnsy.isSaveTrackerAnsy) {
			SaveTrackerAnsy.threadPool.execute(task);
		} else {
			task.run();
		}

	}
    
}
