/*
 * A mutable row holder of six String values with plain getters and setters and no validation.
 * Every value starts null, and a setter accepts null or empty text as given.
 */
package kd.bos.entity.botp.linkquery;

public class LinkTrackerPo {

	private String fid;

	private String fstableid;

	private String fsbillid;

	private String fttableid;

	private String ftbillid;
	
	/**
	 * fcreatetime is kept as a String, not a date type, so no parsing, time-zone handling or
	 * format check happens here.
	 */
	private String fcreatetime;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFstableid() {
		return fstableid;
	}

	public void setFstableid(String fstableid) {
		this.fstableid = fstableid;
	}

	public String getFsbillid() {
		return fsbillid;
	}

	public void setFsbillid(String fsbillid) {
		this.fsbillid = fsbillid;
	}

	public String getFttableid() {
		return fttableid;
	}

	public void setFttableid(String fttableid) {
		this.fttableid = fttableid;
	}

	public String getFtbillid() {
		return ftbillid;
	}

	public void setFtbillid(String ftbillid) {
		this.ftbillid = ftbillid;
	}

	public String getFcreatetime() {
		return fcreatetime;
	}

	public void setFcreatetime(String fcreatetime) {
		this.fcreatetime = fcreatetime;
	}

}
