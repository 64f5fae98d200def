package kd.bos.service.botp.track.bizentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

/**
 * The source bills of one source bill type that an operation writes back to: the bill type and the
 * trimmed type they are read with, the heads and entry rows read so far (kept across the link
 * items and batches of the operation, so that every write lands on the same row object), the
 * data mutexes taken on them, the bill close requests and the write-back logs to save with them.
 */
public class SourceBillInfo {

    private static final Log log = LogFactory.getLog(SourceBillInfo.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /** The number of entry rows saved at a time. */
    private static final int PAGE_SIZE = 5000;

    /**
     * Sent as the operation key of every request and release, so a release matches what was taken.
     */
    private static final String MUTEX_OPERATION = "writeback";

    private BillEntityType mainType;

    private BillEntityType subMainType;

    private List<String> selectFields;

    private Map<Long, DynamicObject> headObjs = new LinkedHashMap<>();

    /**
     * An EntryRowMap, so rows kept under one copy of an entry type are found through another copy
     * with the same name.
     */
    private Map<EntityType, Map<Long, DynamicObject>> entryRowObjs = new EntryRowMap();

    /**
     * Position in the pages of the current pass. When it is null, the next call builds the pages
     * again from the rows kept at that moment.
     */
    private Iterator<DynamicObject[]> pageIterator;

    /**
     * Bill ids whose mutex this object holds. Requests skip them, and releaseDataMutex gives them
     * all back.
     */
    private Set<String> mutexDataIds = new LinkedHashSet<>();

    private String mutexGroupId = "writeback";

    private boolean mutexStrict = true;

    private boolean openIntentClocks;

    private int maxSameCountMutexId = 1;

    /**
     * With the default 2, a bill is asked for up to three times in all, 100 ms apart.
     */
    private int mutexTryAgain = 2;

    private Set<BillCloseItem> billCloseItems = new LinkedHashSet<>();

    private List<BOTPLog> wbLogs = new ArrayList<>();

    private boolean saveByNewThread;

    public SourceBillInfo(BillEntityType mainType, BillEntityType subMainType, List<String> selectFields) {
        this.mainType = mainType;
        this.subMainType = subMainType;
        // A null field list is taken as empty.
        this.selectFields = selectFields == null ? new ArrayList<>() : selectFields;
    }

    /**
     * The source bill type.
     */
    public BillEntityType getMainType() {
        return mainType;
    }

    /**
     * The trimmed type the bills are read and saved with (only the fields the write-back needs).
     */
    public BillEntityType getSubMainType() {
        return subMainType;
    }

    // ------------------------------------------------------------------ heads and rows

    /**
     * The head read earlier, or null.
     */
    public synchronized DynamicObject getHeadObj(Long billId) {
        return headObjs.get(billId);
    }

    /**
     * Keeps the heads (a head read again replaces the earlier one). Rows are kept as objects and
     * saved page by page whether or not the operation splits its bills into pages.
     */
    public synchronized void addHeadObjs(DynamicObject[] objs, boolean isSplitPage) {
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            // Every element must be non-null. The key is BillTracker.toLong of the primary key,
            // the same form getHeadObj is looked up with.
            headObjs.put(BillTracker.toLong(obj.getPkValue()), obj);
        }
    }

    /**
     * The heads read so far.
     */
    public synchronized DynamicObject[] getHeadObjs() {
        return headObjs.values().toArray(new DynamicObject[0]);
    }

    /**
     * The entry rows read so far, by entry type and row id; a live map. Each write-back builds its
     * own copy of the entry types, so an entry type is found by its name as well.
     */
    public synchronized Map<EntityType, Map<Long, DynamicObject>> getEntryRowObjs() {
        return entryRowObjs;
    }

    /**
     * Keeps the entry rows of the entry type (a row read again replaces the earlier one).
     */
    public synchronized void addEntryRowObjs(EntityType entryType, DynamicObject[] rows, boolean isSplitPage) {
        if (rows == null) {
            return;
        }
        // This lookup goes through EntryRowMap.get, so another copy of a kept entry type reuses
        // the map already kept under the first copy instead of adding a second key.
        Map<Long, DynamicObject> map = entryRowObjs.get(entryType);
        if (map == null) {
            map = new LinkedHashMap<>();
            entryRowObjs.put(entryType, map);
        }
        for (DynamicObject row : rows) {
            map.put(BillTracker.toLong(row.getPkValue()), row);
        }
    }

    /**
     * Makes the kept entry rows ready to be handed on as objects. Rows are kept as objects here,
     * so this only restarts the paging of nextPageEntryRowObjs.
     */
    public synchronized void deserEntryRows() {
        pageIterator = null;
    }

    /**
     * The next page of entry rows to save, by entry type; null once every row was given (and the
     * next call starts over). A page holds at most 5000 rows.
     */
    public synchronized Map<EntityType, List<DynamicObject>> nextPageEntryRowObjs() {
        if (pageIterator == null) {
            // Pages are built once per pass. Rows added during a pass show up only in the next
            // pass.
            pageIterator = buildPages().iterator();
        }
        if (!pageIterator.hasNext()) {
            // Reset so that the next call starts a new pass over all rows, including rows already
            // handed out.
            pageIterator = null;
            return null;
        }
        DynamicObject[] page = pageIterator.next();
        Map<EntityType, List<DynamicObject>> rows = new LinkedHashMap<>();
        for (DynamicObject row : page) {
            EntityType type = (EntityType) row.getDataEntityType();
            // Groups by the key already kept for the row's type, so callers get the same
            // EntityType objects that key entryRowObjs.
            EntityType key = findEntryKey(type);
            rows.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return rows;
    }

    private List<DynamicObject[]> buildPages() {
        List<DynamicObject[]> pages = new ArrayList<>();
        List<DynamicObject> page = new ArrayList<>();
        for (Map<Long, DynamicObject> rows : entryRowObjs.values()) {
            for (DynamicObject row : rows.values()) {
                page.add(row);
                // Pages run across entry types. With 3000 rows of one type and 4000 of another,
                // the first page holds the 3000 plus 2000 of the second type, and the second page
                // holds the last 2000.
                if (page.size() >= PAGE_SIZE) {
                    pages.add(page.toArray(new DynamicObject[0]));
                    page.clear();
                }
            }
        }
        // With no rows kept there are no pages, so nextPageEntryRowObjs returns null at once.
        if (!page.isEmpty()) {
            pages.add(page.toArray(new DynamicObject[0]));
        }
        return pages;
    }

    private EntityType findEntryKey(EntityType rowType) {
        for (Map.Entry<EntityType, Map<Long, DynamicObject>> entry : entryRowObjs.entrySet()) {
            // Identity is checked first, so the exact key object wins over another type with the
            // same name.
            if (entry.getKey() == rowType) {
                return entry.getKey();
            }
        }
        for (EntityType type : entryRowObjs.keySet()) {
            if (StringUtils.equals(type.getName(), rowType.getName())) {
                return type;
            }
        }
        // A type that is not kept is used as its own key.
        return rowType;
    }

    // ------------------------------------------------------------------ data mutex

    /**
     * The ids of the bills this object holds the write-back mutex of.
     */
    public synchronized Set<String> getMutexDataIds() {
        // Returns a copy, so callers cannot change which mutexes are counted as held.
        return new HashSet<>(mutexDataIds);
    }

    public void setMutexGroupId(String mutexGroupId) {
        this.mutexGroupId = mutexGroupId;
    }

    public void setMutexStrict(boolean mutexStrict) {
        this.mutexStrict = mutexStrict;
    }

    /**
     * Asks for intent locks besides the mutexes; the host's data mutex has none, so it is kept only.
     */
    public void setOpenIntentClocks(boolean openIntentClocks) {
        this.openIntentClocks = openIntentClocks;
    }

    /**
     * How many operations may wait on the mutex of one bill; the host's data mutex does not queue,
     * so it is kept only.
     */
    public void setMAX_SAME_COUNT_MUTEX_ID(int count) {
        this.maxSameCountMutexId = count;
    }

    /**
     * How many more times a refused mutex is asked for (a short wait apart) before the write-back
     * fails.
     */
    public void setMUTEX_TRY_AGAIN(int count) {
        this.mutexTryAgain = count;
    }

    /**
     * Takes the write-back mutex of the bills (group, strictness as set). Bills whose mutex is
     * held by another operation are asked for again up to MUTEX_TRY_AGAIN times; if any is still
     * refused, the mutexes taken here are given back and a KDBizException names the bills.
     */
    public synchronized void startNetworkCtrl(Set<String> billIds) {
        Set<String> wanted = new LinkedHashSet<>(billIds);
        // Bills already held are not asked for again. If all of them are held, nothing is
        // requested.
        wanted.removeAll(mutexDataIds);
        if (wanted.isEmpty()) {
            return;
        }
        Set<String> taken = new LinkedHashSet<>();
        try (DataMutex dataMutex = DataMutex.create()) {
            for (int attempt = 0; ; attempt++) {
                // Each attempt asks only for the bills still refused.
                Map<String, Boolean> result = dataMutex.batchrequire(createMutexParams(wanted));
                for (String billId : new ArrayList<>(wanted)) {
                    // A missing or null answer counts as refused.
                    if (Boolean.TRUE.equals(result.get(billId))) {
                        taken.add(billId);
                        wanted.remove(billId);
                    }
                }
                // attempt counts from 0. MUTEX_TRY_AGAIN = 2 gives three requests, and 0 or less
                // gives one.
                if (wanted.isEmpty() || attempt >= mutexTryAgain) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt ends the waiting early, and the bills still refused then fail
                    // below.
                    break;
                }
            }
            if (!wanted.isEmpty()) {
                if (!taken.isEmpty()) {
                    // All or nothing: the mutexes taken in this call are given back before the
                    // exception, while those held from earlier calls stay held.
                    dataMutex.batchRelease(createMutexParams(taken));
                }
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "反写源单%1$s失败：源单(%2$s)正在被其他操作处理（网络互斥），请稍后再试。",
                        "SourceBillInfo_0", BOS_MSERVICE_BOTP, new Object[0]),
                        mainType.getDisplayName() == null ? mainType.getName() : mainType.getDisplayName().toString(),
                        StringUtils.join(wanted.toArray(), ",")));
            }
        } catch (IOException e) {
            // An IOException is only logged, and the mutexes taken are still recorded as held
            // below.
            log.error(e);
        }
        // Recorded only when no bill was left refused, so a failed call leaves mutexDataIds as it
        // was.
        mutexDataIds.addAll(taken);
    }

    /**
     * Gives back every write-back mutex held; a mutex that could not be given back is named in
     * errMsg.
     */
    public synchronized void releaseDataMutex(StringBuilder errMsg) {
        if (mutexDataIds.isEmpty()) {
            return;
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> result = dataMutex.batchRelease(createMutexParams(mutexDataIds));
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                // Failures are reported, not thrown. With a null errMsg they are dropped.
                if (!Boolean.TRUE.equals(entry.getValue()) && errMsg != null) {
                    errMsg.append(String.format("%s(%s) release mutex failed;", mainType.getName(), entry.getKey()));
                }
            }
        } catch (IOException e) {
            log.error(e);
            if (errMsg != null) {
                errMsg.append(e.getMessage());
            }
        }
        // Cleared whether or not every release worked, so a later call does not try them again.
        mutexDataIds.clear();
    }

    private List<Map<String, Object>> createMutexParams(Set<String> billIds) {
        List<Map<String, Object>> params = new ArrayList<>(billIds.size());
        for (String billId : billIds) {
            Map<String, Object> param = new HashMap<>();
            param.put("dataObjId", billId);
            param.put("groupId", mutexGroupId);
            // Group and strictness are read at call time. Set them before taking mutexes so that
            // request and release carry the same values.
            param.put("entityKey", mainType.getName());
            param.put("operationKey", MUTEX_OPERATION);
            param.put("isStrict", mutexStrict);
            params.add(param);
        }
        return params;
    }

    // ------------------------------------------------------------------ close, logs, saving

    /**
     * The bill close requests of the rules that closed rows of these bills.
     */
    public synchronized Set<BillCloseItem> getBillCloseItems() {
        return billCloseItems;
    }

    /**
     * The write-back logs saved with these bills; a live list.
     */
    public List<BOTPLog> getWbLogs() {
        return wbLogs;
    }

    /**
     * True when the bills are saved by their own task outside the operation's transaction (which
     * then gives back their mutexes itself).
     */
    public boolean isSaveByNewThread() {
        return saveByNewThread;
    }

    public void setSaveByNewThread(boolean saveByNewThread) {
        this.saveByNewThread = saveByNewThread;
    }

    /**
     * Entry rows by entry type: a type not held as a key is found by its name.
     */
    private static class EntryRowMap extends LinkedHashMap<EntityType, Map<Long, DynamicObject>> {

        private static final long serialVersionUID = 3346014520426604436L;

        @Override
        public Map<Long, DynamicObject> get(Object key) {
            Map<Long, DynamicObject> rows = super.get(key);
            // The name is searched only after a miss by equals, and the first kept key with that
            // name wins.
            if (rows == null && key instanceof EntityType) {
                EntityType sameName = findByName((EntityType) key);
                rows = sameName == null ? null : super.get(sameName);
            }
            return rows;
        }

        @Override
        public boolean containsKey(Object key) {
            // Matches get, so containsKey is true exactly when get can find rows by identity or by
            // name.
            return super.containsKey(key) || (key instanceof EntityType && findByName((EntityType) key) != null);
        }

        private EntityType findByName(EntityType type) {
            for (EntityType key : keySet()) {
                if (StringUtils.equals(key.getName(), type.getName())) {
                    return key;
                }
            }
            return null;
        }
    }
}
