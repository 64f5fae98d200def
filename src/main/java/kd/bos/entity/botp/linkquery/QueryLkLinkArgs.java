/*
 * Bundles a target number, a target entity and three String lists into one argument object. Script
 * callers can read and write it through the @KSMethod-annotated accessors, and nothing is
 * validated or derived.
 */
package kd.bos.entity.botp.linkquery;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkInternal;

/**
 * 获取关联关系参数
 */
public class QueryLkLinkArgs {

	private String targetNumber;

	private String targetEntity;

	private List<String> sbillIds;

	private List<String> sIds;

	private List<String> tIds;

	/**
	 * Leaves every field null, including all three lists, so a caller must set them before any
	 * code iterates over them.
	 */
	@SdkInternal
	public QueryLkLinkArgs() {
		super();
	}

	/**
	 * Stores the three list references as passed and makes no copy, so later changes the caller
	 * makes to those lists show through the getters; null is accepted for any argument.
	 */
	public QueryLkLinkArgs(String targetNumber, String targetEntity, List<String> sbillIds, List<String> sIds,
			List<String> tIds) {
		super();
		this.targetNumber = targetNumber;
		this.targetEntity = targetEntity;
		this.sbillIds = sbillIds;
		this.sIds = sIds;
		this.tIds = tIds;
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
	public String getTargetEntity() {
		return targetEntity;
	}

	@KSMethod
	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	@KSMethod
	public List<String> getSbillIds() {
		return sbillIds;
	}

	@KSMethod
	public void setSbillIds(List<String> sbillIds) {
		this.sbillIds = sbillIds;
	}

	@KSMethod
	public List<String> getsIds() {
		return sIds;
	}

	@KSMethod
	public void setsIds(List<String> sIds) {
		this.sIds = sIds;
	}

	@KSMethod
	public List<String> gettIds() {
		return tIds;
	}

	@KSMethod
	public void settIds(List<String> tIds) {
		this.tIds = tIds;
	}

}
