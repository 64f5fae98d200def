package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;

/**
 * The linked bills of one bill type that a search by entry found: their ids, and the rows found
 * in each of the bill's tables (the table's entity key and the row ids, by table id). The tracker
 * hands it to the list of the bill type, which shows only those rows.
 */
public class SearchLinkBill implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A set despite the name, so each bill appears once.
     */
    private HashSet<Long> billIdList = new HashSet<>();
    private Map<Long, String> entryTableMap = new HashMap<>();
    private Map<Long, LinkEntry> linkEntryMap = new HashMap<>();

    public HashSet<Long> getBillIdList() {
        return billIdList;
    }

    public void setBillIdList(HashSet<Long> billIdList) {
        this.billIdList = billIdList;
    }

    /** The entity key of each table rows were found in, by table id. */
    public Map<Long, String> getEntryTableMap() {
        return entryTableMap;
    }

    public void setEntryTableMap(Map<Long, String> entryTableMap) {
        this.entryTableMap = entryTableMap;
    }

    /** The rows found in each table, by table id. */
    public Map<Long, LinkEntry> getLinkEntryMap() {
        return linkEntryMap;
    }

    public void setLinkEntryMap(Map<Long, LinkEntry> linkEntryMap) {
        this.linkEntryMap = linkEntryMap;
    }

    /**
     * Adds a row found to the search result of its bill type (by the bill's head table id): its
     * bill, and the row under its table, whose entity key is entryKey.
     */
    public static void addTableBillId(Map<Long, SearchLinkBill> tableBills, BFRowId rowId, String entryKey) {
        // Results are grouped by the bill's head table id, so rows of different bill types never
        // mix, while rows of one bill found in several tables share one result.
        SearchLinkBill bill = tableBills.computeIfAbsent(rowId.getMainTableId(), k -> new SearchLinkBill());
        bill.billIdList.add(rowId.getBillId());
        // One entity key is kept per table id, and a later row of the same table overwrites it
        // with its own entryKey.
        bill.entryTableMap.put(rowId.getTableId(), entryKey);
        // Sets drop a bill or a row that is found twice.
        bill.linkEntryMap.computeIfAbsent(rowId.getTableId(), k -> new LinkEntry()).entryIdList.add(rowId.getEntryId());
    }

    /** The rows found in one table of the bills. */
    public static class LinkEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        private HashSet<Long> entryIdList = new HashSet<>();

        public HashSet<Long> getEntryIdList() {
            return entryIdList;
        }

        public void setEntryIdList(HashSet<Long> entryIdList) {
            this.entryIdList = entryIdList;
        }
    }
}
