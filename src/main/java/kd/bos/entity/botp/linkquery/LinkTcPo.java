/*
 * A mutable row holder of seven String values, each exposed through a plain getter and setter that
 * store and return the value unchanged. It shares four field names with LinkLkPo but is not
 * related to it by type. QueryTcLinkPo extends this class and adds target and source details on
 * top of these inherited values.
 */
package kd.bos.entity.botp.linkquery;

public class LinkTcPo {

	private String fid;

	private String ftbillid;

	private String ftid;
	
	private String fttableid;

	private String fsbillid;

	private String fsid;
	
	private String fstableid;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFtbillid() {
		return ftbillid;
	}

	public void setFtbillid(String ftbillid) {
		this.ftbillid = ftbillid;
	}

	public String getFtid() {
		return ftid;
	}

	public void setFtid(String ftid) {
		this.ftid = ftid;
	}

	public String getFttableid() {
		return fttableid;
	}

	public void setFttableid(String fttableid) {
		this.fttableid = fttableid;
	}

	public String getFsbillid() {
		return fsbillid;
	}

	public void setFsbillid(String fsbillid) {
		this.fsbillid = fsbillid;
	}

	public String getFsid() {
		return fsid;
	}

	public void setFsid(String fsid) {
		this.fsid = fsid;
	}

	public String getFstableid() {
		return fstableid;
	}

	public void setFstableid(String fstableid) {
		this.fstableid = fstableid;
	}

}
