/*
 * Collects the results of one conversion run for later steps to read: target data objects, saved
 * target ids, target-to-source id relations, attachment panel info, extended data entities, source
 * bills that hit a data mutex, draw settings, optional orgs and a skip-next-rule flag. It also
 * carries a logger and a report manager for that run. It holds no logic; getters return the live
 * collections so callers add to them directly, and several setters replace whole maps. Collections
 * start empty, while plain reference fields stay null until set.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.service.botp.convert.log.ConvertLoggerFactory;
import kd.bos.service.botp.convert.report.WatchReportManager;

/**
 * convert运行时的结果管理，<br/>
 * 例如：目标单单据对象、保存成功的目标单ID、产生数据互斥的上游单等...
 * 
 */
public class ConvertResultManager {
	
	/**
	 * 常规日志
	 */
	private ConvertLogger logger = ConvertLoggerFactory.getLogger();
	
	/**
	 * 转换报告
	 */
	private ConvertReportManager reporter = new ConvertReportManager();
	
	/**
	 * Keyed by a Long and empty by default; setWatchReportManagers swaps in a whole new map rather
	 * than merging.
	 */
	private Map<Long, WatchReportManager> watchReportManagers = new HashMap<>();
	
	/**
	 * Starts empty; entries come only from callers writing into the map returned by the getter or
	 * from the setter.
	 */
	private Map<String, ReportCotentTemplate> commonReportCotentMap = new HashMap<>();
	
	/**
	 * 运行时生成的目标单数据对象
	 */
	private List<DynamicObject> targetDataObjects = new ArrayList<>(1);
	/**
	 * 保存成功后的目标单的ID
	 */
	private List<Object> targetBillIds = new ArrayList<>(1);
	/**
	 * 保存成功的目标单及其上游单的关系
	 */
	private Map<Object, List<Object>> savingTargetBillSourceIds = new HashMap<>();
	
	/**
	 * 目标单的附件面板信息
	 */
	private Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos = new HashMap<>();
	
	/**
	 * 目标单扩展数据包
	 */
	private ExtendedDataEntity[] extendedDataEntities;
	
	/**
	 * 记录当前操作中产生数据互斥的上游单
	 */
	private Set<String> dataMutexSrcBillIds = new HashSet<>();
	
	/**
	 * Both form ids are null until a caller sets them.
	 */
	private String targetBillFormId;
	private String targetBillMobFormId;
	
	private Long srcMainOrgId;
	
	private String drawFilter;
	
	/**
	 * Has no setter, so it is filled only by adding to the list returned from
	 * getDrawSelectedEntity.
	 */
	private List<String> drawSelectedEntity = new ArrayList<>();
	
	private String drawSourceLayout;
	
	private GetTargetOptionalOrgsResult optionalOrgs;

	/**
	 * Defaults to false, so rules are not skipped unless a caller sets the flag.
	 */
	private boolean skipNextRule = false;

	public ConvertLogger getLogger() {
		return logger;
	}

	public ConvertReportManager getReporter() {
		return reporter;
	}

	public Set<String> getDataMutexSrcBillIds() {
		return dataMutexSrcBillIds;
	}
	
	/**
	 * Backed by a HashSet, so recording the same source bill id twice keeps a single entry.
	 */
	public void addDataMutexSrcBillId(String srcBillId) {
		dataMutexSrcBillIds.add(srcBillId);
	}

	/**
	 * Returns the live list; callers append the generated target objects to it instead of setting
	 * a new list.
	 */
	public List<DynamicObject> getTargetDataObjects() {
		return targetDataObjects;
	}

	public List<Object> getTargetBillIds() {
		return targetBillIds;
	}

	public String getTargetBillFormId() {
		return targetBillFormId;
	}

	public void setTargetBillFormId(String targetBillFormId) {
		this.targetBillFormId = targetBillFormId;
	}
	public String getTargetBillMobFormId() {
		return targetBillMobFormId;
	}

	public void setTargetBillMobFormId(String targetBillMobFormId) {
		this.targetBillMobFormId = targetBillMobFormId;
	}

	public Long getSrcMainOrgId() {
		return srcMainOrgId;
	}

	public void setSrcMainOrgId(Long srcMainOrgId) {
		this.srcMainOrgId = srcMainOrgId;
	}

	public String getDrawFilter() {
		return drawFilter;
	}

	public void setDrawFilter(String drawFilter) {
		this.drawFilter = drawFilter;
	}

	public List<String> getDrawSelectedEntity() {
		return drawSelectedEntity;
	}


	public String getDrawSourceLayout() {
		return drawSourceLayout;
	}

	public void setDrawSourceLayout(String drawSourceLayout) {
		this.drawSourceLayout = drawSourceLayout;
	}

	public GetTargetOptionalOrgsResult getOptionalOrgs() {
		return optionalOrgs;
	}

	public void setOptionalOrgs(GetTargetOptionalOrgsResult optionalOrgs) {
		this.optionalOrgs = optionalOrgs;
	}

	public boolean isSkipNextRule() {
		return skipNextRule;
	}

	public void setSkipNextRule(boolean skipNextRule) {
		this.skipNextRule = skipNextRule;
	}

	public Map<Object, List<Object>> getSavingTargetBillSourceIds() {
		return savingTargetBillSourceIds;
	}

	/**
	 * Replaces the whole map; anything added through the old map's reference is no longer seen by
	 * this manager.
	 */
	public void setSavingTargetBillSourceIds(Map<Object, List<Object>> savingTargetBillSourceIds) {
		this.savingTargetBillSourceIds = savingTargetBillSourceIds;
	}

	public Map<Long, WatchReportManager> getWatchReportManagers() {
		return watchReportManagers;
	}

	public void setWatchReportManagers(Map<Long, WatchReportManager> watchReportManagers) {
		this.watchReportManagers = watchReportManagers;
	}

	public Map<String, ReportCotentTemplate> getCommonReportCotentMap() {
		return commonReportCotentMap;
	}

	public void setCommonReportCotentMap(Map<String, ReportCotentTemplate> commonReportCotentMap) {
		this.commonReportCotentMap = commonReportCotentMap;
	}

	public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
		return billAttachmentPanelInfos;
	}

	public void setBillAttachmentPanelInfos(Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos) {
		this.billAttachmentPanelInfos = billAttachmentPanelInfos;
	}

	public ExtendedDataEntity[] getExtendedDataEntities() {
		return extendedDataEntities;
	}

	/**
	 * Stores the array reference as given, with no copy, so later changes to its elements are seen
	 * through the getter.
	 */
	public void setExtendedDataEntities(ExtendedDataEntity[] extendedDataEntities) {
		this.extendedDataEntities = extendedDataEntities;
	}
	
	
}
