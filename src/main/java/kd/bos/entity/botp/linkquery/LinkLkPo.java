/*
 * A mutable row holder of six String values. Each value has a plain getter and setter with no
 * checks or conversion, and every value stays null until a setter runs.
 */
package kd.bos.entity.botp.linkquery;

public class LinkLkPo {

	private String fid;

	private String fpkid;

	/**
	 * fseq is held as text, not as a number, so ordering by String comparison puts "10" before
	 * "9".
	 */
	private String fseq;

	private String fstableid;

	private String fsbillid;

	private String fsid;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFpkid() {
		return fpkid;
	}

	public void setFpkid(String fpkid) {
		this.fpkid = fpkid;
	}

	public String getFseq() {
		return fseq;
	}

	public void setFseq(String fseq) {
		this.fseq = fseq;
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

	public String getFsid() {
		return fsid;
	}

	public void setFsid(String fsid) {
		this.fsid = fsid;
	}
	

}
