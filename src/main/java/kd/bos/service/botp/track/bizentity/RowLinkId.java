/*
 * A key for one link of a source row to a target row; Row.getLinkId builds it from the table and
 * entry ids of the row's source and target RowIds, passing null for any side that is unset. It has
 * no setters, and equals and hashCode cover all four ids, so links match only when every id is
 * equal.
 */
package kd.bos.service.botp.track.bizentity;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key of one link of a target row to a source row: the source table and row id, and the target
 * table and row id.
 */
public class RowLinkId implements Serializable {

    private static final long serialVersionUID = -4302455914453208807L;

    private Long sTableId;

    private Long sId;

    private Long tTableId;

    private Long tId;

    public RowLinkId(Long sTableId, Long sId, Long tTableId, Long tId) {
        this.sTableId = sTableId;
        this.sId = sId;
        this.tTableId = tTableId;
        this.tId = tId;
    }

    public Long getSTableId() {
        return sTableId;
    }

    public Long getSId() {
        return sId;
    }

    public Long getTTableId() {
        return tTableId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RowLinkId)) {
            return false;
        }
        RowLinkId other = (RowLinkId) obj;
        // Objects.equals lets a null id match a null id, so two links built from rows with no
        // source still count as the same key.
        return Objects.equals(sTableId, other.sTableId) && Objects.equals(sId, other.sId)
                && Objects.equals(tTableId, other.tTableId) && Objects.equals(tId, other.tId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sTableId, sId, tTableId, tId);
    }

    @Override
    public String toString() {
        // Prints, for example, 10/5->20/7, and null for an unset id.
        return sTableId + "/" + sId + "->" + tTableId + "/" + tId;
    }
}
