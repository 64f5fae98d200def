package kd.bos.service.botp.track.bizentity;

import java.util.Objects;

import kd.bos.entity.botp.BillCloseType;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * A request to set the close status of the source bills a write-back rule closed rows of, once
 * the rows are saved: the head field to set and its statuses, and the row close field and the
 * status that counts as closed, with the rule's close type (all rows or one row closed).
 */
public class BillCloseItem {

    private String billCloseField;

    private String billCloseSuccesStatus;

    private String billCloseFailStatus;

    private BillCloseType billCloseType;

    private String entryCloseField;

    private String entryCloseSuccesStatus;

    public BillCloseItem(String billCloseField, String billCloseSuccesStatus, String billCloseFailStatus,
            BillCloseType billCloseType, String entryCloseField, String entryCloseSuccesStatus) {
        this.billCloseField = billCloseField;
        this.billCloseSuccesStatus = billCloseSuccesStatus;
        this.billCloseFailStatus = billCloseFailStatus;
        // A null close type becomes AllRowsClosed, so getBillCloseType never returns null.
        this.billCloseType = billCloseType == null ? BillCloseType.AllRowsClosed : billCloseType;
        this.entryCloseField = entryCloseField;
        this.entryCloseSuccesStatus = entryCloseSuccesStatus;
    }

    /**
     * The close settings of a write-back rule.
     */
    public static BillCloseItem create(WriteBackRuleElement rule) {
        // Takes the rule's settings as they are. Only the close type gets a default, in the
        // constructor.
        return new BillCloseItem(rule.getBillCloseFieldKey(), rule.getBillCloseFieldSuccesStatus(),
                rule.getBillCloseFieldFailStatus(), rule.getBillCloseType(), rule.getEntryCloseFieldKey(),
                rule.getEntryCloseFieldSuccesStatus());
    }

    public String getBillCloseField() {
        return billCloseField;
    }

    public String getBillCloseSuccesStatus() {
        return billCloseSuccesStatus;
    }

    public String getBillCloseFailStatus() {
        return billCloseFailStatus;
    }

    public BillCloseType getBillCloseType() {
        return billCloseType;
    }

    public String getEntryCloseField() {
        return entryCloseField;
    }

    public String getEntryCloseSuccesStatus() {
        return entryCloseSuccesStatus;
    }

    /**
     * Value equality over all six settings, so rules with identical close settings collapse into
     * one request when used as a set element or map key.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BillCloseItem)) {
            return false;
        }
        BillCloseItem other = (BillCloseItem) obj;
        return Objects.equals(billCloseField, other.billCloseField)
                && Objects.equals(billCloseSuccesStatus, other.billCloseSuccesStatus)
                && Objects.equals(billCloseFailStatus, other.billCloseFailStatus)
                && billCloseType == other.billCloseType
                && Objects.equals(entryCloseField, other.entryCloseField)
                && Objects.equals(entryCloseSuccesStatus, other.entryCloseSuccesStatus);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping the two consistent.
        return Objects.hash(billCloseField, billCloseSuccesStatus, billCloseFailStatus, billCloseType, entryCloseField,
                entryCloseSuccesStatus);
    }
}
