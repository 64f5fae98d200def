package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/**
 * What a track up or down looks from: the bill type, the entry of the selected rows (blank for
 * whole bills), the bills and the selected entry rows.
 */
public class LookTrackerArgs {
    private String entityNumber;
    /**
     * Blank when whole bills are selected.
     */
    private String entryKey;
    /**
     * Both lists start empty rather than null, so a caller that sets nothing still gets lists it
     * can iterate.
     */
    private List<Long> billIds = new ArrayList<>();
    private List<Long> entityIds = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public List<Long> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<Long> entityIds) {
        this.entityIds = entityIds;
    }
}
