package kd.bos.entity.botp.runtime;

/**
 * Why one source row (an entry or sub-entry row, or the bill head) was not converted.
 */
public class SourceRowReport {
    private Object entryId;
    private Object subEntryId;
    private int seq;
    private String failMessage;

    public SourceRowReport() {
    }

    public SourceRowReport(Object entryId, Object subEntryId, int seq, String failMessage) {
        this.entryId = entryId;
        this.subEntryId = subEntryId;
        this.seq = seq;
        this.failMessage = failMessage;
    }

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public Object getSubEntryId() {
        return subEntryId;
    }

    public void setSubEntryId(Object subEntryId) {
        this.subEntryId = subEntryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    /** The bill and the row, as shown before the message: "PO-001 row 2". */
    public String getRowInfo(SourceBillReport billReport) {
        // With bill text PO-001 and seq 2 the result is "PO-001 #2". A seq of 0 or less, as for
        // the bill head, gives only the bill text.
        return seq > 0 ? String.format("%s #%s", billReport.getRowInfo(), seq) : billReport.getRowInfo();
    }
}
