/*
 * Carries the inputs for a paged link-row query: target and source keys, target and source entity
 * ids, lists of target and source bill numbers, and optional paging values. Three constructors
 * fill different subsets of these fields, and every field can also be changed later through
 * @KSMethod accessors. The no-arg form starts both bill-number lists as empty ArrayLists. The
 * other constructors overwrite those lists with whatever references the caller passes, including
 * null. No field is validated, and no value is computed from another.
 */
package kd.bos.entity.botp.linkquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询关联行的参数，支持分页。
 *
 */
@KSObject
@SdkPublic
public class QueryTcLinkArgs {

	/**
	 * 目标键值
	 */
	private String targetNumber;

	/**
	 * 源键值
	 */
	private String sourceNumber;

	/**
	 * 目标单据集合
	 */
	private List<String> targetBillnos = new ArrayList<String>();

	/**
	 * 源单据集合
	 */
	private List<String> sourceBillnos = new ArrayList<String>();

	/**
	 * 源单entityid
	 */
	private String sourceEntity;

	/**
	 * 目标单entityid
	 */
	private String targetEntity;

	/**
	 * 页数，非必填
	 */
	private Integer pageIndex;

	/**
	 * 分页参数每页条数，非必填
	 */
	private Integer pageRows;

	/**
	 * Keeps the field initializers, so both bill-number lists are empty ArrayLists and not null.
	 * All String fields and both paging values stay null.
	 */
	@SdkInternal
	public QueryTcLinkArgs() {
		super();
	}

	/**
	 * Replaces the default empty lists with the caller's references, so passing null here leaves a
	 * null list where the no-arg constructor would give an empty one. pageIndex and pageRows stay
	 * null.
	 */
	public QueryTcLinkArgs(String targetNumber, String sourceNumber, List<String> targetBillnos,
			List<String> sourceBillnos, String sourceEntity, String targetEntity) {
		super();
		this.targetNumber = targetNumber;
		this.sourceNumber = sourceNumber;
		this.targetBillnos = targetBillnos;
		this.sourceBillnos = sourceBillnos;
		this.sourceEntity = sourceEntity;
		this.targetEntity = targetEntity;
	}

	/**
	 *
	 * @param targetNumber 目标键值
	 * @param sourceNumber 源键值
	 * @param targetBillnos 目标单据集合
	 * @param sourceBillnos 源单据集合
	 * @param sourceEntity 源单entityid
	 * @param targetEntity 目标单entityid
	 * @param pageIndex 页数，非必填。可为null。
	 * @param pageRows 分页参数每页条数，非必填
	 */
	public QueryTcLinkArgs(String targetNumber, String sourceNumber, List<String> targetBillnos,
			List<String> sourceBillnos, String sourceEntity, String targetEntity, Integer pageIndex, Integer pageRows) {
		// Paging values are stored as given, with no range check, so zero, negative or null values
		// pass through unchanged.
		super();
		this.targetNumber = targetNumber;
		this.sourceNumber = sourceNumber;
		this.targetBillnos = targetBillnos;
		this.sourceBillnos = sourceBillnos;
		this.sourceEntity = sourceEntity;
		this.targetEntity = targetEntity;
		this.pageIndex = pageIndex;
		this.pageRows = pageRows;
	}

	/**
	 * 目标键值
	 */
	@KSMethod
	public String getTargetNumber() {
		return targetNumber;
	}

	/**
	 * 目标键值
	 * @param targetNumber
	 */
	@KSMethod
	public void setTargetNumber(String targetNumber) {
		this.targetNumber = targetNumber;
	}

	/**
	 * 源键值
	 */
	@KSMethod
	public String getSourceNumber() {
		return sourceNumber;
	}

	/**
	 * 源键值
	 * @param sourceNumber
	 */
	@KSMethod
	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}

	/**
	 * 目标单据集合
	 */
	@KSMethod
	public List<String> getTargetBillnos() {
		return targetBillnos;
	}

	/**
	 * 目标单据集合
	 * @param targetBillnos
	 */
	@KSMethod
	public void setTargetBillnos(List<String> targetBillnos) {
		// Stores the caller's reference without copying it, and a null argument replaces the
		// default empty list with null.
		this.targetBillnos = targetBillnos;
	}

	/**
	 * 源单据集合
	 */
	@KSMethod
	public List<String> getSourceBillnos() {
		return sourceBillnos;
	}

	/**
	 * 源单据集合
	 * @param sourceBillnos
	 */
	@KSMethod
	public void setSourceBillnos(List<String> sourceBillnos) {
		// As with the target list, a null argument here discards the empty list set by the field
		// initializer.
		this.sourceBillnos = sourceBillnos;
	}

	/**
	 * 源单entityid
	 */
	@KSMethod
	public String getSourceEntity() {
		return sourceEntity;
	}

	/**
	 * 源单entityid
	 * @param sourceEntity
	 */
	@KSMethod
	public void setSourceEntity(String sourceEntity) {
		this.sourceEntity = sourceEntity;
	}

	/**
	 * 目标单entityid
	 */
	@KSMethod
	public String getTargetEntity() {
		return targetEntity;
	}

	/**
	 * 目标单entityid
	 * @param targetEntity
	 */
	@KSMethod
	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	/**
	 * 页数，非必填
	 */
	@KSMethod
	public Integer getPageIndex() {
		// Returns a boxed Integer that may be null, so unboxing it to int without a null check
		// throws NullPointerException.
		return pageIndex;
	}

	/**
	 * 页数，非必填
	 * @param pageIndex
	 */
	@KSMethod
	public void setPageIndex(Integer pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * 分页参数每页条数，非必填
	 */
	@KSMethod
	public Integer getPageRows() {
		// Also a nullable Integer. For example, new QueryTcLinkArgs(t, s, a, b, se, te) leaves
		// this null.
		return pageRows;
	}

	/**
	 * 分页参数每页条数，非必填
	 * @param pageRows
	 */
	@KSMethod
	public void setPageRows(Integer pageRows) {
		this.pageRows = pageRows;
	}

}
