package kd.bos.entity.botp.log;

/**
 * The detail of a write-back log (a write-back requirement, kept with the target bill): what one
 * link entry of a target bill wrote to the bills of one source bill type, before the operation
 * (the snapshot) and after it (the sheets). A pending or failed one can be run again from it.
 */
public class WBLogDetailInfo extends LogDetailInfo {
    private static final long serialVersionUID = 1L;

    private String entityKey;
    /**
     * The state before the operation, as text. With sheets it shows what the run changed.
     */
    private String snapshot;
    /**
     * The state after the operation, as text. Both are stored as given and never parsed in this
     * class.
     */
    private String sheets;

    /** The key of the target bill's entry that holds the link entry. */
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /** The rows and write-back values before the operation, as JSON text of the log builder. */
    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    /** The rows and write-back values after the operation, as JSON text of the log builder. */
    public String getSheets() {
        return sheets;
    }

    public void setSheets(String sheets) {
        this.sheets = sheets;
    }
}
