/*
 * Decides once, at construction, whether bills saved by an operation take part in forward link
 * tracking, and then drives the tracking and source-bill writeback through a fixed set of
 * lifecycle steps. The constructor sets needLink only after the entity type, primary key,
 * operation type and link set all pass its checks, and every lifecycle method but retry returns at
 * once while needLink is false. Callers may use preparePropertys, then execute with the saved
 * entities, then saveBeforeTrans, saveBeginTrans or saveTrans, saveAfterTrans, and then
 * rollbackSave or saveFinally. release covers the path that never entered the transaction. The
 * save steps hand the same context, result and db service to ISaveTracker.get(), and source-bill
 * data mutexes kept in the result are freed by rollbackSave, saveFinally or release.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.plugin.args.BeforeSaveTransEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.botp.convert.report.WritebackReport;
import kd.bos.service.botp.track.bizentity.SourceBillInfo;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.ISaveTracker;
import kd.bos.service.botp.track.helper.TrackerTypes;
import kd.bos.service.botp.track.opcontroller.IOpController;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 正向关联， <br>
 * 提供接口给外部调用，保存业务单据时，先引用本类记录标准链数据
 */
public class BFTrackerEngine {

	/**
	 * Shared by the matching beginMothed and endMothed calls, so both ends of one logged section
	 * use the same key.
	 */
	private static final String BFTRACKER_ENGINE_PREPARE_PROPERTYS = "BFTrackerEngine.preparePropertys(billids, fieldKeys)";
	private static final String BFTRACKER_ENGINE_EXECUTE = "BFTrackerEngine.execute(dataEntities)";

	// 源单实体编码
	private String entityNumber;

	// 核心参数对象
	private BFTrackerContext trackerContext;

	// 存储过程中临时数据
	private BFTrackerResult trackerResult;

	// 数据库服务类对象
	private BFTrackerDbService dbService;

	// 是否需要关联
	boolean needLink = false;

	// 是否进入保存事务点
	private boolean enterTrans = false;

	/**
	 * Leaves every field unset and needLink false, so each step that checks needLink does nothing,
	 * and getOperateLog falls back to OperateLog.get(false).
	 */
	public BFTrackerEngine() {
	}

	/**
	 * 构造函数
	 *
	 * @param entityType
	 *            源单实体
	 * @param opType
	 *            操作类型
	 * @param opMeta
	 *            操作元数据
	 */
	@Deprecated
	public BFTrackerEngine(IDataEntityType entityType, BFTrackerOpType opType, Map<String, Object> opMeta,
			OperationContext opContext) {
		// Delegates with a freshly created OperateOption.
		this(entityType, opType, opMeta, opContext, OperateOption.create());
	}

	public BFTrackerEngine(IDataEntityType entityType, BFTrackerOpType opType, Map<String, Object> opMeta,
			OperationContext opContext, OperateOption option) {
		// Each early return below leaves needLink false. The first three also leave
		// trackerContext, trackerResult and dbService null.
		needLink = false;

		// 非单据不参与正向关联
		BillEntityType mainType = null;
		if (entityType instanceof BillEntityType) {
			mainType = (BillEntityType) entityType;
		}
		if (mainType == null) {
			return;
		}

		// 主键类型为文本型，不参与
		if (mainType.getPrimaryKey() instanceof VarcharProp) {
			return;
		}

		// 未知操作不参与正向关联
		if (opType == BFTrackerOpType.Unknown) {
			return;
		}
		// The link set is loaded by this entity number, so it must be set before loadLinkSet runs.
		this.entityNumber = mainType.getName();

		// 初始化正向关联上下文对象
		this.trackerContext = new BFTrackerContext(mainType, opType, opMeta, opContext, option);
		this.trackerResult = new BFTrackerResult();

		// 是否有标准链映射
		LinkSetElement linkSet = this.loadLinkSet();
		// Stored on the context even when invalid, before the validity check.
		this.trackerContext.setLinkSet(linkSet);
		if (!this.isValidLinkSet(linkSet)) {
			// Logs through the context's log, because trackerContext exists by this point.
			this.getOperateLog().info("BFTrackerEngine(), return because of !isValidLinkSet");
			return;
		}

		// 插件代理
		this.trackerContext.createPlugInProxy();

		// 单据状态字段
		String statusFldKey = this.loadStatusFldKey(mainType, opType, opMeta);
		this.trackerContext.setStatusFldKey(statusFldKey);

		// 关联处理器类型
		TrackerTypes trackerTypes = this.buildTrackerTypes(this.trackerContext.getTargetMainType(), linkSet);
		this.trackerContext.setTrackerTypes(trackerTypes);

		// 关联服务
		this.dbService = this.createDbService();
		this.trackerContext.setDbService(dbService);

		// 可以建立正向关联
		this.needLink = true;
	}

	public OperateLog getOperateLog() {
		if (this.trackerContext != null) {
			return this.trackerContext.getOperateLog();
		}
		return OperateLog.get(false);
	}

	/**
	 * Needs trackerContext, which only exists when the constructor got past its type, key and
	 * operation checks.
	 */
	public void setOperateLog(OperateLog operateLog) {
		this.trackerContext.setOperateLog(operateLog);
	}

	/**
	 * 准备数据：本方法是给缩略、转换等需要操作完成后进行正向关联添加待写入的源单编码与内码， <br>
	 * 如果没有准确的源单内码，正向关联也不知道要关联到哪个源单
	 * 
	 * @param fieldKeys
	 */
	public void preparePropertys(List<String> fieldKeys) {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().info("BFTrackerEngine.preparePropertys(fieldKeys)");

		// 准备数据
		this.trackerContext.preparePropertys(fieldKeys);
	}

	/**
	 * 准备数据：本方法是给转换、工作流等缺少中间字段的操作，直接根据关联表进行正向关联时添加待写入的源单编码与内码， <br>
	 * 如果没有准确的源单内码，正向关联也不知道要关联到哪个源单
	 *
	 * @param billIds
	 * @param fieldKeys
	 */
	public void preparePropertys(Object[] billIds, List<String> fieldKeys) {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed(BFTRACKER_ENGINE_PREPARE_PROPERTYS, null);

		// Converts mixed id types to Long. A null is skipped, a blank String becomes 0, "123"
		// becomes 123L, Integer 5 becomes 5L. Any other class is silently dropped, and a
		// non-numeric String throws NumberFormatException.
		List<Long> ids = new ArrayList<>(billIds.length);
		for (Object billId : billIds) {
			if (billId == null) {
				continue;
			}
			Long id = null;
			Class<?> c = billId.getClass();
			if (c == String.class) {
				id = StringUtils.isBlank((String) billId) ? 0L : Long.parseLong((String) billId);
			} else if (c == Integer.class) {
				id = Long.parseLong(String.valueOf(billId));
			} else if (c == Long.class) {
				id = (Long) billId;
			}
			if (id != null) {
				ids.add(id);
			}
		}
		// When no usable id remains, the snapshot query is skipped by short-circuit. Either way
		// needLink becomes false here, which turns every later step into a no-op.
		if (ids.isEmpty() || !this.trackerContext.getDbService().existSnapshot(ids.toArray(new Long[0]))) {
			// 没有需要更新的关联快照，直接终止正向关联
			this.needLink = false;
			this.getOperateLog().endMothed(BFTRACKER_ENGINE_PREPARE_PROPERTYS,
					BFTRACKER_ENGINE_PREPARE_PROPERTYS + ", return false because of !existSnapshot");
			return;
		}

		// 准备数据
		this.trackerContext.preparePropertys(fieldKeys);
		this.getOperateLog().endMothed(BFTRACKER_ENGINE_PREPARE_PROPERTYS, null);
	}

	/**
	 * 执行反写与回填
	 *
	 * @param dataEntities
	 */
	public void execute(DynamicObject[] dataEntities) {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed(BFTRACKER_ENGINE_EXECUTE, BFTRACKER_ENGINE_EXECUTE);

		trackerContext.setProgressTip(ResManager.loadKDString("开始记录关联关系与反写源单", "BFTrackerEngine_0",
				"bos-mservice-botp", new Object[0]));

		// Records every saved primary key in the context before the trackers are built, and
		// registers each bill in the writeback report held by trackerResult.
		for (DynamicObject obj : dataEntities) {
			this.trackerContext.getTargetBillIds().add(obj.getPkValue());
			WritebackReport.addBillIntoReportMap(obj, this.trackerResult);
		}

		// 创建关联处理器
		Map<BFTracker, DynamicObject[]> trackers = createBFTrackers(dataEntities);
		ShardingHintContext ctx = null;

		// The sharding check uses only the first entity's type, but builds the hint from every
		// collected target bill id. An empty array skips the hint entirely.
		if (dataEntities.length != 0) {
			IDataEntityType dt = dataEntities[0].getDataEntityType();
			if (ShardingHinter.isSharding(dt.getAlias())) {
				ctx = ShardingHinter.tryHint(dt, this.trackerContext.getTargetBillIds().toArray());
				if (ctx != null) {
					ctx.set();
				}
			}
		}

		// The finally block closes the sharding hint even when a tracker throws, so the hint does
		// not outlive this call.
		try {
			for (Map.Entry<BFTracker, DynamicObject[]> item : trackers.entrySet()) {
				BFTracker tracker = item.getKey();
				tracker.execute(item.getValue());
			}
		} finally {
            if (ctx != null) {
                ctx.close();
            }
		}

		this.getOperateLog().endMothed(BFTRACKER_ENGINE_EXECUTE, null);
	}

	/**
	 * 写入正向关联前准备工作： 汇总待写入正向关联数据，清理上一正向关联快照与处理流水
	 */
	public void saveBeforeTrans() {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed("BFTrackerEngine.saveBeforeTrans()", null);

		// Plugins get the before-save event before the pending link data is summarised and old
		// snapshots are cleared.
		BeforeSaveTransEventArgs eventArgs = new BeforeSaveTransEventArgs();
		trackerContext.getPlugInProxy().fireBeforeSaveTrans(eventArgs);

		ISaveTracker.get().saveBeforeTrans(this.trackerContext, this.trackerResult, this.dbService);

		this.getOperateLog().endMothed("BFTrackerEngine.saveBeforeTrans()", null);
	}

	/**
	 * 写入正向关联主流程
	 */
	public void saveBeginTrans() {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed("BFTrackerEngine.saveBeginTrans()", null);

		// Set before delegating, so if saveBeginTrans throws, release still treats the transaction
		// as entered and leaves mutex release to rollbackSave or saveFinally.
		this.enterTrans = true;
		ISaveTracker.get().saveBeginTrans(this.trackerContext, this.trackerResult, this.dbService);

		this.getOperateLog().endMothed("BFTrackerEngine.saveBeginTrans()", null);
	}

	/**
	 * 写入正向关联主流程
	 */
	public void saveTrans() {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed("BFTrackerEngine.saveTrans()", null);

		this.enterTrans = true;
		ISaveTracker.get().saveTrans(this.trackerContext, this.trackerResult, this.dbService);

		this.getOperateLog().endMothed("BFTrackerEngine.saveTrans()", null);
	}

	/**
	 * 写入回填信息变更
	 */
	public void saveAfterTrans() {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed("BFTrackerEngine.saveAfterTrans()", null);

		ISaveTracker.get().saveAfterTrans(this.trackerContext, this.trackerResult, this.dbService);

		this.getOperateLog().endMothed("BFTrackerEngine.saveAfterTrans()", null);
	}

	/**
	 * 写入正向关联请求出错
	 */
	public void rollbackSave() {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed("BFTrackerEngine.rollbackSave()", null);

		ISaveTracker.get().rollbackSave(this.trackerContext, this.trackerResult, this.dbService);

		// The rollback is handed to ISaveTracker first; then the source-bill mutexes are freed,
		// and only then are plugins told.
		releaseWriteBackDataMutex();

		RollbackSaveEventArgs eventArgs = new RollbackSaveEventArgs();
		trackerContext.getPlugInProxy().fireRollbackSave(eventArgs);

		this.getOperateLog().endMothed("BFTrackerEngine.rollbackSave()", null);
	}

	/**
	 * 写入正向关联请求完成
	 */
	public void saveFinally() {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed("BFTrackerEngine.saveFinally()", null);

		ISaveTracker.get().saveFinally(this.trackerContext, this.trackerResult, this.dbService);

		// Mutexes are released before the finish-writeback event, so plugin handlers run after the
		// source bills are unlocked.
		releaseWriteBackDataMutex();

		FinishWriteBackEventArgs eventArgs = new FinishWriteBackEventArgs();
		trackerContext.getPlugInProxy().fireFinishWriteBack(eventArgs);

		this.getOperateLog().endMothed("BFTrackerEngine.saveFinally()", null);
	}

	/**
	 * 释放正向关联申请数据资源
	 */
	public void release() {
		// 不需要正向关联业务
		if (!this.needLink) {
			return;
		}

		this.getOperateLog().beginMothed("BFTrackerEngine.release()", null);

		// 未进入保存事务时释放
		if (!this.enterTrans) {
			releaseWriteBackDataMutex();
		}

		this.getOperateLog().endMothed("BFTrackerEngine.release()", null);
	}

	// 正向关联重试
	public OperationResult retry(BOTPLog[] wbLogs) {
		// Unlike the other steps this does not check needLink, and the controller comes from the
		// context's own operation type.
		IOpController opController = IOpController.create(this.trackerContext.getOpType());
		WriteBackRetryer writebacker = new WriteBackRetryer(this.trackerContext, this.trackerResult, opController,
				this.dbService);
		// No entities are at hand to read a sub-type from, as createBFTrackers would, so the main
		// type stands in for it.
		this.trackerContext.setTargetSubMainType(this.trackerContext.getTargetMainType());

		// 重试
		writebacker.retry(wbLogs);

		// 后续处理
		this.saveTrans();
		this.saveAfterTrans();
		this.saveFinally();

		// 添加成功处理标识
		for (BOTPLog wbLog : wbLogs) {
			if (!writebacker.getFailWbLogIds().contains(wbLog.getId())) {
				writebacker.getOpResult().getSuccessPkIds().add(wbLog.getId());
			}
		}

		return writebacker.getOpResult();
	}

	// -------------------------------------------私有方法-------------------------------------------------

	private String loadStatusFldKey(BillEntityType mainType, BFTrackerOpType opType, Map<String, Object> opMeta) {
		// Starts from the bill's own status field. For Draft, Save, Audit or UnAudit with
		// operation metadata, a non-blank statusProp in that operation overrides it. Otherwise,
		// when the bill has no status field, the save operation's statusProp is tried. For
		// example, Audit with statusProp "x" yields "x".
		String statusFldKey = mainType.getBillStatus();
		// 草稿、暂存、审核、反审核 获取对应的状态嵌入字段 覆盖 大类的状态字段
		// 草稿、暂存 算是一个操作（以实体编码、操作编码区分）， 审核、反审核算是一个操作
		if (opMeta != null
				&& (opType == BFTrackerOpType.Draft || opType == BFTrackerOpType.Save || opType == BFTrackerOpType.Audit
						|| opType == BFTrackerOpType.UnAudit)) {
			String opStatusFldKey = getOpStatusFldKey(opMeta);
			if (StringUtils.isNotBlank(opStatusFldKey)) {
				statusFldKey = opStatusFldKey;
			}
		} else if (StringUtils.isBlank(statusFldKey)) {
			// 暂存操作中的嵌入状态字段 覆盖 大类的状态字段
			Map<String, Object> saveOpMeta = EntityMetadataCache.getDataEntityOperate(mainType.getName(), "save");
			String opStatusFldKey = getOpStatusFldKey(saveOpMeta);
			if (StringUtils.isNotBlank(opStatusFldKey)) {
				statusFldKey = opStatusFldKey;
			}
		}
		return statusFldKey;
	}

	private String getAuditStatus(BillEntityType mainType) {
		// Defaults to the name of BillStatus.C and is replaced by a non-blank "value" from the
		// audit operation's parameter. It is called once per status group, so these metadata
		// lookups repeat for each group.
		String auditStatus = BillStatus.C.name();
		String audit = EntityMetadataCache.getDataEntityOperations(mainType.getName()).getAudit();
		if (StringUtils.isNotBlank(audit)) {
			Map<String, Object> auditOpMeta = EntityMetadataCache.getDataEntityOperate(mainType.getName(), audit);
			if (auditOpMeta != null) {
				Map<String, Object> opParameter = (Map<String, Object>) auditOpMeta.get("parameter");
				if (opParameter != null) {
					String statusValue = (String) opParameter.get("value");
					if (StringUtils.isNotBlank(statusValue)) {
						auditStatus = statusValue;
					}
				}
			}
		}
		return auditStatus;
	}

	private String getOpStatusFldKey(Map<String, Object> opMeta) {
		// Returns "" when the metadata or parameter map is missing, but null when statusProp is
		// absent. Callers test with isNotBlank, so both cases are treated alike.
		String statusFldKey = "";
		if (opMeta != null) {
			Map<String, Object> opParameter = (Map<String, Object>) opMeta.get("parameter");
			if (opParameter != null) {
				statusFldKey = (String) opParameter.get("statusProp");
			}
		}
		return statusFldKey;
	}

	private LinkSetElement loadLinkSet() {
		return ConvertMetaServiceHelper.loadLinkSet(this.entityNumber);
	}

	private boolean isValidLinkSet(LinkSetElement linkSet) {
		// A link set counts only with at least one item and with both the tracker table and the
		// writeback snapshot table named.
		return linkSet != null && !linkSet.getItems().isEmpty()
				&& StringUtils.isNotBlank(linkSet.getTrackerTable())
				&& StringUtils.isNotBlank(linkSet.getWbSnapTable());
	}

	private TrackerTypes buildTrackerTypes(BillEntityType mainType, LinkSetElement linkSet) {
		// The uncached snapshot types are pointed at this link set's tables and given the target's
		// route key. The header and entry-tracker types share the tracker table, while the
		// writeback entry and item types share the writeback snapshot table.
		BillEntityType snapshotType = (BillEntityType) EntityMetadataCache
				.getDataEntityTypeNoCache("botp_snapshot");
		snapshotType.setAlias(linkSet.getTrackerTable());
		snapshotType.setDBRouteKey(mainType.getDBRouteKey());

		EntryType wbEntryType = (EntryType) ((EntryProp) snapshotType.findProperty("wbsnapentity")).getItemType();
		wbEntryType.setAlias(linkSet.getWbSnapTable());
		wbEntryType.setDBRouteKey(mainType.getDBRouteKey());

		BillEntityType entryTrackerType = (BillEntityType) EntityMetadataCache
				.getDataEntityTypeNoCache("botp_snapshot_tc");
		entryTrackerType.setAlias(linkSet.getTrackerTable());
		entryTrackerType.setDBRouteKey(mainType.getDBRouteKey());

		BillEntityType wbItemType = (BillEntityType) EntityMetadataCache.getDataEntityTypeNoCache("botp_snapshot_wb");
		wbItemType.setAlias(linkSet.getWbSnapTable());
		wbItemType.setDBRouteKey(mainType.getDBRouteKey());

		return new TrackerTypes(snapshotType, entryTrackerType, wbItemType);
	}

	private BFTrackerDbService createDbService() {
		// The db service gets the same tracker types as the context, and starts with the main type
		// as its target sub-type.
		BFTrackerDbService db = new BFTrackerDbService();
		db.setTrackerTypes(this.trackerContext.getTrackerTypes());
		db.setTargetSubMainType(this.trackerContext.getTargetMainType());
		return db;
	}

	/**
	 * 根据操作类型、操作结果创建正向关联处理器：不需要正向关联的兜底，查看失败的成功日志，所以先创建关联器
	 */
	private Map<BFTracker, DynamicObject[]> createBFTrackers(DynamicObject[] dataEntities) {
		BFTrackerOpType opType = this.trackerContext.getOpType();

		Map<BFTracker, DynamicObject[]> mapTrackers = new HashMap<>();
		// 后续的创建以及执行，都先判断needLink， 因此需要处理此出兜底情况
		if (!this.needLink || dataEntities.length == 0 || opType == BFTrackerOpType.Unknown) {
			// 没有正向关联：建立空关联器
			BFTracker donothing = new BFTrackerDoNothing();
			mapTrackers.put(donothing, dataEntities);
			return mapTrackers;
		}
		// The first entity's type is taken as the sub-type for the whole batch.
		BillEntityType subMainType = (BillEntityType) dataEntities[0].getDataEntityType();

		// 子单据类型
		this.trackerContext.setTargetSubMainType(subMainType);

		// 草稿、暂存、反作废：操作类型不明确，再通过单据状态判断以什么操作进行处理
		if (opType == BFTrackerOpType.Draft || opType == BFTrackerOpType.Save || opType == BFTrackerOpType.UnCancel) {
			mapTrackers = createBFTrackersByStatus(dataEntities);
		} else {
			// 正向关联
			IOpController opController = IOpController.create(opType);
			BFTracker writebacker = new WriteBacker(this.trackerContext, this.trackerResult, opController,
					this.dbService);
			mapTrackers.put(writebacker, dataEntities);
		}
		return mapTrackers;
	}

	/**
	 * 根据status字段的值创建正向关联处理对象
	 *
	 * @param dataEntities
	 * @return
	 */
	private Map<BFTracker, DynamicObject[]> createBFTrackersByStatus(DynamicObject[] dataEntities) {
		// Bills are grouped by status value, with a blank status counted as BillStatus.Z. A group
		// whose status equals the audit status, ignoring case, gets an Audit controller, and every
		// other group gets Save. With statuses A, C and blank and audit status C, the C group uses
		// Audit while the A and Z groups use Save. Because HashMap is used, the groups run in no
		// fixed order.
		BillEntityType subMainType = this.trackerContext.getTargetSubMainType();
		String statusFldKey = this.trackerContext.getStatusFldKey();

		IDataEntityProperty statusProp = null;
		if (StringUtils.isNotBlank(statusFldKey)) {
			statusProp = subMainType.findProperty(statusFldKey);
		}

		Map<BFTracker, DynamicObject[]> mapTrackers = new HashMap<>();
		// 如果没有状态字段，或者状态字段无效，使用默认暂存正向关联
		if (statusProp == null) {
			// With no usable status field, the whole batch is handled as a save.
			IOpController opController = IOpController.create(BFTrackerOpType.Save);
			WriteBacker tracker = new WriteBacker(trackerContext, trackerResult, opController, dbService);
			mapTrackers.put(tracker, dataEntities);
		} else {
			// 对实体根据状态分类
			Map<String, List<DynamicObject>> dataMap = new HashMap<>();
			for (DynamicObject dataEntity : dataEntities) {
				String status = (String) statusProp.getValueFast(dataEntity);
				if (StringUtils.isBlank(status)) {
					status = BillStatus.Z.name();
				}

				if (!dataMap.containsKey(status)) {
					dataMap.put(status, new ArrayList<>());
				}
				dataMap.get(status).add(dataEntity);
			}

			// 根据状态定义正向关联操作对象
			for (Map.Entry<String, List<DynamicObject>> statusItem : dataMap.entrySet()) {
				String status = statusItem.getKey();
				if (status.equalsIgnoreCase(this.getAuditStatus(this.trackerContext.getTargetMainType()))) {
					// 审核处理器
					IOpController opController = IOpController.create(BFTrackerOpType.Audit);
					WriteBacker writebacker = new WriteBacker(this.trackerContext, this.trackerResult, opController,
							this.dbService);
					mapTrackers.put(writebacker, statusItem.getValue().toArray(new DynamicObject[0]));
				} else {
					// 默认按草稿处理
					IOpController opController = IOpController.create(BFTrackerOpType.Save);
					WriteBacker writebacker = new WriteBacker(this.trackerContext, this.trackerResult, opController,
							this.dbService);
					mapTrackers.put(writebacker, statusItem.getValue().toArray(new DynamicObject[0]));
				}
			}
		}

		return mapTrackers;
	}

	private void releaseWriteBackDataMutex() {
		if (trackerResult == null || trackerResult.getSrcBillInfos() == null) {
			return;
		}
		// Runs with transactions not supported, so releasing the locks does not join the
		// surrounding save transaction.
		try (TXHandle h = TX.notSupported()) {
			StringBuilder errMsg = new StringBuilder();
			for (SourceBillInfo sourceBillInfo : trackerResult.getSrcBillInfos().values()) {
				if (sourceBillInfo.isSaveByNewThread()) {
					// 如果源单是在新事务写入，则保存源单后，会自动释放锁，不需要这里进行释放
					continue;
				}
				sourceBillInfo.releaseDataMutex(errMsg);
			}
		}
	}
}
