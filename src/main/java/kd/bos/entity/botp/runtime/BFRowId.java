package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

/**
 * The id of a row in the business flow: the bill's head table and bill id, and the table and id of
 * the row itself (the head, an entry or a sub-entry). Two ids are equal when all four are.
 */
public class BFRowId implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long mainTableId;
    private Long billId;
    private Long tableId;
    private Long entryId;

    public BFRowId() {
    }

    /**
     * Any of the four may be null. Equality, hashing and BFRowComparator all treat null as a value
     * of its own, so two nulls match.
     */
    public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) obj;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId)
                && Objects.equals(tableId, other.tableId) && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, tableId, entryId);
    }

    @Override
    public String toString() {
        // Example: head table 10, bill 5, table 20, row 7 print as 10/5/20/7. A null part prints
        // as null.
        return mainTableId + "/" + billId + "/" + tableId + "/" + entryId;
    }
}
