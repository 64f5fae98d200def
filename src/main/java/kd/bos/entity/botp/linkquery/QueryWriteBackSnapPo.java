/*
 * Extends the WriteBackSnapPo row with four more String values, giving fourteen String properties
 * in all. It holds data only: each accessor stores or returns its field unchanged, with no
 * validation.
 */
package kd.bos.entity.botp.linkquery;

public class QueryWriteBackSnapPo extends WriteBackSnapPo {
	
	private String fruleid;
	
	private String foriversion;
	
	private String fextversion;
	
	/**
	 * fdata is held as an opaque String, and nothing here parses or checks its content.
	 */
	private String fdata;

	public String getFruleid() {
		return fruleid;
	}

	public void setFruleid(String fruleid) {
		this.fruleid = fruleid;
	}

	public String getForiversion() {
		return foriversion;
	}

	public void setForiversion(String foriversion) {
		this.foriversion = foriversion;
	}

	public String getFextversion() {
		return fextversion;
	}

	public void setFextversion(String fextversion) {
		this.fextversion = fextversion;
	}

	public String getFdata() {
		return fdata;
	}

	public void setFdata(String fdata) {
		this.fdata = fdata;
	}
	

}
