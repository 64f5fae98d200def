package kd.bos.service.botp.track.bizentity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One write-back item (rule version and formula item) of one link row: the value the formula gave
 * (val; cVal for a Cover item) and the source rows it writes to. currSourceRows hold what the
 * target row writes now, historySourceRows what it wrote when last saved (from the snapshot), and
 * executeSourceRows what is to be written in this operation (the difference, see
 * SheetSync.calcRealAmount).
 */
public class WRule {

    private Long ruleVerId;

    private Long ruleItemId;

    /**
     * Never null, because setVal turns null into zero.
     */
    private BigDecimal val = BigDecimal.ZERO;

    private Object cVal;

    private Map<RowId, WSRow> currSourceRows = new LinkedHashMap<>();

    private Map<RowId, WSRow> historySourceRows = new LinkedHashMap<>();

    private Map<RowId, WSRow> executeSourceRows = new LinkedHashMap<>();

    /**
     * Set by the WRules map of Row when the item is put in a row. It is transient, so a
     * deserialized item has no row until it is put again.
     */
    private transient Row row;

    private transient Row historyRow;

    public Long getRuleVerId() {
        return ruleVerId;
    }

    public void setRuleVerId(Long ruleVerId) {
        this.ruleVerId = ruleVerId;
    }

    public Long getRuleItemId() {
        return ruleItemId;
    }

    public void setRuleItemId(Long ruleItemId) {
        this.ruleItemId = ruleItemId;
    }

    public WRuleItemId getId() {
        return new WRuleItemId(ruleVerId, ruleItemId);
    }

    public BigDecimal getVal() {
        return val;
    }

    /**
     * Null counts as zero.
     */
    public void setVal(BigDecimal val) {
        this.val = val == null ? BigDecimal.ZERO : val;
    }

    public Object getCVal() {
        return cVal;
    }

    public void setCVal(Object cVal) {
        this.cVal = cVal;
    }

    public Map<RowId, WSRow> getCurrSourceRows() {
        return currSourceRows;
    }

    public Map<RowId, WSRow> getHistorySourceRows() {
        return historySourceRows;
    }

    public Map<RowId, WSRow> getExecuteSourceRows() {
        return executeSourceRows;
    }

    /**
     * The link row the item belongs to (for a merged item of a deleted link: the snapshot's row).
     */
    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    /**
     * The snapshot's link row the history values come from; null when there is none.
     */
    public Row getHistoryRow() {
        return historyRow;
    }

    public void setHistoryRow(Row historyRow) {
        this.historyRow = historyRow;
    }

    /**
     * Joins the current item of a link row with the same item of the snapshot, so that the
     * current values and the values written last time are at hand together. With a current item
     * the snapshot's rows become its history rows and the current item itself is returned; an item
     * only in the snapshot (its link or its rule version is gone) gives a new item with no current
     * rows, so that what it wrote is taken back. Either argument may be null, not both.
     */
    public static WRule mergeHistoryRow(WRule currWRule, WRule snapWRule) {
        // The current item is changed in place, so anyone holding it sees the new history rows.
        WRule wRule = currWRule;
        if (wRule == null) {
            wRule = new WRule();
            wRule.setRuleVerId(snapWRule.getRuleVerId());
            wRule.setRuleItemId(snapWRule.getRuleItemId());
            wRule.setVal(BigDecimal.ZERO);
            // The new item is not put in any row's map, so its row is set here by hand to the
            // snapshot's row.
            wRule.setRow(snapWRule.getRow());
        }
        // Cleared first, so that merging twice does not mix in rows from an earlier merge.
        wRule.getHistorySourceRows().clear();
        wRule.getExecuteSourceRows().clear();
        if (snapWRule != null) {
            wRule.setHistoryRow(snapWRule.getRow());
            // The snapshot's current rows are what was written last time, so they become the
            // history rows.
            for (Map.Entry<RowId, WSRow> entry : snapWRule.getCurrSourceRows().entrySet()) {
                // Copied, so that changes to the history values do not reach the snapshot's item.
                // The copy also leaves out the loaded source row.
                wRule.getHistorySourceRows().put(entry.getKey(), entry.getValue().copy());
            }
        }
        return wRule;
    }

    @Override
    public String toString() {
        return getId() + ":" + currSourceRows.values();
    }
}
