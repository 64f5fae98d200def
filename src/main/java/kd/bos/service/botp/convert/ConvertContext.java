/*
 * Holds the mutable state of one conversion run: the operation type, the input arguments, the
 * source and target bill entity types, the conversion rules, operate options and bookkeeping such
 * as the task id, snapshot file URLs and auto-save counter. It has no logic beyond getters and
 * setters; callers fill it in and read it back. ConvertLogger reads the task id, the entity types,
 * the input args and the snapshot URLs from it when it builds log records.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;

/**
 * 
 * ConvertContext is the context of the convert operation
 * 
 * Include: input arguments, source and target main entity types, 
 * rules, operate options...
 */
public class ConvertContext {

	private ConvertOpType convertOpType ;
	
	private AbstractConvertServiceArgs inputArgs;
	
	private BillEntityType sourceMainType;
	
	private BillEntityType targetMainType;
	
	/**
	 * Starts as an empty list, so readers can iterate before any rules are set; setRules replaces
	 * the list outright and can leave it null.
	 */
	private List<ConvertRuleElement> rules = new ArrayList<>();
	
	/**
	 * Created once with the context and has no setter, so options are changed by mutating the
	 * object returned from getOption.
	 */
	private OperateOption option = OperateOption.create();
	
	/**
	 * Grows only through addSnapshotFileUrl; ConvertLogger joins the entries with ";" into one
	 * string, e.g. ["a","b"] becomes "a;b" and an empty list becomes "".
	 */
	private List<String> snapshotFileUrls = new ArrayList<>(1);
	
	/**
	 * Starts at zero for each new context.
	 */
	private long currentAutoSaveNum = 0;
	
	/**
	 * Boxed, so it stays null until setTaskId is called, and that null is what log records
	 * receive.
	 */
	private Long taskId;
	
	private boolean isCreateReport;
	
	private boolean isBaseDataCtrl;

	private boolean isParamCheckBaseDataCtrl;

	/**
	 * Null until set; unlike rules it has no empty default.
	 */
	private List<Long> targetCreateOrgList;

	public boolean isBaseDataCtrl() {
		return isBaseDataCtrl;
	}

	public void setBaseDataCtrl(boolean baseDataCtrl) {
		isBaseDataCtrl = baseDataCtrl;
	}

	public boolean isParamCheckBaseDataCtrl() {
		return isParamCheckBaseDataCtrl;
	}

	public void setParamCheckBaseDataCtrl(boolean paramCheckBaseDataCtrl) {
		isParamCheckBaseDataCtrl = paramCheckBaseDataCtrl;
	}

	public List<Long> getTargetCreateOrgList() {
		return targetCreateOrgList;
	}

	public void setTargetCreateOrgList(List<Long> targetCreateOrgList) {
		this.targetCreateOrgList = targetCreateOrgList;
	}

	public boolean isCreateReport() {
		return isCreateReport;
	}

	public void setCreateReport(boolean isCreateReport) {
		this.isCreateReport = isCreateReport;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public ConvertOpType getConvertOpType() {
		return convertOpType;
	}

	public void setConvertOpType(ConvertOpType convertOpType) {
		this.convertOpType = convertOpType;
	}

	public AbstractConvertServiceArgs getInputArgs() {
		return inputArgs;
	}

	public void setInputArgs(AbstractConvertServiceArgs inputArgs) {
		this.inputArgs = inputArgs;
	}

	public BillEntityType getSourceMainType() {
		return sourceMainType;
	}

	public void setSourceMainType(BillEntityType sourceMainType) {
		this.sourceMainType = sourceMainType;
	}

	public BillEntityType getTargetMainType() {
		return targetMainType;
	}

	public void setTargetMainType(BillEntityType targetMainType) {
		this.targetMainType = targetMainType;
	}

	public List<ConvertRuleElement> getRules() {
		return rules;
	}

	public void setRules(List<ConvertRuleElement> rules) {
		this.rules = rules;
	}

	public OperateOption getOption() {
		return option;
	}

	public long getCurrentAutoSaveNum() {
		return currentAutoSaveNum;
	}

	public void setCurrentAutoSaveNum(long currentAutoSaveNum) {
		this.currentAutoSaveNum = currentAutoSaveNum;
	}

	public void addSnapshotFileUrl(String snapshotFileUrl) {
		this.snapshotFileUrls.add(snapshotFileUrl);
	}
	
	/**
	 * Returns the live list, so changes made through it affect what later log updates read.
	 */
	public List<String> getSnapshotFileUrls() {
		return snapshotFileUrls;
	}
	
	
	
}
