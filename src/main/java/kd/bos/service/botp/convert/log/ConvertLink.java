/*
 * Serializable link from one source bill to one target bill, each given by number and id. Equality
 * and hashing use only the two ids, so bill numbers play no part in set membership.
 */
package kd.bos.service.botp.convert.log;

import java.io.Serializable;
import java.util.Objects;

public class ConvertLink implements Serializable {

	private String sbillno;
	private long sbillid;
	private String tbillno;
	private long tbillid;
	
	public String getSbillno() {
		return sbillno;
	}
	public void setSbillno(String sbillno) {
		this.sbillno = sbillno;
	}
	public long getSbillid() {
		return sbillid;
	}
	public void setSbillid(long sbillid) {
		this.sbillid = sbillid;
	}
	public String getTbillno() {
		return tbillno;
	}
	public void setTbillno(String tbillno) {
		this.tbillno = tbillno;
	}
	public long getTbillid() {
		return tbillid;
	}
	public void setTbillid(long tbillid) {
		this.tbillid = tbillid;
	}
	/**
	 * Two links with the same ids but different bill numbers are equal; in a HashSet the first one
	 * added is the one kept.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ConvertLink link = (ConvertLink) o;
		return sbillid == link.sbillid && tbillid == link.tbillid;
	}
	@Override
	public int hashCode() {
		return Objects.hash(sbillid,tbillid);
	}
	
}
