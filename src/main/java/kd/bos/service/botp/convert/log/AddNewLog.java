/*
 * Holds the details of one conversion run (trace id, rule, operation, source and target entity
 * numbers, start time) plus its source-to-target bill links, and writes one new log record per
 * link. addNewConvertLog first loads the source bill ids already logged under the task id, skips
 * links whose source bill is among them, and inserts the rest in one batch with status "0", which
 * CompleteLog later changes. The rule version stored on each record comes from getConvertRuleVer,
 * which saves a new version of the rule when the rule has none yet.
 */
package kd.bos.service.botp.convert.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.OpInfo;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.ConvertRuleVer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class AddNewLog extends ConvertLog{

	private String traceId;
	private String ruleId;
	private LocaleString ruleName;	
	private OpInfo opInfo;
	private String sentityNumber;
	private String tentityNumber;
	private Date startTime;
	/**
	 * ConvertLink equality uses only the source and target bill ids, so repeated pairs collapse to
	 * one entry; links sharing a source bill but with different targets stay separate.
	 */
	private Set<ConvertLink> convertLinks=new HashSet<>();
	
	
	
	
	public String getTraceId() {
		return traceId;
	}




	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}




	public String getRuleId() {
		return ruleId;
	}




	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}




	public LocaleString getRuleName() {
		return ruleName;
	}




	public void setRuleName(LocaleString ruleName) {
		this.ruleName = ruleName;
	}




	public OpInfo getOpInfo() {
		return opInfo;
	}




	public void setOpInfo(OpInfo opInfo) {
		this.opInfo = opInfo;
	}




	public String getSentityNumber() {
		return sentityNumber;
	}




	public void setSentityNumber(String sentityNumber) {
		this.sentityNumber = sentityNumber;
	}




	public String getTentityNumber() {
		return tentityNumber;
	}




	public void setTentityNumber(String tentityNumber) {
		this.tentityNumber = tentityNumber;
	}




	public Date getStartTime() {
		return startTime;
	}




	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}




	public Set<ConvertLink> getConvertLinks() {
		return convertLinks;
	}




	public void setConvertLinks(Set<ConvertLink> convertLinks) {
		this.convertLinks = convertLinks;
	}




	public void addNewConvertLog(LogORM logORM, MainEntityType logType) {	
		// Read once before the loop and not updated inside it, so two new links with the same
		// source bill but different targets are both inserted.
		Set<Long> existSBillIds=queryExistSBillIds(logORM,logType);
		List<DynamicObject> logs = new ArrayList<>(convertLinks.size());
		for(ConvertLink link : getConvertLinks()){
			if(existSBillIds.contains(link.getSbillid())){
				continue;
			}
			DynamicObject convertLogObj = new DynamicObject(logType);
			// Each record gets a fresh generated long id as its primary key.
			logType.getPrimaryKey().setValueFast(convertLogObj, ID.genLongId());
			convertLogObj.set("status", "0"); //初始状态，完成时再更新为成功或失败
			convertLogObj.set("taskid", getTaskId());
			convertLogObj.set("username", RequestContext.get().getUserName());
			
			OpInfo opInfo = getOpInfo();
			// When no operation was set, a placeholder with the same localized resource string for
			// key, name and type is used; that type is not among the listed types, so it is stored
			// as "others".
			if(opInfo == null){
				opInfo = new OpInfo();
				opInfo.setOpKey(ResManager.loadKDString("空", "AddNewLog_1", "bos-mservice-botp", new Object[0]));
				opInfo.setOpName(new LocaleString(ResManager.loadKDString("空", "AddNewLog_1", "bos-mservice-botp", new Object[0])));
				opInfo.setOpType(ResManager.loadKDString("空", "AddNewLog_1", "bos-mservice-botp", new Object[0]));
			}
			// Only these eight operation types are stored as they are; any other type, e.g.
			// "unsubmit", becomes "others".
			Set<String> opTypes = new HashSet<String>(Arrays.asList(new String[]{"push", "pushandsave", "draw", "save", "submit", "audit", "unaudit", "delete"}));
			convertLogObj.set("opkey", opInfo.getOpKey());
			convertLogObj.set("opname", opInfo.getOpName());
			convertLogObj.set("optype", opTypes.contains(opInfo.getOpType()) ? opInfo.getOpType() :"others"); //不在列表中的操作类型统一记为others
			// The trace id is kept in the description as "traceid=" followed by the id.
			convertLogObj.set("opdesc", "traceid=" + getTraceId());
			convertLogObj.set("opdate", getStartTime());
			convertLogObj.set("sentitynumber", getSentityNumber());
			convertLogObj.set("sbillno", link.getSbillno());
			convertLogObj.set("sbillid", link.getSbillid());
			convertLogObj.set("tentitynumber", getTentityNumber());
			// Computed once per inserted record, so each record repeats the version lookup.
			convertLogObj.set("convertrulever", getConvertRuleVer());
			convertLogObj.set("convertrulevername", getRuleName());
			convertLogObj.set("convertrule", getRuleId());
			logs.add(convertLogObj);
		}
		logORM.insert(logs);
	}
	
	private Set<Long> queryExistSBillIds(LogORM logORM, MainEntityType logType) {
        Set<Long> existSBillIds=new HashSet<>();
        // Only records of the current task are read, and the query is bounded by the arguments 0
        // and 100000.
        try(DataSet ds= logORM.queryDataSet(logType.getName(), "sbillid", new QFilter[] {new QFilter("taskid","=",getTaskId())},0,100000)){
             while(ds.hasNext()) {
                 Row row=ds.next();
                 existSBillIds.add(row.getLong("sbillid"));
                 
             }
        }
        return existSBillIds;
    }


	private long getConvertRuleVer() {
		// A result of 0 means the rule has no saved version; the rule metadata is then loaded and
		// saved as a version, and the first id in the returned map is used. If that map is empty,
		// 0 is returned.
		long verId = ConvertRuleVer.getLatestVerId(getRuleId());
		if(verId == 0L){
			ConvertRuleMetadata ruleMeta = ConvertMetaServiceHelper.loadMeta(getRuleId(), true);
			Map<String,Long> ruleVer = ConvertRuleVer.saveAsVer(Collections.singletonList(ruleMeta));
			if(!ruleVer.isEmpty()){
				verId = ruleVer.values().iterator().next();
			}
		}
		return verId;
	}

}
