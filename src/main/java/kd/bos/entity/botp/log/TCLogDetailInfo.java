package kd.bos.entity.botp.log;

/**
 * The detail of a row-link log (kept with the target bill): the link rows of one link entry of a
 * target bill that a write-back ran for. It is the parent of the write-back logs of that run.
 */
public class TCLogDetailInfo extends LogDetailInfo {
    private static final long serialVersionUID = 1L;

    private String entityKey;
    /**
     * Kept as text and not parsed here; only the log builder knows its form.
     */
    private String rows;

    /** The key of the target bill's entry that holds the link entry. */
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /** The link rows, as JSON text in the form of the log builder that writes and reads them. */
    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }
}
