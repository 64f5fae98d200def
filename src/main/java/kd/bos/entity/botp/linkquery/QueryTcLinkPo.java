/*
 * Extends the LinkTcPo row with six more String values, giving thirteen readable properties in
 * all. It adds no logic: every accessor stores or returns its field unchanged.
 */
package kd.bos.entity.botp.linkquery;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 获取关联关系返回结果。
 */
public class QueryTcLinkPo extends LinkTcPo {
	private String targetFid;

	private String targetBillNo;

	private String targetCreatetime;

	private String sourceFid;

	private String sourceBillNo;

	private String sourceCreatetime;

	@SimplePropertyAttribute
	public String getTargetFid() {
		return targetFid;
	}

	public void setTargetFid(String targetFid) {
		this.targetFid = targetFid;
	}

	@SimplePropertyAttribute
	public String getTargetBillNo() {
		return targetBillNo;
	}

	public void setTargetBillNo(String targetBillNo) {
		this.targetBillNo = targetBillNo;
	}

	@SimplePropertyAttribute
	public String getSourceFid() {
		return sourceFid;
	}

	public void setSourceFid(String sourceFid) {
		this.sourceFid = sourceFid;
	}

	@SimplePropertyAttribute
	public String getSourceBillNo() {
		return sourceBillNo;
	}

	public void setSourceBillNo(String sourceBillNo) {
		this.sourceBillNo = sourceBillNo;
	}

	public String getTargetCreatetime() {
		return targetCreatetime;
	}

	public void setTargetCreatetime(String targetCreatetime) {
		this.targetCreatetime = targetCreatetime;
	}

	public String getSourceCreatetime() {
		return sourceCreatetime;
	}

	public void setSourceCreatetime(String sourceCreatetime) {
		this.sourceCreatetime = sourceCreatetime;
	}

}
