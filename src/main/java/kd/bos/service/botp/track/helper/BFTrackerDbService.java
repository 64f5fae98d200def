/*
 * Reads and writes the link-tracking data for a business-flow document: bill tracker rows,
 * snapshot records, entry tracker and WB item rows, link logs, and the chains that link a
 * document's rows up to their source rows. Callers must call setTrackerTypes before any read or
 * save, because every query, load and save takes its entity type from it. The snapshot reads also
 * use the type set by setTargetSubMainType for sharding. Table definitions, main-table ids,
 * source-row chains and snapshot ids are cached in instance maps that nothing in this class
 * clears. A long-lived instance therefore keeps returning what it first read for a given id.
 */
package kd.bos.service.botp.track.helper;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.BusinessFlowDataService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.runtime.AllBusEntityCountInfo;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class BFTrackerDbService {
	private static final String FTBILL_ID = ":FTBillId";
	/**
	 * Supplies the bill tracker, entry tracker, snapshot and WB item entity types and the snapshot
	 * target-bill property; it is dereferenced without a null check.
	 */
	private TrackerTypes trackerTypes;
	/**
	 * Used only to build the sharding hint for the snapshot id query in doReadSnapshotIdsFromDB.
	 */
	private BillEntityType targetSubMainType;
	
	//缓存需要重复访问DB的数据
	private Map<Long, Long> mainTableIds = new HashMap<Long, Long>();
	/**
	 * Link table id to its definition, filled by loadTableDefine and by loadMainTableId, which
	 * also stores the main table's definition here.
	 */
	private Map<Long, TableDefine> tableDefines = new HashMap<Long, TableDefine>();
	/**
	 * Main table id, then bill id, then row id to link-up node. A bill key is present once that
	 * bill has been read, even if its map is empty, so the bill is not read again.
	 */
	private Map<Long, Map<Long, Map<BFRowId, BFRowLinkUpNode>>> sourceBFRows = new HashMap<Long, Map<Long, Map<BFRowId, BFRowLinkUpNode>>>();
	/**
	 * Table id, then entry id, then row id to node; filled by the entry-based readSourceRowIds.
	 */
	private Map<Long, Map<Long, Map<BFRowId, BFRowLinkUpNode>>> sourceBFSRows = new HashMap<Long, Map<Long, Map<BFRowId, BFRowLinkUpNode>>>();
	/**
	 * Target bill id, then link table id, then snapshot record id (FId) to its FTId value. A bill
	 * mapped to an empty map has been queried and has no snapshots.
	 */
	private Map<Long, Map<Long, Map<Long, Long>>> snapshotIds = new HashMap<Long, Map<Long, Map<Long, Long>>>();
	
	public TrackerTypes getTrackerTypes() {
		return trackerTypes;
	}

	public void setTrackerTypes(TrackerTypes trackerTypes) {
		this.trackerTypes = trackerTypes;
	}

	public BillEntityType getTargetSubMainType() {
		return targetSubMainType;
	}

	public void setTargetSubMainType(BillEntityType targetSubMainType) {
		this.targetSubMainType = targetSubMainType;
	}

	/**
	 * 读取单据的关联表数据
	 * @param mainTableId
	 * @param billIds
	 * @return
	 */
	@Deprecated
	public List<Object> readBillTracker(Long mainTableId, Long[] billIds) {
		// Selects only the tracker ids by SQL, then loads the full objects through the data
		// manager. billIds must hold at least one id, since billIds[0] is read in both branches.
		StringBuilder sBuilder = new StringBuilder();
		List<SqlParameter> params = new ArrayList<SqlParameter>();
		sBuilder.append("SELECT FId ");
		sBuilder.append("FROM  ").append(trackerTypes.getBillTrackerType().getAlias()).append(' ');
		sBuilder.append("WHERE FTTableId = ? ");
		params.add(new SqlParameter(":FTTableId", Types.BIGINT, mainTableId));
		// One id uses an equality test. More ids build an IN list with one placeholder each. For
		// example, {5,7,9} gives "FTBillId in (? ,?,?)" with parameters FTBillId0, FTBillId1 and
		// FTBillId2.
		if (billIds.length == 1) {
			sBuilder.append("AND FTBillId = ? ");
			params.add(new SqlParameter(":FTBillId", Types.BIGINT, billIds[0]));
		} else {
			sBuilder.append("AND FTBillId in (? ");
			params.add(new SqlParameter(":FTBillId0", Types.BIGINT, billIds[0]));
			for (int i = 1; i < billIds.length; ++i) {
				sBuilder.append(",?");
				params.add(new SqlParameter(":FTBillId" + String.valueOf(i), Types.BIGINT, billIds[i]));
			}
			sBuilder.append(')');
		}
		
		ResultSetHandler<List<Object>> action = new ResultSetHandler<List<Object>>() {
			public List<Object> handle(ResultSet rs) throws Exception {
				List<Object> ids = new ArrayList<Object>(10);
				while (rs.next()) {
					Long id = rs.getLong(1);
					ids.add(id);
				}
				return ids;
			}
		};

		List<Object> ids = DB.query(new DBRoute(trackerTypes.getBillTrackerType().getDBRouteKey()),
				sBuilder.toString(), params.toArray(new SqlParameter[params.size()]), action);
		// No ids means no objects, so the data manager select is skipped and an empty list is
		// returned.
		if (ids.size() == 0) {
			return new ArrayList<Object>();
		}
		IDataManager datamanager = DataManagerUtils.getDataManager(trackerTypes.getBillTrackerType());
		return datamanager.select(ids);
	}
	
	/**
	 * 读取单据的关联表数据
	 * 按来源主表id、来源单据id设置分片提示，再按目标表及目标单据id读取
	 * @param sMainTableIds
	 * @param sBillIds
	 * @param tMainTableId
	 * @param tBillIds
	 * @return
	 */
	public List<Object> readBillTracker(Set<Long> sMainTableIds, Set<Long> sBillIds, Long tMainTableId, Long[] tBillIds) {
		// The hint on source table ids and source bill ids is active only while the nested read
		// runs. The try-with-resources closes it when that read returns or throws.
		try(ShardingHintContext ctx = ShardingHintContext.createAndSet(trackerTypes.getBillTrackerType().getAlias(),
				new HintCondition[] {new HintCondition("fstableid", FilterType.in_range, sMainTableIds),
				new HintCondition("fsbillid", FilterType.in_range, sBillIds)})){
			return readBillTracker(tMainTableId, tBillIds);
		}
	}
	
	/**
	 * 读取单据的分录id，指定子分录时返回子分录id
	 * @param billIds
	 * @param entryType
	 * @return
	 */
	public Set<Long> readEntryIds(Long[] billIds, EntryType entryType) {
		
		// A sub-entry is resolved through its parent entry. The bill type is always the parent of
		// that entry, so the cast to BillEntityType assumes this entry-under-bill layout.
		BillEntityType mainType = null;
		EntryType parentType = null;
		if (entryType instanceof SubEntryType)
		{
			parentType = (EntryType) entryType.getParent();
		}
		else
		{
			parentType = entryType;
		}
		
		mainType = (BillEntityType) parentType.getParent();
		
		ResultSetHandler<Set<Long>> action = new ResultSetHandler<Set<Long>>() {
			public Set<Long> handle(ResultSet rs) throws Exception {
				Set<Long> ids = new HashSet<Long>(16);
				while (rs.next()) {
					Long id = rs.getLong(1);
					ids.add(id);
				}
				return ids;
			}
		};
		StringBuilder sql_readEntryIds = new StringBuilder();
		List<SqlParameter> params = new ArrayList<SqlParameter>(10);
		
		// The first query always reads ids from the entry table, not the sub-entry table,
		// filtering on the bill primary key column.
		sql_readEntryIds.append("SELECT ").append(parentType.getPrimaryKey().getAlias()).append(" entryid ");
		sql_readEntryIds.append("  FROM ").append(parentType.getAlias());
		sql_readEntryIds.append(" WHERE ");
		

		// Same placeholder scheme as readBillTracker. For example, two bills give "in (? ,?)" with
		// parameters FId0 and FId1.
		if (billIds.length == 1) {
			// 单个单据
			sql_readEntryIds.append(mainType.getPrimaryKey().getAlias()).append(" = ? ");
			params.add(new SqlParameter(":FId", Types.BIGINT, billIds[0]));
		} else {
			//多个单据
			sql_readEntryIds.append(mainType.getPrimaryKey().getAlias()).append(" in (? ");
			params.add(new SqlParameter(":FId0", Types.BIGINT, billIds[0]));
			for (int i = 1; i < billIds.length; ++i) {
				sql_readEntryIds.append(",?");
				params.add(new SqlParameter(":FId" + String.valueOf(i), Types.BIGINT, billIds[i]));
			}
			sql_readEntryIds.append(") ");
		}
		
		Set<Long> entryIds = DB.query(
				new DBRoute(mainType.getDBRouteKey()), 
				sql_readEntryIds.toString(), 
				params.toArray(new SqlParameter[0]), 
				action);

		//子分录实体时，再按分录id查询子分录id
		if (parentType.equals(entryType) || entryIds.isEmpty())
		{
			return entryIds;
		}
		
		StringBuilder sql_readSubEntryIds = new StringBuilder();
		params.clear();
		sql_readSubEntryIds.append("SELECT ").append(entryType.getPrimaryKey().getAlias()).append(" detailid ");
		sql_readSubEntryIds.append("  FROM ").append(entryType.getAlias());
		sql_readSubEntryIds.append(" WHERE ");
		sql_readSubEntryIds.append(parentType.getPrimaryKey().getAlias()).append(" in ( ");

		// i decides the separator and numbers the parameters. For example, entry ids {8,9} give
		// "in ( ?,?)" with FEntryId0 and FEntryId1.
		int i = 0;
		for (Long entryId : entryIds)
		{
			if (i == 0)
			{
				sql_readSubEntryIds.append('?');
			}
			else
			{
				sql_readSubEntryIds.append(",?");
			}
			params.add(new SqlParameter(":FEntryId" + String.valueOf(i), Types.BIGINT, entryId));
			++i;
		}
		sql_readSubEntryIds.append(") ");

		// The sub-entry query uses the bill's route, like the entry query, and reuses the same
		// handler, so the result is again a set of ids.
		return DB.query(
				new DBRoute(mainType.getDBRouteKey()), 
				sql_readSubEntryIds.toString(), 
				params.toArray(new SqlParameter[0]), 
				action);
	}

	/**
	 * 读取单据头数据
	 * @param mainType
	 * @param billIds
	 * @return
	 */
    public DynamicObject[] readBillHeadObj(MainEntityType mainType, Long[] billIds) {
    	return BusinessDataReader.load(billIds, mainType, Boolean.TRUE);
    }
    /**
     * 根据关联表及关联分录id读取分录行数据
     * @param entryType
     * @param linkTableId
     * @param linkEntryIds
     * @return
     */
    public DynamicObject[] readEntryRows(EntryType entryType, Long linkTableId, Set<Long> linkEntryIds) {
    	// Collects the entry ids to load. They are taken straight from linkEntryIds or mapped from
    	// a nested entity's ids.
    	Set<Long> entryIds = new HashSet<Long>();
    	//取关联表的定义
        TableDefine tableDefine = loadTableDefine(linkTableId);
        if (StringUtils.equals(tableDefine.getEntityKey(), entryType.getName())) {
        	//关联表实体就是该分录，关联分录id即分录id
        	entryIds.addAll(linkEntryIds);
        } else {
        	//关联表实体不是该分录时，按关联实体的id查出对应的分录id
            String subEntryPKName = entryType.getName() +"."+ tableDefine.getEntityKey() +".id";
            String selectString = "id, "+ entryType.getName() +".id f1";
            QFilter qFilter = new QFilter(subEntryPKName, "in", linkEntryIds);
        	ORM orm = ORM.create();
        	// The query runs against the entry's parent entity, and the try block closes the
        	// DataSet after reading.
        	try(DataSet dSet = orm.queryDataSet("BFTrackerDbService.readEntryRows", entryType.getParent().getName(), selectString, new QFilter[] {qFilter})){
	            while(dSet.hasNext()) {
	            	Row row = dSet.next();
	            	entryIds.add(row.getLong("f1"));
	            }
        	}
        }
        
		// The set removes duplicate entry ids, so an entry owning several linked sub-rows is
		// loaded once.
		return BusinessDataReader.load(entryIds.toArray(), entryType, Boolean.TRUE);
    }
    
    /**
     * 判断单据是否存在快照数据
     */
    public boolean existSnapshot(Long[] billIds) {
    	// After the cache fill, every bill in billIds has a map, possibly empty. The result is
    	// true as soon as one bill has any snapshot under any table.
    	doReadSnapshotIdsFromDB(billIds);
    	boolean exist = false;
    	for (Long billId : billIds) {
    		if (snapshotIds.containsKey(billId)
    				&& !snapshotIds.get(billId).isEmpty()) {
    			exist = true;
    			break;
    		}
    	}
    	return exist;
    }
    
    /**
     * 读取单据指定关联表的快照关联id
     */
    public Set<Long> readSnapshotTIds(Long[] billIds, Long tableId) {
    	// Returns the FTId values of the matching snapshot records, not the record ids.
    	doReadSnapshotIdsFromDB(billIds);
    	return doReadSnapshotTIdsFromMemory(billIds, tableId);
    }
    
    /**
     * 读取单据指定关联表的快照记录
     */
    public Map<Long, List<DynamicObject>> readSnapshot(Long[] billIds, Long tableId) {
    	// Fills the snapshot id cache first, because doReadSnapshot reads only from that cache.
    	doReadSnapshotIdsFromDB(billIds);
        TableDefine tableDefine = loadTableDefine(tableId);
    	MainEntityType mainType = EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber());
    	List<Object> objects = null;
    	
    	// tryHint can return null. In that case the read runs without a hint. Otherwise the hint
    	// is set only around the read and closed in finally.
    	ShardingHintContext ctx = ShardingHinter.tryHint(mainType, billIds);
    	if (ctx != null) {
    		try {
    			ctx.set();
        		objects = doReadSnapshot(billIds, tableId);
    		} finally {
    			ctx.close();
    		}
    	} else {
    		objects = doReadSnapshot(billIds, tableId);
    	}

    	// Groups the loaded snapshot records by their target bill id. For example, three records
    	// with target bills 5, 5 and 7 give {5:[r1,r2], 7:[r3]}.
    	DynamicProperty tBillIdProp = trackerTypes.getSS_tBillIdProp();
    	Map<Long, List<DynamicObject>> snapshotList = new HashMap<Long, List<DynamicObject>>();
    	for (Object object : objects) {
    		Long tBillId = (Long)tBillIdProp.getValueFast(object);
    		if (!snapshotList.containsKey(tBillId)) {
    			List<DynamicObject> list = new ArrayList<DynamicObject>();
    			snapshotList.put(tBillId, list);
    		}
    		snapshotList.get(tBillId).add((DynamicObject)object);
    	}
    	return snapshotList;
    }
    /**
     * 读取单据指定关联表的快照记录，主要用于变更流程目标单
     * @param billIds
     * @param tableId
     * @param entryIds，需要过滤的分录Id
     * @return
     */
    public Map<Long, List<DynamicObject>> readSnapshot(Long[] billIds, Long tableId, Set<Long> entryIds) {
    	// Fills the cache for billIds, but the entry filter below scans every bill held in
    	// snapshotIds. Bills cached by earlier calls on this instance can therefore contribute
    	// records.
    	doReadSnapshotIdsFromDB(billIds);
    	
        TableDefine tableDefine = loadTableDefine(tableId);
    	MainEntityType mainType = EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber());
    	
    	List<Object> objects = null;
    	
    	ShardingHintContext ctx = ShardingHinter.tryHint(mainType, billIds);
    	if (ctx != null) {
    		try {
    			ctx.set();
        		objects = doReadSnapshot(tableId, entryIds);
    		} finally {
    			ctx.close();
    		}
    	} else {
    		objects = doReadSnapshot(tableId, entryIds);
    	}
    	
    	DynamicProperty tBillIdProp = trackerTypes.getSS_tBillIdProp();
    	Map<Long, List<DynamicObject>> snapshotList = new HashMap<Long, List<DynamicObject>>();
    	for (Object object : objects) {
    		Long tBillId = (Long)tBillIdProp.getValueFast(object);
    		if (!snapshotList.containsKey(tBillId)) {
    			List<DynamicObject> list = new ArrayList<DynamicObject>();
    			snapshotList.put(tBillId, list);
    		}
    		snapshotList.get(tBillId).add((DynamicObject)object);
    	}
    	return snapshotList;
    }
	/**
	 * 读取多表指定分录的源单联接行ID及其联接链
	 * @param tableInfo4Sid
	 * @param tableInfo4SbillId
	 * @param allBusEntityCountInfo
	 * @return
	 */
    public Map<BFRowId, BFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> tableInfo4Sid, Map<Long, Set<Long>> tableInfo4SbillId, AllBusEntityCountInfo allBusEntityCountInfo) {
    	// Works per table. Entries already in sourceBFSRows are served from the cache. The rest
    	// are read together with the bill ids of that table, and the new nodes are merged into the
    	// cache and the result.
    	Map<BFRowId, BFRowLinkUpNode> allSRows = new HashMap<BFRowId, BFRowLinkUpNode>();
    	for (Map.Entry<Long, Set<Long>> table : tableInfo4Sid.entrySet()) {
    		if (!sourceBFSRows.containsKey(table.getKey())) {
    			sourceBFSRows.put(table.getKey(), new HashMap<Long, Map<BFRowId, BFRowLinkUpNode>>());
    		}
    		Map<Long, Map<BFRowId, BFRowLinkUpNode>> existBillSRows = sourceBFSRows.get(table.getKey());
    		for(Long sid : table.getValue())
    		{
    			if (existBillSRows.containsKey(sid)) {
    				allSRows.putAll(existBillSRows.get(sid));
    			}
    		}
    		// Only entries without a cached chain are requested. For example, {11,12} with 11
    		// cached gives [12].
    		Long[] entryIds = table.getValue().stream().filter(sid -> !existBillSRows.containsKey(sid)).toArray(Long[]::new);
    		// tableInfo4SbillId must have a key for every table in tableInfo4Sid, because the
    		// result of get is used without a null check.
    		Set<Long> billIds = tableInfo4SbillId.get(table.getKey());
    		//读取这部分单据
    		Map<Long, Map<BFRowId, BFRowLinkUpNode>> entryNodes = doReadSourceRowIds(table.getKey(), billIds.toArray(new Long[0]), entryIds, allBusEntityCountInfo);
    		for (Map.Entry<Long, Map<BFRowId, BFRowLinkUpNode>> entry : entryNodes.entrySet()) {
    			// Results are merged into the per-table cache under each row's entry id, the key it
    			// is looked up by above, as well as into the combined result.
    			for (Map.Entry<BFRowId, BFRowLinkUpNode> row : entry.getValue().entrySet()) {
    				existBillSRows.computeIfAbsent(row.getKey().getEntryId(), v -> new HashMap<BFRowId, BFRowLinkUpNode>()).put(row.getKey(), row.getValue());
    			}
    			allSRows.putAll(entry.getValue());
    		}
    	}
    	return allSRows;
    }
    
	/**
	 * 读取多表指定单据的源单联接行ID及其联接链
	 * @param billIds
	 * @return
	 */
    public Map<BFRowId, BFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> billIds) {
    	AllBusEntityCountInfo allBusEntityCountInfo = new AllBusEntityCountInfo();
    	return readSourceRowIds(billIds, allBusEntityCountInfo);
    }
    
	/**
	 * 读取多表指定单据的源单联接行ID及其联接链
	 * @param billIds
	 * @param allBusEntityCountInfo
	 * @return
	 */
    public Map<BFRowId, BFRowLinkUpNode> readSourceRowIds(Map<Long, Set<Long>> billIds, AllBusEntityCountInfo allBusEntityCountInfo) {
    	// ids holds the uncached bills of the current table only. It is cleared at the end of each
    	// loop pass.
    	Map<BFRowId, BFRowLinkUpNode> allSRows = new HashMap<BFRowId, BFRowLinkUpNode>();
    	List<Long> ids = new ArrayList<Long>();
    	for (Map.Entry<Long, Set<Long>> table : billIds.entrySet()) {
    		if (!sourceBFRows.containsKey(table.getKey())) {
    			sourceBFRows.put(table.getKey(), new HashMap<>());
    		}
    		// Every requested table id is recorded in the counter, even if all its bills come from
    		// the cache.
    		allBusEntityCountInfo.getAllBusEntityCountInfo().add(table.getKey());
    		Map<Long, Map<BFRowId, BFRowLinkUpNode>> existBillSRows = sourceBFRows.get(table.getKey());
            for (Long billId : table.getValue()) {
            	Map<BFRowId, BFRowLinkUpNode> upNodeMap = existBillSRows.get(billId);
            	if (upNodeMap != null) {
            		allSRows.putAll(upNodeMap);
            	} else {
            		// An empty placeholder is stored before reading, so the putAll below always
            		// finds a map. A bill with no link rows stays cached as empty and is not
            		// queried again.
            		existBillSRows.put(billId, new HashMap<>());
            		ids.add(billId);
            	}
    		}
            if (!ids.isEmpty()) {
        		//读取这部分单据
        		Map<Long, Map<BFRowId, BFRowLinkUpNode>> billNodes = doReadSourceRowIds(table.getKey(), ids.toArray(new Long[0]), allBusEntityCountInfo);
        		for (Map.Entry<Long, Map<BFRowId, BFRowLinkUpNode>> bill : billNodes.entrySet()) {
        			existBillSRows.get(bill.getKey()).putAll(bill.getValue());
        			allSRows.putAll(bill.getValue());
        		}
            }
    		// Clearing here keeps one table's bill ids out of the next table's read.
    		ids.clear();
    	}
    	return allSRows;
    }

	/**
	 * 读取指定单据的快照ID, 其他信息后面要用时再返回
	 * @param billIds
	 */
    private void doReadSnapshotIdsFromDB(Long[] billIds) {
    	// Only bills never queried before are counted. If all are cached, no SQL runs.
    	List<Long> ids = new ArrayList<Long>(billIds.length);
    	for (Long id : billIds) {
    		if (!snapshotIds.containsKey(id)) {
    			ids.add(id);
    		}
    	}
    	if (ids.isEmpty()) {
    		return;
    	}
    	
        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        sBuilder.append("SELECT FId, FTBillId, FTTableId, FTId ");
        sBuilder.append("FROM  ").append(trackerTypes.getSnapshotType().getAlias()).append(" ");
        // One id uses an equality test with an explicit parameter. Several ids use
        // SqlBuilder.appendIn on the FTBillId column.
        if (billIds.length == 1) {
            sBuilder.append("WHERE FTBillId = ? ");
            params.add(new SqlParameter(":FTBillId", Types.BIGINT, billIds[0]));
        } else {
        	sBuilder.append("WHERE ");
        	sBuilder.appendIn("FTBillId", billIds);
        }
	        
        // params holds the single parameter in the one-id branch and is empty in the multi-id
        // branch.
        sBuilder.append(" ", params.toArray(new Object[params.size()]));
        
        ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>> action = new ResultSetHandler<Map<Long, Map<Long, Map<Long, Long>>>>() {
			@Override
			public Map<Long, Map<Long, Map<Long, Long>>> handle(ResultSet rs) throws Exception {
				// Builds the nested cache shape. For example, the row (FId 100, FTBillId 5,
				// FTTableId 3, FTId 42) gives map[5][3][100] = 42.
				Map<Long, Map<Long, Map<Long, Long>>> map = new HashMap<Long, Map<Long, Map<Long, Long>>>(ids.size());
				while (rs.next()) {
					Long id = rs.getLong(1);
					Long billId = rs.getLong(2);
					Long tableId = rs.getLong(3);
					Long entryId = rs.getLong(4);
					
					Map<Long, Map<Long, Long>> billMap = map.get(billId);
					if (billMap == null) {
						billMap = new HashMap<Long, Map<Long, Long>>(1);
						map.put(billId, billMap);
					}
					Map<Long, Long> tableMap = billMap.get(tableId);
					if (tableMap == null) {
						tableMap = new HashMap<Long, Long>();
						billMap.put(tableId, tableMap);
					}
					tableMap.put(id, entryId);
				}
				return map;
			}
        };

    	// The hint is keyed on the target main type and the bill ids, and it is closed in finally
    	// like the reads above.
    	ShardingHintContext ctx = ShardingHinter.tryHint(targetSubMainType, billIds);
    	Map<Long, Map<Long, Map<Long, Long>>> map = null;
    	if (ctx != null) {
    		try {
    			ctx.set();
    			map = DB.query(new DBRoute(trackerTypes.getSnapshotType().getDBRouteKey()), sBuilder, action);
    		}finally {
    			ctx.close();
			}
    	} else {
        	map = DB.query(new DBRoute(trackerTypes.getSnapshotType().getDBRouteKey()), sBuilder, action);
    	}
    	// putAll replaces any existing entry for a bill returned by the query with the freshly
    	// built map.
    	snapshotIds.putAll(map);
    	
    	// Bills with no snapshot rows get an empty map, so the next call treats them as already
    	// queried.
    	for (Long billId : billIds) {
    		if (!snapshotIds.containsKey(billId)) {
    			snapshotIds.put(billId, new HashMap<Long, Map<Long,Long>>(0));
    		}
    	}
    }
    
    /**
	 * 读取指定单据的指定关联表的快照
	 * @param billIds
	 * @param tableId
	 * @return
	 */
    private List<Object> doReadSnapshot(Long[] billIds, Long tableId) {
    	// Resolves record ids from the cache, then loads those snapshot objects. If there are no
    	// ids, the load is skipped.
    	Set<Long> ids = doReadSnapshotIdsFromMemory(billIds, tableId);
        if (ids.size() == 0) {
            return new ArrayList<Object>();
        }
        IDataManager datamanager = DataManagerUtils.getDataManager(trackerTypes.getSnapshotType());
        return datamanager.select(new ArrayList<Object>(ids));
    }

    /**
	 * 读取指定关联表的快照,主要用于变更流程的目标单，需要过滤分录Id
	 * @param tableId
	 * @param entryIds
	 * @return
	 */
    private List<Object> doReadSnapshot(Long tableId, Set<Long> entryIds) {
    	// Same as the bill-based variant, but the record ids come from the entry filter across all
    	// cached bills.
    	Set<Long> ids = doReadSnapshotIdsFromMemory(tableId, entryIds);
        if (ids.size() == 0) {
            return new ArrayList<Object>();
        }
        IDataManager datamanager = DataManagerUtils.getDataManager(trackerTypes.getSnapshotType());
        return datamanager.select(new ArrayList<Object>(ids));
    }
    
	/**
	 * 从内存中读取指定单据指定表的快照ID
	 * @param billIds
	 * @param tableId
	 * @return
	 */
    private Set<Long> doReadSnapshotIdsFromMemory(Long[] billIds, Long tableId) {
    	// Gathers record ids (the map keys) for the given bills and table. Uncached bills and
    	// absent tables add nothing.
    	Set<Long> ids = new HashSet<Long>();
        for (Long billId : billIds) {
        	Map<Long, Map<Long, Long>> billMap = snapshotIds.get(billId);
        	if (billMap != null) {
        		Map<Long, Long> tableMap = billMap.get(tableId);
        		if (tableMap != null) {
        			ids.addAll(tableMap.keySet());
        		}
        	}
		}
    	return ids;
    }

    /**
     * 从内存中读取指定表的快照ID，主要用于在变更流程中过滤分录
     * @param tableId
     * @param entryIds
     * @return
     */
    private Set<Long> doReadSnapshotIdsFromMemory(Long tableId, Set<Long> entryIds) {
    	// Keeps a record when its FTId value is in entryIds. For example, table map {100:42,
    	// 101:43} with entryIds {43} gives {101}.
    	Set<Long> ids = new HashSet<Long>();
        for (Map<Long, Map<Long, Long>> billMap : snapshotIds.values()) {
        	Map<Long, Long> tableMap = billMap.get(tableId);
        	if (tableMap == null) {
        		continue;
        	}
			for (Map.Entry<Long, Long> item : tableMap.entrySet()) {
				if (entryIds.contains(item.getValue())) {
					ids.add(item.getKey());
				}
			}
		}
    	return ids;
    }

	/**
	 * 从内存中读取指定单据指定表的快照的关联ID
	 * @param billIds
	 * @param tableId
	 * @return
	 */
    private Set<Long> doReadSnapshotTIdsFromMemory(Long[] billIds, Long tableId) {
    	// Same walk as the record-id lookup, but it collects the FTId values, so duplicates across
    	// records collapse in the set.
    	Set<Long> entryIds = new HashSet<Long>();
        for (Long billId : billIds) {
        	Map<Long, Map<Long, Long>> billMap = snapshotIds.get(billId);
        	if (billMap != null) {
        		Map<Long, Long> tableMap = billMap.get(tableId);
        		if (tableMap != null) {
        			entryIds.addAll(tableMap.values());
        		}
        	}
		}
    	return entryIds;
    }

	/**
	 * 读取指定单据指定分录的源单联接行ID及其联接链，多个单据生成联合的联接链
	 * Row A
	 *   --> Row B
	 *     --> Row C
	 *     --> Row D
	 *   --> Row E
	 * @param tableId
	 * @param billIds
	 * @param entryIds
	 * @param allBusEntityCountInfo
	 * @return
	 */
    private Map<Long, Map<BFRowId, BFRowLinkUpNode>> doReadSourceRowIds(Long tableId, Long[] billIds, Long[] entryIds, AllBusEntityCountInfo allBusEntityCountInfo) {

        // Converts the entity table to its main table, because bills are loaded through the main
        // entity.
        BusinessFlowDataService dataService = new BusinessFlowDataService();

    	//实际加载的单据是主实体
        Long mainTableId = loadMainTableId(tableId);
        TableDefine mainTableDefine = loadTableDefine(mainTableId);
        TableDefine tableDefine = loadTableDefine(tableId);
		// Loads the link rows for the given bills and entries. Each BFRow pairs a row id with its
		// source row id.
		List<BFRow> allSRows = dataService.loadSourceRowIds(
				 mainTableDefine.getEntityKey(),
				 tableDefine.getEntityKey(),
				 billIds, 
				 entryIds,
				 null);
		
		Map<BFRowId, BFRowLinkUpNode> allNodes = new HashMap<BFRowId, BFRowLinkUpNode>();
        //为防止发生重复的指向上游头的连接，还是按照Row A建立树
        for (BFRow sRow : allSRows)
        {
        	// Every main table id seen on either side of a link is added to the counter before the
        	// nodes are built.
        	collectSourceEntityIds(allBusEntityCountInfo, sRow);
            //当前行创建节点，建立对象索引
            BFRowId rowId = sRow.getId();
            if (!allNodes.containsKey(rowId))
            {
            	BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            
            //当前行的源行创建节点，建立对象索引
            BFRowId sRowId = sRow.getSId();
            if (!allNodes.containsKey(sRowId))
            {
            	BFRowLinkUpNode node = new BFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, node);
            }
        }
        // The second pass links nodes only after every endpoint has a node, so a source row listed
        // later still resolves. For example, rows A→B and B→C give A.sNodes {B} and B.sNodes {C},
        // sharing one B instance, so the chain A→B→C stays connected.
        for (BFRow sRow : allSRows)
        {
        	BFRowLinkUpNode node = allNodes.get(sRow.getId());
            if (!node.getSNodes().containsKey(sRow.getSId()))
            {
            	BFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
        }
        
        // Each requested bill is seeded with an empty map, so bills with no link rows still appear
        // in the result.
        Map<Long, Map<BFRowId, BFRowLinkUpNode>> billNodes = new HashMap<Long, Map<BFRowId, BFRowLinkUpNode>>(billIds.length);
        for (Long billId : billIds) {
        	billNodes.put(billId, new HashMap<BFRowId, BFRowLinkUpNode>());
        }
        for (Map.Entry<BFRowId, BFRowLinkUpNode> node : allNodes.entrySet())
		{
        	BFRowId rowId = node.getKey();
            // Only nodes whose own main table and bill match the request are returned. Upstream
            // nodes stay reachable only through sNodes.
            if (Long.compare(rowId.getMainTableId(), mainTableId) == 0 && billNodes.containsKey(rowId.getBillId()))
            {
            	billNodes.get(rowId.getBillId()).put(node.getKey(), node.getValue());
            }
		}
        
        return  billNodes;
    }

    /**
     * 将源行中涉及的源主表ID收集到收集器中
     * @param allBusEntityCountInfo
     * @param sRow
     */
    private void collectSourceEntityIds(AllBusEntityCountInfo allBusEntityCountInfo, BFRow sRow) {
        // Null rows and ids without a main table id are skipped, so only known table ids are
        // counted.
        if(sRow == null) {
        	return;
        }
        if(sRow.getId() != null && sRow.getId().getMainTableId() != null) {
        	allBusEntityCountInfo.getAllBusEntityCountInfo().add(sRow.getId().getMainTableId());
        }
        if(sRow.getSId() != null && sRow.getSId().getMainTableId() != null) {
        	allBusEntityCountInfo.getAllBusEntityCountInfo().add(sRow.getSId().getMainTableId());
        }
    }

    /**
     * Same two-pass build as the entry-based reader, but it loads whole bills by entity number and
     * passes an empty second argument.
     */
    private Map<Long, Map<BFRowId, BFRowLinkUpNode>> doReadSourceRowIds(Long mainTableId, Long[] billIds, AllBusEntityCountInfo allBusEntityCountInfo) {

        BusinessFlowDataService dataService = new BusinessFlowDataService();

        TableDefine tableDefine = loadTableDefine(mainTableId);
		List<BFRow> allSRows = dataService.loadSourceRowIds(
				 tableDefine.getEntityNumber(), "",
				 billIds);
		
		Map<BFRowId, BFRowLinkUpNode> allNodes = new HashMap<BFRowId, BFRowLinkUpNode>();
        //为防止发生重复的指向上游头的连接，还是按照Row A建立树
        for (BFRow sRow : allSRows)
        {
        	// Records the main table ids on both sides of each row before building its nodes.
        	collectSourceEntityIds(allBusEntityCountInfo, sRow);
        	//当前行创建节点，建立对象索引
            BFRowId rowId = sRow.getId();
            if (!allNodes.containsKey(rowId))
            {
            	BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            
            //当前行的源行创建节点，建立对象索引
            BFRowId sRowId = sRow.getSId();
            if (!allNodes.containsKey(sRowId))
            {
            	BFRowLinkUpNode node = new BFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, node);
            }
        }
        for (BFRow sRow : allSRows)
        {
        	BFRowLinkUpNode node = allNodes.get(sRow.getId());
            if (!node.getSNodes().containsKey(sRow.getSId()))
            {
            	BFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
        }
        
        Map<Long, Map<BFRowId, BFRowLinkUpNode>> billNodes = new HashMap<Long, Map<BFRowId, BFRowLinkUpNode>>(billIds.length);
        for (Long billId : billIds) {
        	billNodes.put(billId, new HashMap<BFRowId, BFRowLinkUpNode>());
        }
        for (Map.Entry<BFRowId, BFRowLinkUpNode> node : allNodes.entrySet())
		{
        	BFRowId rowId = node.getKey();
            // The comparison is on the table passed in, which is used directly as the main table
            // id.
            if (Long.compare(rowId.getMainTableId(), mainTableId) == 0 && billNodes.containsKey(rowId.getBillId()))
            {
            	billNodes.get(rowId.getBillId()).put(node.getKey(), node.getValue());
            }
		}
        
        return  billNodes;
    }

    /**
     * 读取源单数据联接行ID、其源单的联接行ID及其联接链，多个单据生成联合的联接链
     * O4-->O3:A1-->O2: B1-->O1: C1
     *                  -->O1: C2
     *     O3:A2-->O2: B2-->O1: C2
     *           -->O2: B3-->O1: C1
     *                  -->O1: C2
     * @param mainTableId
     * @param billIds
     * @return
     */
    private Map<Long, Map<BFRowId, BFRowLinkUpNode>> doReadSourceRowIds(Long mainTableId, Long[] billIds) {

        // Same build as the counting variant, but no table ids are collected.
        BusinessFlowDataService dataService = new BusinessFlowDataService();

        TableDefine tableDefine = loadTableDefine(mainTableId);
		List<BFRow> allSRows = dataService.loadSourceRowIds(tableDefine.getEntityNumber(), "", billIds);
		
		Map<BFRowId, BFRowLinkUpNode> allNodes = new HashMap<BFRowId, BFRowLinkUpNode>();
        //为防止发生重复的指向上游头的连接，还是按照Row A建立树
        for (BFRow sRow : allSRows)
        {
        	//当前行创建节点，建立对象索引
            BFRowId rowId = sRow.getId();
            if (!allNodes.containsKey(rowId))
            {
            	BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            
            //当前行的源行创建节点，建立对象索引
            BFRowId sRowId = sRow.getSId();
            if (!allNodes.containsKey(sRowId))
            {
            	BFRowLinkUpNode node = new BFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, node);
            }
        }
        for (BFRow sRow : allSRows)
        {
        	BFRowLinkUpNode node = allNodes.get(sRow.getId());
            if (!node.getSNodes().containsKey(sRow.getSId()))
            {
            	BFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
        }
        
        Map<Long, Map<BFRowId, BFRowLinkUpNode>> billNodes = new HashMap<Long, Map<BFRowId, BFRowLinkUpNode>>(billIds.length);
        for (Long billId : billIds) {
        	billNodes.put(billId, new HashMap<BFRowId, BFRowLinkUpNode>());
        }
        for (Map.Entry<BFRowId, BFRowLinkUpNode> node : allNodes.entrySet())
		{
        	BFRowId rowId = node.getKey();
            if (Long.compare(rowId.getMainTableId(), mainTableId) == 0 && billNodes.containsKey(rowId.getBillId()))
            {
            	billNodes.get(rowId.getBillId()).put(node.getKey(), node.getValue());
            }
		}
        
        return  billNodes;
    }
	/**
	 * 保存BillTracker记录
	 * @param billTrackerObjs
	 */
	public void saveBillTrackers(List<BillTracker> billTrackerObjs)
	{
		// An empty list returns before the save service is called. The same guard is used by every
		// save and delete below.
		if (billTrackerObjs.size() == 0)
			return;
		SaveServiceHelper.save(trackerTypes.getBillTrackerType(), billTrackerObjs.toArray());
	}

	/**
	 * 保存EntryTracker记录
	 * @param entryTrackerObjs
	 */
	public void saveEntryTrackers(List<DynamicObject> entryTrackerObjs)
	{
		if (entryTrackerObjs.size() == 0)
			return;
		// Saves through the entry tracker type; the list is copied into a DynamicObject array
		// first.
		SaveServiceHelper.save(trackerTypes.getEntryTrackerType(), entryTrackerObjs.toArray(new DynamicObject[0]));
	}

	/**
	 * 保存WBItem
	 * @param wbsnapObjs
	 */
	public void saveWBSnap(List<DynamicObject> wbsnapObjs)
	{
		if (wbsnapObjs.size() == 0)
			return;
		// Saves through the WB item type from trackerTypes.
		SaveServiceHelper.save(trackerTypes.getWbItemType(), wbsnapObjs.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 保存联接日志记录
	 * @param bfTrackerContext
	 * @param linkLogObjs
	 */
	public void saveBotpLinkLog(BFTrackerContext bfTrackerContext, List<DynamicObject> linkLogObjs)
	{
		if (linkLogObjs.size() == 0)
			return;
		// Link logs are inserted through the log ORM rather than the save service, and the context
		// parameter is not read.
		LogORM logORM = LogORM.create();
		logORM.insert(linkLogObjs);
	}
	/**
	 * 删除BillTracker记录
	 * @param billTrackerIds
	 */
	public void deleteBillTrackers(List<Long> billTrackerIds)
	{
		if (billTrackerIds.size() == 0)
			return;
		// Deletes by primary key using the bill tracker type.
		DeleteServiceHelper.delete(trackerTypes.getBillTrackerType(), billTrackerIds.toArray());
	}

	/**
	 * 删除EntryTracker记录
	 * @param entryTrackerIds
	 */
	public void deleteEntryTrackers(List<Long> entryTrackerIds)
	{
		if (entryTrackerIds.size() == 0)
			return;
		// Deletes entry trackers by id.
		DeleteServiceHelper.delete(trackerTypes.getEntryTrackerType(), entryTrackerIds.toArray());
	}

	/**
	 * 删除WBItem
	 * @param wbEntryIds
	 */
	public void deleteWBSnap(List<Long> wbEntryIds)
	{
		if (wbEntryIds.size() == 0)
			return;
		// Deletes WB items by id.
		DeleteServiceHelper.delete(trackerTypes.getWbItemType(), wbEntryIds.toArray());
	}
	/**
	 * 获取关联表的元数据定义，并缓存以避免重复访问元数据
	 * @param tableId
	 * @return
	 */
	public TableDefine loadTableDefine(Long tableId) {
    	// Loads each table definition at most once per instance. Later calls for the same id
    	// return the cached object.
    	return tableDefines.computeIfAbsent(tableId, key -> {
    		    return ConvertMetaServiceHelper.loadTableDefine(key);
    		});
    }
	
	/**
	 * 将实体关联表id转换为主实体关联表id
	 * @param entityTableId
	 * @return
	 */
	public Long loadMainTableId(Long entityTableId) {
		// The entity table's definition supplies the entity number. Asking for the table whose two
		// keys are both that number gives the main table. Both maps are updated, so a later
		// loadTableDefine(mainTableId) hits the cache.
		Long mainTableId = mainTableIds.get(entityTableId);
		if (mainTableId == null)
		{
			TableDefine entityTableDefine = loadTableDefine(entityTableId); 
			TableDefine mainTableDefine = ConvertMetaServiceHelper.loadTableDefine(entityTableDefine.getEntityNumber(), entityTableDefine.getEntityNumber());
			mainTableId = mainTableDefine.getTableId();
			mainTableIds.put(entityTableId, mainTableId);
			// An existing definition for the main table is kept rather than replaced.
			if (!tableDefines.containsKey(mainTableId)){
				tableDefines.put(mainTableId, mainTableDefine);
			}
       }
       return mainTableId;
	}
}
