/*
 * Loads the source bills that write-back rules point at, ties each rule's source rows to the
 * loaded row objects, runs every write-back logic unit on them, and then stores the updated heads
 * and rows back into the shared source-bill cache. doWriteBack fixes the order: collect bill and
 * entry ids (plus any a plug-in adds), build a reduced source type holding only the needed fields,
 * load heads under a mutex and entry rows with cache reuse, bind rows to rules, run the logic,
 * then merge. Steps pass data through the WriteBackContext (rules, ids, reduced type, select
 * fields) and through the SourceBillInfo kept in the tracker result under buildSrcBillInfoKey.
 * When the source table is sharded, currentEntryBillIdMap records the owning bill id for each
 * entry id so entry loads can be given a sharding hint.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildSourceBillIdsEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.wblogicunit.IWriteBackLogic;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 反写引擎
 */
public class WriteBackEngine {
    /**
     * Supplies the operate option, the plug-in proxy and the operate log used by the mutex and
     * event steps.
     */
    private BFTrackerContext trackerContext;
    /**
     * Holds the SourceBillInfo cache keyed by buildSrcBillInfoKey, shared with any other engine
     * using the same tracker result.
     */
    private BFTrackerResult trackerResult;
    /**
     * Turns source table ids into TableDefine objects, which give the entity number and entity key
     * of each table.
     */
    private BFTrackerDbService dbService;
    private WriteBackContext writeBackContext;
    /**
     * Logic units built once in the constructor; execWriteLogic calls each of them, in list order,
     * for every table group.
     */
    private List<IWriteBackLogic> writeLogics = new ArrayList<>();
    /**
     * Property on each entry type that holds the owning bill id; loadSrcBillData uses it to group
     * loaded rows by bill.
     */
    private static final String KEY_BILLID = "billid";
    /**
     * Operate option variable read by isOpenIntentLocks; when it is absent, intent locks stay off.
     */
    private static final String ISOPENINTENTLOCKS = "isOpenIntentLocks";
    /**
     * Stays null unless sharding is on; it is filled by both getSrcBillIds overloads and by the
     * sub-entry query in loadSrcEntryRows.
     */
    private Map<Long, Long> currentEntryBillIdMap; //分库时使用：以源单分录ID作为key，存储对应的单据ID
    /**
     * Set at the start of doWriteBack, before any id is collected, because every collector checks
     * it before writing to currentEntryBillIdMap.
     */
    private boolean useSharding;
    private static Log log = LogFactory.getLog(WriteBackEngine.class);

    /**
     * Copies the context's tracker objects into fields and asks IWriteBackLogic for the logic
     * units this context needs.
     */
    public WriteBackEngine(WriteBackContext writeBackContext) {
        this.trackerContext = writeBackContext.getTrackerContext();
        this.trackerResult = writeBackContext.getTrackerResult();
        this.dbService = writeBackContext.getDbService();
        this.writeBackContext = writeBackContext;
        writeLogics.addAll(IWriteBackLogic.create(writeBackContext));
    }

    /**
     * 执行反写
     *
     * @param rules 反写执行规则
     * @param wRules 反写规则
     */
    public void doWriteBack(Map<Long, WRuleCompiler> rules, List<WRule> wRules) {
        // Rules are stored first because getSrcBillIds and buildSubSrcMainType read them back from
        // the context.
        writeBackContext.setRules(rules);

        // Must come before getSrcBillIds; otherwise the collectors would see the wrong flag and
        // could write to a null map.
        useSharding = ShardingHinter.isSharding(writeBackContext.getSrcMainType().getAlias());
        if (useSharding) {
            currentEntryBillIdMap = new HashMap<>();
        }
        // Ids accumulate in the context's own collections, which the later load steps read.
        getSrcBillIds(wRules, writeBackContext.getSrcBillIds(), writeBackContext.getSrcEntryIds());
        // Runs after id collection because it reads the collected entry table ids and passes the
        // bill ids to the before-read event.
        buildSubSrcMainType(rules, wRules);
        // A null result means there are no bill ids or no head could be found, so nothing is
        // written back.
        ExtendedDataEntitySet srcDataSet = loadSrcBillData(wRules);
        if (null == srcDataSet)
            return;

        // Rules without a matching loaded row lose those rows here, so the logic units only see
        // rows that exist.
        Map<Long, List<WRule>> dctWRuleByTableId = bindSrcRowObj(wRules, srcDataSet);
        execWriteLogic(dctWRuleByTableId);
        // Runs last so the cache receives the objects as the logic units left them.
        mergeSourceObjs(srcDataSet);
    }

    /**
     * 获取所有规则转换时即将使用到的所有分录id和源单单据id
     */
    private void getSrcBillIds(List<WRule> wRules, Set<Long> billIds, Map<Long, Set<Long>> entryIds) {
        // History rows are collected as well as current rows, so the rows needed for merging are
        // loaded in the same read.
        for (WRule wRule : wRules) {
            // 本次执行反写规则的行
            getSrcBillIds(wRule.getCurrSourceRows().values(), billIds, entryIds);
            // 用于合并的历史数据
            getSrcBillIds(wRule.getHistorySourceRows().values(), billIds, entryIds);
        }
        // Rule elements are gathered only to describe the rules to the after-build plug-in event.
        Map<Long, WRuleCompiler> rules = writeBackContext.getRules();
        List<WriteBackRuleElement> ruleElements = new ArrayList<>(rules.size());
        for (WRuleCompiler ruleCompiler : rules.values()) {
            ruleElements.add(ruleCompiler.getRule());
        }
        AfterBuildSourceBillIdsEventArgs eventArgs =
                this.fireAfterBuildSourceBillIds(writeBackContext.getSrcMainType(), ruleElements, billIds);

        // Adds whatever bills and entries the plug-in put into the event args on top of the ids
        // collected from the rules.
        getSrcBillIdsByEvent(billIds, entryIds, eventArgs);
    }

    /**
     * A row whose table is the main table counts as a header row and adds only its bill id. For
     * example, a row with tableId 5 and mainTableId 5 adds its bill; a row with tableId 7 also
     * adds its entry id to entryIds[7].
     */
    private void getSrcBillIds(Collection<WSRow> wsRows, Set<Long> billIds, Map<Long, Set<Long>> entryIds) {
        for (WSRow wsRow : wsRows) {
            RowId rowId = wsRow.getSId();
            long billId = rowId.getBillId();
            long tableId = rowId.getTableId();
            billIds.add(billId);
            // 非单据头的行，需要记录分录id
            if (rowId.getMainTableId().longValue() != tableId) {
                Set<Long> set = entryIds.get(tableId);
                if (set == null) {
                    entryIds.put(tableId, set = new HashSet<>());
                }
                long entryId = rowId.getEntryId();
                set.add(entryId);
                // Records the entry's bill so that loadSrcEntryRows can build a sharding hint for
                // it later.
                if (useSharding)
                    currentEntryBillIdMap.put(entryId, billId);
            }
        }
    }

    private void getSrcBillIdsByEvent(Set<Long> billIds, Map<Long, Set<Long>> entryIds,
        AfterBuildSourceBillIdsEventArgs eventArgs) {
        // The bill id is always added, but an entry is recorded only when the plug-in gave both
        // its table id and its entry id.
        List<AfterBuildSourceBillIdsEventArgs.EntryInfo> entryIdMode = eventArgs.getEntryInfos();
        for (AfterBuildSourceBillIdsEventArgs.EntryInfo idMode : entryIdMode) {
            billIds.add(idMode.getBillId());
            Long entryTableId = idMode.getEntryTableId();
            Long entryId = idMode.getEntryId();
            if (entryId != null && entryTableId != null) {
                Set<Long> set = entryIds.computeIfAbsent(entryTableId, k -> new HashSet<>());
                set.add(entryId);
                if (useSharding) {
                    currentEntryBillIdMap.put(entryId, idMode.getBillId());
                }
            }
        }
    }

    /**
     * 构建源单主类型(携带规则中要用到的字段)
     */
    private void buildSubSrcMainType(Map<Long, WRuleCompiler> rules, List<WRule> wRules) {
        // Fields are collected into a list that may hold repeats; it becomes the field set of the
        // reduced source type used for every load.
        BillEntityType srcMainType = writeBackContext.getSrcMainType();
        // 构建选择字段，主要是单据头和分录上的结构映射字段
        List<String> selectFields = new ArrayList<>();
        // Names the top-level entries to keep in the local type; a sub-entry table adds its parent
        // entry's name, not its own.
        Set<String> entryKeys = new HashSet<>(1);
        // The primary key is always selected, and so is the bill number when the type defines one.
        selectFields.add("id");
        if (StringUtils.isNotBlank(srcMainType.getBillNo()))
            selectFields.add(srcMainType.getBillNo());
        // 更新服务需要用的修改人，修改时间，这里先全部取出来
        Map<String, EntityType> entityMap = srcMainType.getAllEntities();
        // Walks every entity in the bill type and selects each modifier and modify-time field that
        // exists.
        for (Map.Entry<String, EntityType> entry : entityMap.entrySet()) {
            EntityType type = entry.getValue();
            IModifierProperty modifierProperty = type.getModifierProperty();
            if (modifierProperty != null) {
                selectFields.add(modifierProperty.getName());
            }
            IModifyTimeProperty modifyTimeProperty = type.getModifyTimeProperty();
            if (modifyTimeProperty != null) {
                selectFields.add(modifyTimeProperty.getName());
            }
        }
        for (WRuleCompiler ruleCompiler : rules.values()) {
            // Adds the source field keys each compiled rule uses.
            selectFields.addAll(ruleCompiler.getSourceFields().keySet());
        }
        // Works on a copy of the table ids, so the live context set is not iterated directly.
        Set<Long> sTableIds = new HashSet<>(writeBackContext.getSrcEntryIds().keySet());
        for (Long sTableId : sTableIds) {
            TableDefine tableDefine = dbService.loadTableDefine(sTableId);
            // Only tables that belong to this source bill type and whose entity key exists in it
            // add fields; other tables are skipped.
            if (StringUtils.equals(tableDefine.getEntityNumber(), srcMainType.getName())
                && srcMainType.getAllEntities().containsKey(tableDefine.getEntityKey())) {
                EntityType entityType = srcMainType.getAllEntities().get(tableDefine.getEntityKey());
                // A sub-entry table selects the id and seq of both its parent entry and itself,
                // and keeps the parent entry; a plain entry table selects its own id and seq.
                if (entityType instanceof SubEntryType) {
                    selectFields.add(entityType.getParent().getName() + ".id");
                    selectFields.add(entityType.getParent().getName() + ".seq");
                    selectFields.add(entityType.getName() + ".id");
                    selectFields.add(entityType.getName() + ".seq");
                    entryKeys.add(entityType.getParent().getName());
                } else if (entityType instanceof EntryType) {
                    selectFields.add(tableDefine.getEntityKey() + ".id");
                    selectFields.add(tableDefine.getEntityKey() + ".seq");
                    entryKeys.add(entityType.getName());
                }
            }
        }

        List<WriteBackRuleElement> ruleElements = new ArrayList<>(rules.size());
        for (WRuleCompiler ruleCompiler : rules.values()) {
            ruleElements.add(ruleCompiler.getRule());
        }

        // The plug-in sees the rules and bill ids and may return extra field keys, which are
        // appended to the selection.
        BeforeReadSourceBillEventArgs eventArgs = fireBeforeReadSourceBill(srcMainType, ruleElements);
        selectFields.addAll(eventArgs.getFieldKeys());

        // The reduced type is built from the collected fields, then narrowed to the kept entries
        // before it is stored for every later load.
        BillEntityType subMainType = (BillEntityType)EntityMetadataCache.getSubDataEntityType(srcMainType.getName(),
            selectFields);
        BillEntityType srcSubMainType =
            BFTrackerContext.buildLocalSubMainType(subMainType, entryKeys, writeBackContext.getSrcEntryTypes());
        writeBackContext.setSrcSubMainType(srcSubMainType);
        writeBackContext.setSrcSelectFields(selectFields);
    }

    // 读取源单
    private ExtendedDataEntitySet loadSrcBillData(List<WRule> wRules) {
        // With no bill ids there is nothing to read, and doWriteBack stops on the null result.
        if (writeBackContext.getSrcBillIds().isEmpty())
            return null;
        // The cache entry is created on first use and registered at once, so the mutex step and
        // the merge step find it under the same key.
        SourceBillInfo sourceBillInfo =
            trackerResult.getSrcBillInfos().get(writeBackContext.buildSrcBillInfoKey());
        if (sourceBillInfo == null) {
            sourceBillInfo =
                new SourceBillInfo(writeBackContext.getSrcMainType(), writeBackContext.getSrcSubMainType(),
                    writeBackContext.getSrcSelectFields());
            trackerResult.getSrcBillInfos().put(writeBackContext.buildSrcBillInfoKey(), sourceBillInfo);
        }
        // 存储读取到的单据头数据，方便后续读取单据体时直接赋值
        Map<Long, DynamicObject> headObjs = new HashMap<>();
        List<Long> billIds = new ArrayList<>(1);

        BillEntityType srcSubMainType = writeBackContext.getSrcSubMainType();
        // Locking the shared SourceBillInfo stops two engines with the same key from loading,
        // locking or caching the same heads at the same moment.
        synchronized (sourceBillInfo) {
            // 读取源单头
            for (Long billId : writeBackContext.getSrcBillIds()) {
                // Heads already cached are reused; only the missing bill ids are loaded and
                // locked.
                DynamicObject headObj = sourceBillInfo.getHeadObj(billId);
                if (headObj != null) {
                    headObjs.put(billId, headObj);
                } else {
                    billIds.add(billId);
                }
            }

            // The mutex is taken only for bills about to be read, and before they are read, so the
            // data comes in under the lock.
            if (!billIds.isEmpty()) {
                // 反写业务单据互斥
                startNetworkCtrl(billIds);
                String msg = String.format(ResManager.loadKDString("反写引擎，读取源单开始：%1$s, %2$s(%3$s bills)",
                    "WriteBackEngine_3", "bos-mservice-botp",
                    new Object[] {}), srcSubMainType.getName(), billIds.get(0), billIds.size());
                log.info(msg);
                // Loads only the missing heads with the reduced type, so each head carries only
                // the selected fields.
                DynamicObject[] billObjs = BusinessDataReader.load(billIds.toArray(), srcSubMainType, true);
                if (billObjs != null && billObjs.length > 0) {
                    for (DynamicObject billObj : billObjs) {
                        // New heads are indexed by primary key for this run and also added to the
                        // cache for later runs.
                        headObjs.put((Long)billObj.getPkValue(), billObj);
                    }
                    sourceBillInfo.addHeadObjs(billObjs, writeBackContext.getLinkItemContext().isSplitPage());
                }
            }
        }
        billIds = null;
        // If no head was found, either cached or loaded, no data set is built and the write-back
        // stops.
        if (headObjs.isEmpty())
            return null;

        // 将行ID按分录类型分组
        Map<String, Map<Long, Set<Long>>> entryIds = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> mapItem : writeBackContext.getSrcEntryIds().entrySet()) {
            Long sTableId = mapItem.getKey();
            TableDefine tableDefine = dbService.loadTableDefine(sTableId);
            EntityType entityType =
                writeBackContext.getSrcSubMainType().getAllEntities().get(tableDefine.getEntityKey());
            // When the entity is neither an entry nor a sub-entry, its ids land in this throwaway
            // map and are never loaded.
            Map<Long, Set<Long>> subEntryIds = new HashMap<>(16);
            if (entityType instanceof SubEntryType) {
                EntryType parentEntryType = (EntryType)entityType.getParent();
                if (!entryIds.containsKey(parentEntryType.getName()))
                    entryIds.put(parentEntryType.getName(), new HashMap<>());
                subEntryIds = entryIds.get(parentEntryType.getName());
            } else if (entityType instanceof EntryType) {
                if (!entryIds.containsKey(entityType.getName()))
                    entryIds.put(entityType.getName(), new HashMap<>());
                subEntryIds = entryIds.get(entityType.getName());
            }
            subEntryIds.put(sTableId, mapItem.getValue());
        }

        // 读取源单分录
        // billId, row
        Map<Long, List<DynamicObject>> billRows = new HashMap<>();
        for (Map.Entry<String, Map<Long, Set<Long>>> entryItem : entryIds.entrySet()) {
            EntryType entryType = writeBackContext.getSrcEntryTypes().get(entryItem.getKey());
            DynamicObject[] rows = loadSrcEntryRows(sourceBillInfo, entryType, entryItem.getValue());
            IDataEntityProperty billProp = entryType.getProperty(KEY_BILLID);
            // Rows are grouped by the bill id stored on the row itself, not by the id recorded in
            // the link relation.
            for (DynamicObject row : rows) {
                Long billId = (Long)billProp.getValueFast(row);
                if (!billRows.containsKey(billId))
                    billRows.put(billId, new ArrayList<>());
                billRows.get(billId).add(row);
            }
            for (Map.Entry<Long, List<DynamicObject>> billItem : billRows.entrySet()) {
                DynamicObject headObj = headObjs.get(billItem.getKey());
                // A row whose bill has no loaded head is logged as a link mismatch and left out of
                // the data set; the run continues.
                if (headObj == null) {
                    ErrorCode ec =
                        new ErrorCode("WriteBackEngine.loadSrcBillData.billId.NotExists",
                            String.format(ResManager.loadKDString("源单分录行%s，实际对应的源单内码和关联关系中填写的源单内码不一致，请检查关联关系是否填写有误",
                                "WriteBackEngine_2", "bos-mservice-botp",
                                new Object[] {}), billItem.getValue().get(0).getPkValue()));
                    log.error(ec.getMessage());
                    continue;
                }
                // Rows are appended to the head's entry collection so that the parse below indexes
                // them under their bill.
                DynamicObjectCollection entryRows = headObj.getDynamicObjectCollection(entryType.getName());
                for (DynamicObject entryRow : billItem.getValue()) {
                    entryRows.add(entryRow);
                }
            }
            billRows.clear();
        }

        // 建立关系
        ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();
        extDataSet.Parse(headObjs.values().toArray(new DynamicObject[0]), srcSubMainType);
        // 加载完成事件
        this.fireAfterReadSourceBill(srcSubMainType, headObjs.values().toArray(new DynamicObject[0]));
        return extDataSet;
    }

    /**
     * 批量读取源单分录（缓存已存在的行，以提高性能）
     *
     * @param sourceBillInfo 源单分组信息
     * @param entryType 分录类型
     * @param subEntryIds [key=sTableId, value=entryIds]
     * @return 指定源单分录行
     */
    private DynamicObject[] loadSrcEntryRows(SourceBillInfo sourceBillInfo, EntryType entryType,
        Map<Long, Set<Long>> subEntryIds) {
        // Gathers entry ids of this one entry type; sub-entry ids are first turned into the ids of
        // their parent entry rows.
        Set<Long> entryIds = new HashSet<>();
        ORM orm = ORM.create();
        for (Map.Entry<Long, Set<Long>> mapItem : subEntryIds.entrySet()) {
            Long sTableId = mapItem.getKey();
            TableDefine tableDefine = dbService.loadTableDefine(sTableId);
            // Ids from the entry's own table are used as they are.
            if (StringUtils.equals(tableDefine.getEntityKey(), entryType.getName())) {
                entryIds.addAll(mapItem.getValue());
            } else {
                // 通过子分录ID查询其所属的分录ID
                String subEntryPKName = entryType.getName() + "." + tableDefine.getEntityKey() + ".id";
                String selectString = "id, " + entryType.getName() + ".id f1";
                QFilter qFilter = new QFilter(subEntryPKName, "in", mapItem.getValue());
                // The DataSet is closed by try-with-resources even when reading a row throws.
                try (DataSet dSet = orm.queryDataSet("WriteBackEngine.loadSrcEntryRows",
                    sourceBillInfo.getMainType().getName(), selectString, new QFilter[] {qFilter})) {
                    while (dSet.hasNext()) {
                        Row row = dSet.next();
                        entryIds.add(row.getLong("f1"));
                        if (useSharding)
                            currentEntryBillIdMap.put(row.getLong("f1"), row.getLong("id"));
                    }
                }
            }
        }
        // 过滤已读过数据
        List<DynamicObject> entryRowObjs = new ArrayList<>(entryIds.size());
        List<Long> readEntryIds = new ArrayList<>(entryIds.size());
        // The cache is looked up by entry type; when nothing is cached yet an empty map is used,
        // so every id goes to the reader.
        Map<Long, DynamicObject> existEntryRows = sourceBillInfo.getEntryRowObjs().get(entryType);
        if (existEntryRows == null)
            existEntryRows = new HashMap<>();
        for (Long entryId : entryIds) {
            DynamicObject dynamicObject = existEntryRows.get(entryId);
            if (dynamicObject != null) {
                entryRowObjs.add(dynamicObject);
            } else {
                readEntryIds.add(entryId);
            }
        }
        // 增量读取
        if (!readEntryIds.isEmpty()) {
            ShardingHintContext ctx = null;
            // With sharding, the hint needs the owning bill ids, kept by entry id in
            // currentEntryBillIdMap for entry rows and for the entries of sub-entry rows.
            if (useSharding) {
                Set<Long> billIds = new HashSet<>(16);
                for (Long entryId : readEntryIds) {
                    billIds.add(currentEntryBillIdMap.get(entryId));
                }
                ctx = ShardingHinter.tryHint(writeBackContext.getSrcMainType(), billIds.toArray());

            }
            // A hint, when one exists, is set before the load and closed in finally, so it does
            // not outlast this read even if the read throws.
            if (null != ctx) {
                ctx.set();
                try {
                    DynamicObject[] objs = BusinessDataReader.load(readEntryIds.toArray(), entryType, true);
                    entryRowObjs.addAll(Arrays.asList(objs));
                } finally {
                    ctx.close();
                }
            } else {
                DynamicObject[] objs = BusinessDataReader.load(readEntryIds.toArray(), entryType, true);
                entryRowObjs.addAll(Arrays.asList(objs));
            }

        }
        // 用作后续合并
        return entryRowObjs.toArray(new DynamicObject[0]);
    }

    /**
     * Reads option variable mutex_writeback, which defaults to "true"; any value that
     * Boolean.parseBoolean does not read as true turns off the mutex.
     */
    private boolean isMutexSourceBill() {
        String paramValue =
            writeBackContext.getTrackerContext().getOption().getVariableValue("mutex_writeback", String.valueOf(true));
        return Boolean.parseBoolean(paramValue);
    }

    /**
     * Locks the given bills for write-back, unless the mutex is off, the list is empty, or every
     * bill is already locked.
     */
    private void startNetworkCtrl(List<Long> billIds) {
        if (!isMutexSourceBill()) {
            trackerContext.getOperateLog()
                .info("WriteBackEngine.startNetworkCtrl() return false becuase of isMutexSourceBill() == false");
            return;
        }
        if (billIds == null || billIds.isEmpty()) {
            trackerContext.getOperateLog().info(
                "WriteBackEngine.startNetworkCtrl() return false becuase of billIds.isEmpty");
            return;
        }
        Set<String> mutexSuccessIds = new HashSet<>();
        // 排除已经成功加锁互斥的单据
        for (SourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
            if (StringUtils.equals(sourceBillInfo.getMainType().getName(),
                writeBackContext.getSrcMainType().getName())) {
                mutexSuccessIds.addAll(sourceBillInfo.getMutexDataIds());
            }
        }
        Set<String> srcBillIds = new HashSet<>(billIds.size());
        // Ids are compared as strings to match the stored mutex ids. For example, bills [5, 6]
        // with "5" already locked lock only {"6"}.
        for (Long idValue : billIds) {
            String objId = String.valueOf(idValue);
            if (!mutexSuccessIds.contains(objId)) {
                srcBillIds.add(objId);
            }
        }
        if (srcBillIds.isEmpty()) {
            trackerContext.getOperateLog().info(
                "WriteBackEngine.startNetworkCtrl() return false becuase of all billIds has mutex success.");
            return;
        }

        // loadSrcBillData creates and registers this info before it calls here, so the lookup
        // finds it.
        SourceBillInfo sourceBillInfo =
            trackerResult.getSrcBillInfos().get(writeBackContext.buildSrcBillInfoKey());

        boolean openIntentLocks = this.isOpenIntentLocks();
        // All write-back locks share the group key "writeback" and are taken in strict mode.
        sourceBillInfo.setMutexGroupId("writeback");// 分组的key

        // 严格互斥
        sourceBillInfo.setMutexStrict(true);
        sourceBillInfo.setOpenIntentClocks(openIntentLocks);
        // 正在互斥的单据，相同ID最大执行次数
        String sameMutexCount = writeBackContext.getTrackerContext().getOption()
            .getVariableValue("max_same_mutex_id_count", null);
        if (StringUtils.isNotBlank(sameMutexCount)) {
            sourceBillInfo.setMAX_SAME_COUNT_MUTEX_ID(Integer.parseInt(sameMutexCount));
        }

        String mutextryCount = writeBackContext.getTrackerContext().getOption()
            .getVariableValue("max_try_again_count", null);
        if (StringUtils.isNotBlank(mutextryCount)) {
            sourceBillInfo.setMUTEX_TRY_AGAIN(Integer.parseInt(mutextryCount));
        }

        // Only the ids not yet locked are passed on.
        sourceBillInfo.startNetworkCtrl(srcBillIds);
    }

    /**
     * 建立规则对源单行的引用
     */
    private Map<Long, List<WRule>> bindSrcRowObj(List<WRule> wRules, ExtendedDataEntitySet srcDataSet) {
        // [sTableId, [WRule]]
        Map<Long, List<WRule>> dctWRuleByTableId = new HashMap<>();

        // Each rule is filed under the table of its first execute-source row; rules with no
        // execute rows are left out and no logic unit runs for them.
        for (WRule wRule : wRules) {
            if (wRule.getExecuteSourceRows().isEmpty())
                continue;
            RowId sId = wRule.getExecuteSourceRows().keySet().iterator().next();
            Long sTableId = sId.getTableId();
            if (!dctWRuleByTableId.containsKey(sTableId)) {
                List<WRule> list = new ArrayList<>();
                dctWRuleByTableId.put(sTableId, list);
            }
            dctWRuleByTableId.get(sTableId).add(wRule);
        }

        for (Map.Entry<Long, List<WRule>> entry : dctWRuleByTableId.entrySet()) {
            Long sTableId = entry.getKey();
            List<WRule> list = entry.getValue();
            TableDefine tableDefine = dbService.loadTableDefine(sTableId);
            String entityKey = tableDefine.getEntityKey();
            // 读取源单行
            ExtendedDataEntity[] extSrcRows = srcDataSet.FindByEntityKey(entityKey);
            Map<Long, DynamicObject> mapSrcRows = new HashMap<>(extSrcRows.length);
            for (ExtendedDataEntity extSrcRow : extSrcRows) {
                Long entryId = (Long)extSrcRow.getDataEntity().getPkValue();
                mapSrcRows.put(entryId, extSrcRow.getDataEntity());
            }

            for (WRule wRule : list) {
                List<RowId> notExistRowIds = new ArrayList<>(wRule.getExecuteSourceRows().size());
                for (Map.Entry<RowId, WSRow> wsRowItem : wRule.getExecuteSourceRows().entrySet()) {
                    WSRow wsRow = wsRowItem.getValue();
                    // Rows are matched by entry id; a matched row's object is what the logic units
                    // read and change.
                    DynamicObject srcActiveRow = mapSrcRows.get(wsRow.getSId().getEntryId());
                    if (srcActiveRow != null) {
                        wsRow.setSrcActiveRow(srcActiveRow);
                    } else {
                        notExistRowIds.add(wsRowItem.getKey());
                    }
                }
                // 删除不存在的源单行(逻辑删除等)
                for (RowId sId : notExistRowIds)
                    wRule.getExecuteSourceRows().remove(sId);
            }
        }
        return dctWRuleByTableId;
    }

    /**
     * 执行反写逻辑
     */
    private void execWriteLogic(Map<Long, List<WRule>> wRules) {
        // Each table group gets one row data model built on its entity key and the reduced type,
        // and every logic unit runs on it in turn.
        for (Map.Entry<Long, List<WRule>> entry : wRules.entrySet()) {
            Long sTableId = entry.getKey();
            List<WRule> list = entry.getValue();
            TableDefine tableDefine = dbService.loadTableDefine(sTableId);
            RowDataModel rowDataModel = new RowDataModel(tableDefine.getEntityKey(), writeBackContext.getSrcSubMainType());
            for (IWriteBackLogic action : writeLogics) {
                action.doWriteBack(rowDataModel, list);
            }
        }
    }

    private void mergeSourceObjs(ExtendedDataEntitySet srcDataSet) {
        // Without a cache entry for this key there is nowhere to merge into, so nothing is stored.
        SourceBillInfo sourceBillInfo =
            trackerResult.getSrcBillInfos().get(writeBackContext.buildSrcBillInfoKey());
        if (sourceBillInfo == null)
            return;
        // 更新到结果中
        ExtendedDataEntity[] dataEntities =
            srcDataSet.FindByEntityKey(writeBackContext.getSrcSubMainType().getName());
        DynamicObject[] headObjs = new DynamicObject[dataEntities.length];
        // Each head's entry collections and their deleted-row lists are cleared before the head is
        // cached, so heads are cached without rows and rows are cached separately.
        for (int i = 0; i < dataEntities.length; i++) {
            headObjs[i] = dataEntities[i].getDataEntity();
            for (Map.Entry<String, EntryType> entry : writeBackContext.getSrcEntryTypes().entrySet()) {
                DynamicObjectCollection rows = headObjs[i].getDynamicObjectCollection(entry.getKey());
                rows.clear();
                rows.getDeleteRows().clear();
            }
        }
        // Heads go back into the cache with the objects changed by the logic units.
        sourceBillInfo.addHeadObjs(headObjs, writeBackContext.getLinkItemContext().isSplitPage());
        for (Map.Entry<String, EntryType> entry : writeBackContext.getSrcEntryTypes().entrySet()) {
            // Rows are read from the data set's index built at load time, not from the collections
            // that were just cleared.
            ExtendedDataEntity[] entryDataEntities = srcDataSet.FindByEntityKey(entry.getKey());
            DynamicObject[] entryRows = new DynamicObject[entryDataEntities.length];
            for (int i = 0; i < entryDataEntities.length; i++) {
                entryRows[i] = entryDataEntities[i].getDataEntity();
            }
            sourceBillInfo.addEntryRowObjs(entry.getValue(), entryRows,
                writeBackContext.getLinkItemContext().isSplitPage());
        }
    }

    /**
     * 触发事件：构建源单ID之后
     *
     * @param srcMainType 源单类型
     * @param ruleElements 反写执行规则对象
     * @param billIds 源单ID
     */
    private AfterBuildSourceBillIdsEventArgs fireAfterBuildSourceBillIds(BillEntityType srcMainType,
        List<WriteBackRuleElement> ruleElements, Set<Long> billIds) {
        // The args wrap the collected bill ids; getSrcBillIdsByEvent reads back the entry infos
        // the plug-in adds.
        AfterBuildSourceBillIdsEventArgs eventArgs =
            new AfterBuildSourceBillIdsEventArgs(srcMainType, ruleElements, billIds);
        trackerContext.getPlugInProxy().fireAfterBuildSourceBillIds(eventArgs);
        return eventArgs;
    }

    /**
     * 触发事件：读取源单之前
     *
     * @param srcMainType 源单类型
     * @param ruleElements 反写执行规则对象
     */
    private BeforeReadSourceBillEventArgs fireBeforeReadSourceBill(BillEntityType srcMainType,
        List<WriteBackRuleElement> ruleElements) {
        // The args carry the bill ids, and the field keys the plug-in adds are appended to the
        // selection.
        BeforeReadSourceBillEventArgs eventArgs = new BeforeReadSourceBillEventArgs(srcMainType, ruleElements);
        // 传入源单ID
        eventArgs.setSrcBillIds(writeBackContext.getSrcBillIds());
        trackerContext.getPlugInProxy().fireBeforeReadSourceBill(eventArgs);
        return eventArgs;
    }

    /**
     * 触发事件：读取源单后
     *
     * @param srcMainType 源单类型
     * @param srcDataEntities 源单单据数据
     */
    private AfterReadSourceBillEventArgs fireAfterReadSourceBill(BillEntityType srcMainType,
        DynamicObject[] srcDataEntities) {
        // Fired with the reduced type and the heads after their entry rows were attached.
        AfterReadSourceBillEventArgs eventArgs =
            new AfterReadSourceBillEventArgs(srcMainType, srcDataEntities);
        writeBackContext.getTrackerContext().getPlugInProxy().fireAfterReadSourceBill(eventArgs);
        return eventArgs;
    }

    /**
     * Returns false when there is no option or the variable is missing; otherwise
     * Boolean.parseBoolean decides.
     */
    private boolean isOpenIntentLocks() {
        OperateOption option = trackerContext.getOption();
        boolean isOpenIntentLocks = false;
        if (option != null && option.containsVariable(ISOPENINTENTLOCKS)) {
            isOpenIntentLocks =
                Boolean.parseBoolean(option.getVariableValue(ISOPENINTENTLOCKS));
        }
        return isOpenIntentLocks;
    }
}
