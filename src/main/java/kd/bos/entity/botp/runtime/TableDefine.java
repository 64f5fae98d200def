package kd.bos.entity.botp.runtime;

import java.io.Serializable;

/**
 * The stable id of one table of a bill (its head or an entry), as link rows and the business flow
 * record it: the bill's entity number and the entity key of the table (the entity number itself
 * for the head). ConvertMetaServiceHelper.loadTableDefine hands them out and keeps them.
 */
public class TableDefine implements Serializable {
    /**
     * The serial id is fixed, so serialized instances still read back after fields change
     * compatibly. Changing it makes earlier serialized copies unreadable.
     */
    private static final long serialVersionUID = 4273095530411316523L;

    private Long tableId;
    private String entityNumber;
    private String entityKey;

    public TableDefine() {
    }

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The entity key of the table: the entity number for the head, else the entry's key. */
    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public String toString() {
        // For example, id 5 on the head of bill "a" gives "5:a.a", and its entry "e" gives
        // "5:a.e". A null id prints as "null".
        return tableId + ":" + entityNumber + "." + entityKey;
    }
}
