/*
 * Keeps the data that the batches of one tracking operation share. Rule-version compilers are
 * cached in three maps (all, current and snapshot) and indexed by source entity number. The
 * current batch's bills are indexed by primary key, with a serialized copy of each bill's simple
 * header fields. addSnapRuleVer looks a version up in this context first, then in the tracker
 * context, then loads it. setDataEntities must run before getBillNo or getHeadObj return anything,
 * because both read maps filled only there.
 */
package kd.bos.service.botp.track;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.opcontroller.IOpController;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;

/**
 *
 * 一次操作内跨批次数据共享
 *
 */
public class BFTrackerOpContext {

	private BFTrackerContext trackerContext;
	private IOpController opController;
	private boolean skipNextBatch = false;
	/**
	 * 当前调度中生效的追溯规则,及三端扭转规则
	 */
	private Map<Long, WRuleCompiler> currRuleVers = new HashMap<>(1);
	/**
	 * key=规则版本id,本次调度中涉及的追溯规则
	 */
	private Map<Long,WRuleCompiler> snapRuleVers = new HashMap<>(1);
	/**
	 * 历史生效或者正在生效的三端扭转规则
	 */
	private Map<Long,WRuleCompiler> allRuleVers = new HashMap<>(1);

	/**
	 * key=源头业务对象,value=该源头业务对象涉及的规则(key=规则版本id)
	 */
	private Map<String,Map<Long,WRuleCompiler>> dctRuleBySrcBill = new HashMap<>(1);
	/**
	 * 本次调度中处理的单据
	 */
	private DynamicObject[] dataEntities;
	/**
	 * Stays null until setDataEntities gets a non-null array; while it is null, getBillNo returns
	 * null.
	 */
	private Map<Long,DynamicObject> billObjMap = null;
	private Long[] billIds;
	private boolean hasSnapshot;

	private Set<Long> histSrcMainTableIds = new HashSet<>(1);
	private Set<Long> histSrcBillIds = new HashSet<>(1);

	public BFTrackerOpContext(BFTrackerContext trackerContext,IOpController opController) {
		this.trackerContext = trackerContext;
		this.opController = opController;
	}

	public BFTrackerContext getTrackerContext() {
		return trackerContext;
	}
	public IOpController getOpController() {
		return opController;
	}
	public boolean isSkipNextBatch() {
		return skipNextBatch;
	}

	public void setSkipNextBatch(boolean skipNextBatch) {
		this.skipNextBatch = skipNextBatch;
	}

	public Map<Long, WRuleCompiler> getAllRuleVers() {
		return allRuleVers;
	}

	public Map<Long, WRuleCompiler> getCurrRuleVers() {
		return currRuleVers;
	}

	public Map<Long, WRuleCompiler> getSnapRuleVers() {
		return snapRuleVers;
	}

	public Map<String, Map<Long, WRuleCompiler>> getRuleBySrcBill() {
		return dctRuleBySrcBill;
	}

	/**
	 * The method is synchronized, so calls from several threads update the HashMaps one at a time.
	 */
	public synchronized void addSnapRuleVer(Long verId) {
		WRuleCompiler ruleCompiler = getAllRuleVers().get(verId);
		// The tracker context's current rules are checked only when isIgnoreNoUseSb is false;
		// otherwise a miss here goes straight to loading the version by id.
		if(ruleCompiler == null && !trackerContext.isIgnoreNoUseSb()) {
			Map<Long, WRuleCompiler> allCurrRules = trackerContext.getAllCurrRules(false);
			ruleCompiler = allCurrRules.get(verId);
		}
		if(ruleCompiler == null) {
			WriteBackRuleElement ruleVer = WriteBackMetaServiceHelper.loadWriteBackRuleVersion(verId);
			ruleCompiler = new WRuleCompiler(trackerContext,verId,ruleVer);
		}
		// The snapshot map always takes the compiler just resolved, while allRuleVers and the
		// per-source map keep whichever compiler was stored first for that id.
		snapRuleVers.put(verId,ruleCompiler);
		if(!allRuleVers.containsKey(verId)){
			allRuleVers.put(verId,ruleCompiler);
		}
		// Rules are grouped by their source entity number, and the inner map is created the first
		// time that number appears.
		Map<Long, WRuleCompiler> dctRule = dctRuleBySrcBill.get(ruleCompiler.getSourceEntityNumber());
		if(dctRule == null) {
			dctRule = new HashMap<>();
			dctRuleBySrcBill.put(ruleCompiler.getSourceEntityNumber(),dctRule);
		}
		if(!dctRule.containsKey(verId)){
			dctRule.put(verId,ruleCompiler);
		}
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
		// A null array leaves billObjMap and headObjStrs as they were.
		if(dataEntities != null) {
			billObjMap = new HashMap<Long,DynamicObject>(dataEntities.length);
			for (DynamicObject obj: dataEntities){
				// Only bills whose primary key is a Long are indexed; others stay in dataEntities
				// but are unreachable through getBillNo and getHeadObj.
				if(obj.getPkValue() instanceof Long){
					Long billId = (Long)obj.getPkValue();
					billObjMap.put(billId,obj);
					//只把单据头的简单属性序列化为字符串
					String objStr = serHeadObj(obj);
					this.headObjStrs.put(billId, objStr);
				}
			}
		}
	}

	public Long[] getBillIds() {
		return billIds;
	}

	public void setBillIds(Long[] billIds) {
		this.billIds = billIds;
	}

	/**
	 * 只有在dataEntities已经赋值的情况下才可能返回单据编号
	 */
	public String getBillNo(long billId) {
		if(billObjMap == null){
			return null;
		}
		DynamicObject billObj = billObjMap.get(billId);
		if(billObj == null) {
			return null;
		}
		// A number is returned only when the target main type names a bill-number property and
		// this object's type actually has it.
		if(StringUtils.isNotBlank(trackerContext.getTargetMainType().getBillNo())
				&& billObj.getDataEntityType().getProperties().containsKey(trackerContext.getTargetMainType().getBillNo())) {
			return billObj.getString(trackerContext.getTargetMainType().getBillNo());
		}
		else{
			return null;
		}
	}

	public boolean isHasSnapshot() {
		synchronized(this) {
			return hasSnapshot;
		}
	}

	public synchronized void setHasSnapshot(boolean hasSnapshot) {
		// The OR makes the flag sticky: setHasSnapshot(true) followed by setHasSnapshot(false)
		// still leaves it true.
		this.hasSnapshot = this.hasSnapshot || hasSnapshot;
	}

	public synchronized Set<Long> getHistSrcMainTableIds(){
		return histSrcMainTableIds;
	}

	public synchronized Set<Long> getHistSrcBillIds(){
		return histSrcBillIds;
	}

	/**
	 * Holds one header string per bill id. Keys are overwritten by later setDataEntities calls but
	 * never removed.
	 */
	private Map<Long,String> headObjStrs = new HashMap<>(1);

	private DataEntitySerializerOption serializerOption;

	private IRefrencedataProvider refrencedataProvider;

	/**
	 * Each call deserializes a new object from the stored string, then loads its referenced data
	 * using the local sub main type.
	 */
	public DynamicObject getHeadObj(Long billId) {
		String objStr = headObjStrs.get(billId);
		DynamicObject headObj = deserHeadObj(objStr);
		getRefrencedataProvider().fillReferenceData(new Object[] {headObj}, trackerContext.getLocalSubMainType());
		return headObj;
	}

	private String serHeadObj(DynamicObject obj) {
		return DataEntitySerializer.serializerToString(obj, getSerializerOption());

	}

	private DynamicObject deserHeadObj(String objStr) {
		// The type is passed in explicitly because the serializer option leaves type information
		// out of the string.
		return (DynamicObject)DataEntitySerializer.deSerializerFromString(objStr, trackerContext.getLocalSubMainType());
	}

	/**
	 * Built once on first use. Excluding entity state, complex and collection properties and type
	 * keeps only the header's simple values in each string.
	 */
	private DataEntitySerializerOption getSerializerOption() {
		if (this.serializerOption == null) {
			this.serializerOption = new DataEntitySerializerOption();
			this.serializerOption.setIncludeDataEntityState(false);
			this.serializerOption.setIncludeComplexProperty(false);
			this.serializerOption.setIncludeCollectionProperty(false);
			this.serializerOption.setIncludeType(false);

		}

		return this.serializerOption;
	}

	/**
	 * Created on first use; it hands the entities and type to
	 * BusinessDataServiceHelper.loadRefence.
	 */
	private IRefrencedataProvider getRefrencedataProvider() {
		if (this.refrencedataProvider == null) {
			this.refrencedataProvider = new IRefrencedataProvider() {

				@Override
				public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
					BusinessDataServiceHelper.loadRefence(dataEntitys, dType);

				}
			};
		}

		return this.refrencedataProvider;

	}
}
