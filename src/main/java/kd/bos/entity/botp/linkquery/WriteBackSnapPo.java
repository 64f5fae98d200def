/*
 * A mutable row holder of ten String values, each with a plain getter and setter and no
 * validation. QueryWriteBackSnapPo extends it to add further values. Every value, including ones
 * that may hold numbers, is kept as text, so comparing or sorting them uses String order.
 */
package kd.bos.entity.botp.linkquery;

public class WriteBackSnapPo {
	private String fid;

	private String fentryid;

	/**
	 * Stored as text, so sorting rows by this value with String comparison puts "10" before "9".
	 */
	private String fseq;

	private String fruleverid;

	private String fruleitemid;

	private String foperate;

	private String fstableid;

	private String fsid;

	private String fsbillid;

	/**
	 * fwritevalue is a String whatever it represents, so any numeric meaning must be parsed by the
	 * caller, and null or empty text is stored unchanged.
	 */
	private String fwritevalue;


	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFentryid() {
		return fentryid;
	}

	public void setFentryid(String fentryid) {
		this.fentryid = fentryid;
	}

	public String getFseq() {
		return fseq;
	}

	public void setFseq(String fseq) {
		this.fseq = fseq;
	}

	public String getFruleverid() {
		return fruleverid;
	}

	public void setFruleverid(String fruleverid) {
		this.fruleverid = fruleverid;
	}

	public String getFruleitemid() {
		return fruleitemid;
	}

	public void setFruleitemid(String fruleitemid) {
		this.fruleitemid = fruleitemid;
	}

	public String getFoperate() {
		return foperate;
	}

	public void setFoperate(String foperate) {
		this.foperate = foperate;
	}

	public String getFstableid() {
		return fstableid;
	}

	public void setFstableid(String fstableid) {
		this.fstableid = fstableid;
	}

	public String getFsid() {
		return fsid;
	}

	public void setFsid(String fsid) {
		this.fsid = fsid;
	}

	public String getFsbillid() {
		return fsbillid;
	}

	public void setFsbillid(String fsbillid) {
		this.fsbillid = fsbillid;
	}

	public String getFwritevalue() {
		return fwritevalue;
	}

	public void setFwritevalue(String fwritevalue) {
		this.fwritevalue = fwritevalue;
	}

}
