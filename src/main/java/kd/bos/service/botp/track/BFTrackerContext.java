/*
 * Holds the state for one write-back tracking run on a target bill type: entity metadata, the link
 * set, the status field, compiled write-back rules, the plugin proxy, the operate log and the
 * database service. The constructor resolves the operate log and reads the custom write-back
 * flags. Rules are compiled lazily on the first getRules call and cached in one shared map.
 * preparePropertys gathers the field keys the run needs, so linkSet must be set and
 * createPlugInProxy called before it. buildLocalSubMainType derives copies of the sub main type's
 * entries, each with an added billid column.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.plugin.WriteBackPlugInProxy;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.AllBusEntityCountInfo;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperateProgressCache;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.service.botp.convert.report.WritebackReport;
import kd.bos.service.botp.track.helper.BFTrackerDbService;
import kd.bos.service.botp.track.helper.TrackerTypes;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;
import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.botp.CustomParamsUtil;

public class BFTrackerContext {
	/**
	 * Property name read from the bill parameter object; it decides whether the operate log is
	 * enabled when there is no operation context.
	 */
	private static final String BILL_PARAM_OP_EXECUTE_LOG = "opexecutelog";

	/**
	 * Name of the BigInt property that buildLocalSubMainType registers on each chosen entry type,
	 * aliased to the main type's primary key column.
	 */
	public static final String KEY_BILLID = "billid";

	/**
	 * Rules are loaded by this type's name, and link entries are looked up among its entities.
	 */
	private BillEntityType targetMainType;

	private BillEntityType targetSubMainType;

	/**
	 * Clone produced by buildLocalSubMainType from targetSubMainType.
	 */
	private BillEntityType localSubMainType;

	private MainEntityType botpLinkLogType;

	/**
	 * Entry property name to cloned entry type; it is cleared on each rebuild so stale entries do
	 * not survive.
	 */
	private Map<String, EntryType> localSubEntryTypes = new HashMap<String, EntryType>(0);

	/**
	 * Exposed only through its getter, so callers fill it directly.
	 */
	private Set<Object> targetBillIds = new HashSet<Object>(1);

	// local bill linkSet
	private LinkSetElement linkSet;

	// local bill status field key
	private String statusFldKey;

	/**
	 * Null until the first getRules call. Both getRules overloads share it, so whichever runs
	 * first decides whether the compilers are built with the after-prepare flag.
	 */
	private Map<Long, WRuleCompiler> rules;

	private TrackerTypes trackerTypes;

	private BFTrackerOpType opType;

	private Map<String, Object> opMeta;

	private OperationContext opContext;

	private OperateOption option;

	private OperateLog operateLog;

	private FunctionManage funcLib;

	private WriteBackPlugInProxy plugInProxy;

	private BFTrackerDbService dbService;

	/**
	 * Taken from WritebackReport for the target type name and handed to the plugin proxy in
	 * createPlugInProxy.
	 */
	private Boolean isCreateReport;

	//源单实体编码，非空时只重新编译这些源单对应的规则
	public Set<String> bfSourceEntityNumbers = new HashSet<>(10);

	//反写规则的版本id
	public Set<String> bfRuleCompilerd = new HashSet<>(10);
	
	// 各业务单据总条数统计
	private AllBusEntityCountInfo allBusEntityCountInfo = new AllBusEntityCountInfo();
	
	private static final Log LOG = LogFactory.getLog(BFTrackerContext.class);

	public boolean isBotpLinkLog() {
		return botpLinkLog;
	}

	public void setBotpLinkLog(boolean botpLinkLog) {
		this.botpLinkLog = botpLinkLog;
	}

	/**
	 * Defaults to true, but the constructor overwrites it through setCustomerParams.
	 */
	private boolean botpLinkLog = true;
	
	public boolean isIgnoreNoUseSb() {
		return ignoreNoUseSb;
	}

	public void setIgnoreNoUseSb(boolean ignoreNoUseSb) {
		this.ignoreNoUseSb = ignoreNoUseSb;
	}

	/**
	 * Chooses which getRules overload getAllCurrRules uses.
	 */
	private boolean ignoreNoUseSb=false;

	@Deprecated
	public BFTrackerContext(BillEntityType mainType, BFTrackerOpType opType, Map<String, Object> opMeta,
			OperationContext opContext) {
		// Supplies a fresh OperateOption, so setProgressTip finds no task id unless one is added
		// later.
		this(mainType, opType, opMeta, opContext, OperateOption.create());
	}

	public BFTrackerContext(BillEntityType mainType, BFTrackerOpType opType, Map<String, Object> opMeta,
			OperationContext opContext, OperateOption option) {
		this.targetMainType = mainType;
		this.opType = opType;
		this.opMeta = opMeta;
		this.opContext = opContext;
		this.option = option;
		this.funcLib = FunctionManage.get();
		// The field is still null here, so this loads the link log metadata eagerly.
		this.botpLinkLogType = getBotpLinkLogType();
		this.isCreateReport = WritebackReport.getIsCreateReport(mainType.getName());
		setCustomerParams();
		// With an operation context, its log is reused. Otherwise the bill parameter decides, and
		// the flag falls back to false when the parameter or its property is absent.
		if (this.opContext != null) {
			this.operateLog = this.opContext.getOperateLog();
		} else {
			DynamicObject billParamObj = ParameterReader.getBillParameter(mainType.getName());
			boolean opExecuteLog = false;
			// The containsKey check keeps getBoolean from being called on a parameter type that
			// does not declare the flag.
			if (billParamObj != null
					&& billParamObj.getDataEntityType().getProperties().containsKey(BILL_PARAM_OP_EXECUTE_LOG)) {
				opExecuteLog = billParamObj.getBoolean(BILL_PARAM_OP_EXECUTE_LOG);
			}
			this.operateLog = OperateLog.get(opExecuteLog);
		}
	}

	public BFTrackerDbService getDbService() {
		return dbService;
	}

	public void setDbService(BFTrackerDbService dbService) {
		this.dbService = dbService;
	}

	public BillEntityType getTargetMainType() {
		return targetMainType;
	}

	public void setTargetMainType(BillEntityType targetMainType) {
		this.targetMainType = targetMainType;
	}

	public MainEntityType getBotpLinkLogType() {
		// Loaded once from the metadata cache under the fixed entity number, then reused.
		if (this.botpLinkLogType == null) {
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("botp_lk_log");
			this.botpLinkLogType = mainEntityType;
		}
		return this.botpLinkLogType;
	}

	public void setBotpLinkLogType(BillEntityType botpLinkLogType) {
		this.botpLinkLogType = botpLinkLogType;
	}

	public Set<Object> getTargetBillIds() {
		return targetBillIds;
	}

	public BillEntityType getTargetSubMainType() {
		return targetSubMainType;
	}

	public void setTargetSubMainType(BillEntityType targetSubMainType) {
		this.targetSubMainType = targetSubMainType;
	}

	public BillEntityType getLocalSubMainType() {
		return localSubMainType;
	}

	public Map<String, EntryType> getLocalSubEntryTypes() {
		return localSubEntryTypes;
	}

	public LinkSetElement getLinkSet() {
		return linkSet;
	}

	public void setLinkSet(LinkSetElement linkSet) {
		this.linkSet = linkSet;
	}

	/**
	 * 获取所有的反写规则版本
	 * @param isAfterPrepareProperty 是否是校验字段完成之后的逻辑
	 * @return 规则版本Map<规则版本id，WRuleCompiler>
	 */
	public Map<Long, WRuleCompiler> getAllCurrRules(boolean isAfterPrepareProperty) {
		Map<Long, WRuleCompiler> allCurrRules = new HashMap<Long, WRuleCompiler>(16);
		// With the flag on, the boolean overload runs, and a true argument skips recompilation.
		// Otherwise the plain overload builds every compiler without the flag and never
		// recompiles.
		if(isIgnoreNoUseSb()) {
			allCurrRules = this.getRules(isAfterPrepareProperty);
		}else {
			allCurrRules = this.getRules();
		}
		return allCurrRules;
	}
	
	
	public synchronized Map<Long, WRuleCompiler> getRules() {
		// Synchronized lazy load: later calls return the same map, including any replacements made
		// by the other overload.
		if (rules == null) {
			rules = loadWriteBackRules();
		}
		return rules;
	}

	/**
	 * 获取所有的反写规则版本
	 * @param isAfterPrepareProperty 是否是校验字段完成之后的逻辑
	 * @return 规则版本Map<规则版本id，WRuleCompiler>
	 */
	public synchronized Map<Long, WRuleCompiler> getRules(boolean isAfterPrepareProperty) {
		// The compilers are built with the caller's flag only if this call is the first to load
		// the map.
		if (rules == null) {
			rules = loadWriteBackRules(isAfterPrepareProperty);
		}
		// Replacing the value for an existing key during iteration is not a structural change, so
		// the iterator stays valid.
		Iterator<Map.Entry<Long, WRuleCompiler>> it = rules.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long,WRuleCompiler> entry = it.next();
			WRuleCompiler wRuleCompiler = entry.getValue();
			WriteBackRuleElement rule = entry.getValue().getRule();
			// Only formula-only compilers are recompiled. Example: with entries 101 (formula-only,
			// source A) and 102 (not formula-only) and bfSourceEntityNumbers {B}, nothing changes;
			// with an empty set and a false argument, 101 is rebuilt against source type A.
			if(!wRuleCompiler.isOnlyFormulas()) {
				continue;
			}
			Long verId = entry.getKey();
			if(CollectionUtils.isNotEmpty(bfSourceEntityNumbers) 
					&& !bfSourceEntityNumbers.contains(wRuleCompiler.getSourceEntityNumber())) {
				continue;
			}
			// The after-prepare path keeps the existing compilers, so source types are resolved
			// only on the false path.
			if(isAfterPrepareProperty) {
				continue;
			}
			// recompile the rule with its source entity type
			rules.put(verId,new WRuleCompiler(this, verId, wRuleCompiler.getRule(),(BillEntityType) EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber())));
		}
		return rules;
	}

	public TrackerTypes getTrackerTypes() {
		return trackerTypes;
	}

	public void setTrackerTypes(TrackerTypes trackerTypes) {
		this.trackerTypes = trackerTypes;
	}

	public BFTrackerOpType getOpType() {
		return opType;
	}

	public void setOpType(BFTrackerOpType operationType) {
		this.opType = operationType;
	}

	public Map<String, Object> getOpMeta() {
		return opMeta;
	}

	public void setOpMeta(Map<String, Object> opMeta) {
		this.opMeta = opMeta;
	}

	public String getStatusFldKey() {
		return statusFldKey;
	}

	public void setStatusFldKey(String statusFldKey) {
		this.statusFldKey = statusFldKey;
	}

	public OperationContext getOpContext() {
		return opContext;
	}

	public void setOpContext(OperationContext opContext) {
		this.opContext = opContext;
	}

	public AllBusEntityCountInfo getAllBusEntityCountInfo() {
		return allBusEntityCountInfo;
	}

	public void setAllBusEntityCountInfo(AllBusEntityCountInfo allBusEntityCountInfo) {
		this.allBusEntityCountInfo = allBusEntityCountInfo;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public Boolean getCreateReport() {
		return isCreateReport;
	}

	public void setCreateReport(Boolean createReport) {
		isCreateReport = createReport;
	}

	public OperateLog getOperateLog() {
		if (this.operateLog == null) {
			this.operateLog = OperateLog.get(false);
		}
		return this.operateLog;
	}

	public void setOperateLog(OperateLog operateLog) {
		this.operateLog = operateLog;
	}

	public WriteBackPlugInProxy getPlugInProxy() {
		return plugInProxy;
	}

	public void createPlugInProxy() {
		// Requires linkSet to be set first; preparePropertys later depends on the proxy created
		// here.
		this.plugInProxy = new WriteBackPlugInProxy(this.linkSet.getPlugIns());
		getPlugInProxy().setCreateReport(this.isCreateReport);
	}

	public FunctionManage getFuncLib() {
		return funcLib;
	}

	public void buildLocalSubMainType() {
		// Requires targetSubMainType to be set. The null selection builds every entry.
		localSubEntryTypes.clear();
		localSubMainType = buildLocalSubMainType(this.targetSubMainType, null, localSubEntryTypes);
	}

	public static BillEntityType buildLocalSubMainType(BillEntityType subMainType, Set<String> selectEntrys,
			Map<String, EntryType> entityTypes) {
		BillEntityType localSubMainType = null;
		try {
			// Works on a clone so the caller's type is not replaced; clone failures become
			// KDException with an empty error code.
			localSubMainType = (BillEntityType) subMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("", exp.getMessage()), new Object[0]);
		}
		for (IDataEntityProperty prop : localSubMainType.getProperties()) {
			if (prop instanceof EntryProp) {
				if (canBuildLocalEntryType(selectEntrys, prop.getName())) {
					// The entry type reached through the clone gets billid registered before its
					// copy is taken, so the stored copy has the column and keeps its alias. Only
					// the uncloned type's alias is blanked afterwards.
					EntryType entryType = (EntryType) ((EntryProp) prop).getItemType();
					try {
						// add billid
						BigIntProp billIdProp = new BigIntProp();
						billIdProp.setName(KEY_BILLID);
						billIdProp.setAlias(localSubMainType.getPrimaryKey().getAlias());
						entryType.registerSimpleProperty(billIdProp);
						// clone entryType
						EntryType cloneEntryType = (EntryType) entryType.clone();
						entryType.setAlias("");
						entityTypes.put(prop.getName(), cloneEntryType);
					} catch (CloneNotSupportedException exp) {
						throw new KDException(exp, new ErrorCode("", exp.getMessage()), new Object[0]);
					}
				}
			}
		}
		return localSubMainType;
	}

	private static boolean canBuildLocalEntryType(Set<String> selectEntrys, String entryKey) {
		// A null or empty selection means all entries; otherwise the key must match exactly.
		if (selectEntrys == null) {
			return true;
		}
		if (selectEntrys.isEmpty()) {
			return true;
		}
		return selectEntrys.contains(entryKey);
	}

	public void preparePropertys(List<String> fieldKeys) {
		// Collects the extra keys before appending them to the caller's list. Duplicates are not
		// removed, and the order is status field, rule targets, link fields, then plugin fields.
		List<String> writebackFldKeys = new ArrayList<String>(4);
		// set status field
		if (StringUtils.isNotBlank(getStatusFldKey())) {
			writebackFldKeys.add(getStatusFldKey());
		}
		// set targetFields
		Map<Long, WRuleCompiler> allCurrRules = this.getAllCurrRules(true);
		for (Map.Entry<Long, WRuleCompiler> entryRule : allCurrRules.entrySet()) {
			for (WRuleItemCompiler ruleItem : entryRule.getValue().getItems().values()) {
				for (Map.Entry<String, IDataEntityProperty> entryField : ruleItem.getTargetFields().entrySet()) {
					writebackFldKeys.add(entryField.getKey());
				}
			}
		}
		// link entry fields
		for (LinkSetItemElement linkSetItem : getLinkSet().getItems()) {
			String linkEntryKey = linkSetItem.getLinkEntityKey();
			// The cast assumes each link item's entity key names a LinkEntryType in the target
			// main type.
			LinkEntryType linkEntryType = (LinkEntryType) getTargetMainType().getAllEntities().get(linkEntryKey);
			for (IDataEntityProperty property : linkEntryType.getProperties()) {
				// The id property is skipped, compared case-insensitively.
				if (property.getName().equalsIgnoreCase("id"))
					continue;
				writebackFldKeys.add(property.getName());
			}
			// Control field keys are added as well, apart from the ordinary properties.
			writebackFldKeys.addAll(linkEntryType.getCtrlFieldProps().keySet());
		}
		List<String> plugFlds = new ArrayList<String>(0);
		// Plugins contribute keys by adding them to plugFlds, which is then merged in.
		getPlugInProxy().firePreparePropertys(new PreparePropertysEventArgs(getTargetMainType(), plugFlds));
		writebackFldKeys.addAll(plugFlds);
		getOperateLog().info("BFTrackerContext.preparePropertys(fieldKeys), add fields:" + writebackFldKeys.toString());
		fieldKeys.addAll(writebackFldKeys);
	}

	private void setCustomerParams(){
		Map<String,Boolean> params = CustomParamsUtil.getWriteBackParams();
		// Both values are unboxed from the write-back parameter map.
		this.setBotpLinkLog(params.get("BOS_BOTP_LINK_LOG"));
		this.setIgnoreNoUseSb(params.get("BOS_BOTP_IGNORE_NOUSE_SB"));
	}

	/**
	 * @param isAfterPrepareProperty 是否是校验字段完成之后的逻辑
	 * @return 规则版本Map<规则版本id，WRuleCompiler>
	 */
	private Map<Long, WRuleCompiler> loadWriteBackRules(boolean isAfterPrepareProperty) {
		// load rules
		List<WriteBackRuleElement> rules = WriteBackMetaServiceHelper.loadWriteBackRules(targetMainType.getName());
		// Only rules whose isNormual check passes are compiled.
		List<WriteBackRuleElement> normalRules = new ArrayList<WriteBackRuleElement>();
		for (WriteBackRuleElement rule : rules) {
			if (rule.isNormual()) {
				normalRules.add(rule);
			}
		}
		// Runs outside any caller transaction, so saving the rule versions does not join it.
		try (TXHandle h = TX.notSupported()) {
			// load rule version
			Map<Long, WRuleCompiler> ruleCompilers = new HashMap<Long, WRuleCompiler>(normalRules.size());
			for (WriteBackRuleElement rule : normalRules) {
				// Each rule is saved as a version and read back, and the compiler is keyed by the
				// returned version id. The source entity type is passed as null here.
				Long verId = WriteBackMetaServiceHelper.saveWriteBackRuleVersion(rule);
				WriteBackRuleElement ruleVer = WriteBackMetaServiceHelper.loadWriteBackRuleVersion(verId);
				BillEntityType sourceEntityType = null;
				WRuleCompiler ruleCompiler=null;
				// True selects the five-argument constructor that carries the after-prepare flag.
				if(isAfterPrepareProperty){
					ruleCompiler = new WRuleCompiler(this, verId, ruleVer, sourceEntityType,true);
				} else {
					ruleCompiler = new WRuleCompiler(this, verId, ruleVer, sourceEntityType);
				}
				ruleCompilers.put(verId, ruleCompiler);
			}
			return ruleCompilers;
		}
	}
	private Map<Long, WRuleCompiler> loadWriteBackRules() {
		return loadWriteBackRules(false);
	}

	private BillEntityType getSourceEntityTypeFromCache(Map<String, BillEntityType> cacheBillEntityType,
			String sourceEntityNumber) {
		// Memoizes in the caller's map; a null lookup result is stored too, so it is not looked up
		// again.
		if (!cacheBillEntityType.containsKey(sourceEntityNumber)) {
			BillEntityType sourceEntityType = (BillEntityType) EntityMetadataCache
					.getDataEntityType(sourceEntityNumber);
			cacheBillEntityType.put(sourceEntityNumber, sourceEntityType);
		}
		return cacheBillEntityType.get(sourceEntityNumber);
	}

	/**
	 * 设置操作提示的进度文本
	 *
	 * @param tip 提示文本
	 */
	public void setProgressTip(String tip) {
		// The task id comes from the option variable bos_op_taskid. A blank id means there is no
		// progress entry, so the method returns without updating anything. It requires a non-null
		// option.
		String taskId = getOption().getVariableValue("bos_op_taskid", "");
		if (StringUtils.isBlank(taskId)) {
			return;
		}
		OperateProgressCache.setProgressTip(taskId, tip);
	}
}
