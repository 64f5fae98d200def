package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

/**
 * One link of the business flow: a row (id) and the source row it was made from (sId), as a link
 * row of the row's bill records it.
 */
public class BFRow implements Serializable {
    private static final long serialVersionUID = 6395043622315021406L;

    private BFRowId id;
    private BFRowId sId;

    public BFRow() {
    }

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    /** The row itself. */
    public BFRowId getId() {
        return id;
    }

    public void setId(BFRowId id) {
        this.id = id;
    }

    /** The source row the row was made from. */
    public BFRowId getSId() {
        return sId;
    }

    public void setSId(BFRowId sId) {
        this.sId = sId;
    }

    /**
     * Both ids take part in equality and hash, so one row linked to two sources gives two distinct
     * links. compareLinkUpNodes relies on this to keep each link exactly once in its set.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BFRow)) {
            return false;
        }
        BFRow other = (BFRow) obj;
        return Objects.equals(id, other.id) && Objects.equals(sId, other.sId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sId);
    }

    @Override
    public String toString() {
        // Either side may be null and then prints as null.
        return id + " <- " + sId;
    }
}
