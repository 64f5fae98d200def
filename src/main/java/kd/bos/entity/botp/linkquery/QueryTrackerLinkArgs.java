/*
 * Bundles a target number with lists of source and target bill ids into one argument object,
 * exposed to scripts through @KSMethod accessors.
 */
package kd.bos.entity.botp.linkquery;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkInternal;

public class QueryTrackerLinkArgs {

	/**
	 * 目标键值
	 */
	private String targetNumber;

	/**
	 * 源单据id集合
	 */
	private List<String> sourceBillIds;

	/**
	 * 目标单据id集合
	 */
	private List<String> targetBillIds;

	/**
	 * Leaves both lists null rather than empty, unlike QueryTcLinkArgs, so callers must set them
	 * before any code iterates over them.
	 */
	@SdkInternal
	public QueryTrackerLinkArgs() {
		super();
	}

	/**
	 * Keeps the list references as passed, without copying or null checks, so later changes the
	 * caller makes to those lists are visible through the getters.
	 */
	public QueryTrackerLinkArgs(String targetNumber, List<String> sourceBillIds, List<String> targetBillIds) {
		super();
		this.targetNumber = targetNumber;
		this.sourceBillIds = sourceBillIds;
		this.targetBillIds = targetBillIds;
	}

	@KSMethod
	public String getTargetNumber() {
		return targetNumber;
	}

	@KSMethod
	public void setTargetNumber(String targetNumber) {
		this.targetNumber = targetNumber;
	}

	@KSMethod
	public List<String> getSourceBillIds() {
		return sourceBillIds;
	}

	@KSMethod
	public void setSourceBillIds(List<String> sourceBillIds) {
		this.sourceBillIds = sourceBillIds;
	}

	@KSMethod
	public List<String> getTargetBillIds() {
		return targetBillIds;
	}

	@KSMethod
	public void setTargetBillIds(List<String> targetBillIds) {
		this.targetBillIds = targetBillIds;
	}

}
