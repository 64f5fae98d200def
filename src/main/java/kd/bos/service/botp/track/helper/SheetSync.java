package kd.bos.service.botp.track.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.RowLinkId;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.bizentity.Sheets;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WRuleItemId;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Compares the current links of target bills (the sheets built from the bills) with the snapshot
 * saved last time, and works out what is to be written back and what tracker records change.
 * <ol>
 * <li>createSnapshot: the snapshot records read (BFTrackerDbService.readSnapshot) as sheets;</li>
 * <li>syncRows: the links added, deleted and kept;</li>
 * <li>syncWRules and mergeWRules: the same for their write-back items, each item joined with its
 * snapshot item (WRule.mergeHistoryRow);</li>
 * <li>calcRealAmount: what each item is to write now, given what it wrote last time;</li>
 * <li>syncEntryTrackers: the tracker and write-back snapshot records to add and delete, so that
 * the snapshot holds the current links and values once saved.</li>
 * </ol>
 */
public class SheetSync {

    private static final Log log = LogFactory.getLog(SheetSync.class);

    private SheetSync() {
    }

    /**
     * Compares the links of each bill: a link only in the current sheets is added, one only in the
     * snapshot is deleted, one in both is kept (edit: current row, snapshot row). Bills missing
     * from either side count as having no links there. Either argument may be null.
     */
    public static AED<Row> syncRows(Sheets sheets, Sheets snapshot) {
        AED<Row> aed = new AED<>();
        // Current bills come first, then snapshot-only ones, each once.
        Set<Long> billIds = new LinkedHashSet<>();
        if (sheets != null) {
            billIds.addAll(sheets.keySet());
        }
        if (snapshot != null) {
            billIds.addAll(snapshot.keySet());
        }
        for (Long billId : billIds) {
            Sheet currSheet = sheets == null ? null : sheets.get(billId);
            Sheet snapSheet = snapshot == null ? null : snapshot.get(billId);
            // Empty maps stand in for a missing sheet, so both loops still run.
            Map<RowLinkId, Row> currRows = currSheet == null ? new LinkedHashMap<>() : currSheet.getRows();
            Map<RowLinkId, Row> snapRows = snapSheet == null ? new LinkedHashMap<>() : snapSheet.getRows();
            for (Map.Entry<RowLinkId, Row> entry : currRows.entrySet()) {
                // Links match on RowLinkId (source row plus target entry). Pointing a target entry
                // at another source row therefore shows as one delete plus one add.
                Row snapRow = snapRows.get(entry.getKey());
                if (snapRow == null) {
                    aed.getAddList().add(entry.getValue());
                } else {
                    // SheetBuilder.createWRules and syncEntryTrackers rely on the order (current,
                    // snapshot); both read item1 as the current row.
                    aed.getEditList().add(new Tuple<>(entry.getValue(), snapRow));
                }
            }
            for (Map.Entry<RowLinkId, Row> entry : snapRows.entrySet()) {
                if (!currRows.containsKey(entry.getKey())) {
                    aed.getDeleteList().add(entry.getValue());
                }
            }
        }
        return aed;
    }

    /**
     * The write-back items of the compared links: all items of an added link are added, all items
     * of a deleted link deleted; for a kept link the items are compared by rule version and item,
     * in both giving an edit (current item, snapshot item).
     */
    public static AED<WRule> syncWRules(AED<Row> aedRows) {
        AED<WRule> aed = new AED<>();
        for (Row row : aedRows.getAddList()) {
            aed.getAddList().addAll(row.getWrules().values());
        }
        for (Row row : aedRows.getDeleteList()) {
            aed.getDeleteList().addAll(row.getWrules().values());
        }
        for (Tuple<Row, Row> tuple : aedRows.getEditList()) {
            Map<WRuleItemId, WRule> currRules = tuple.item1.getWrules();
            Map<WRuleItemId, WRule> snapRules = tuple.item2.getWrules();
            for (Map.Entry<WRuleItemId, WRule> entry : currRules.entrySet()) {
                // Items match on rule version and item id. An item under a new rule version is an
                // add, and the old version's item is a delete.
                WRule snapRule = snapRules.get(entry.getKey());
                if (snapRule == null) {
                    aed.getAddList().add(entry.getValue());
                } else {
                    aed.getEditList().add(new Tuple<>(entry.getValue(), snapRule));
                }
            }
            for (Map.Entry<WRuleItemId, WRule> entry : snapRules.entrySet()) {
                if (!currRules.containsKey(entry.getKey())) {
                    aed.getDeleteList().add(entry.getValue());
                }
            }
        }
        return aed;
    }

    /**
     * Each compared item joined with its snapshot item (WRule.mergeHistoryRow): deleted items
     * first, then kept ones, then added ones.
     */
    public static List<WRule> mergeWRules(AED<WRule> aedWRule) {
        List<WRule> wRules = new ArrayList<>(aedWRule.getDeleteList().size() + aedWRule.getEditList().size()
                + aedWRule.getAddList().size());
        for (WRule snapWRule : aedWRule.getDeleteList()) {
            wRules.add(WRule.mergeHistoryRow(null, snapWRule));
        }
        for (Tuple<WRule, WRule> tuple : aedWRule.getEditList()) {
            wRules.add(WRule.mergeHistoryRow(tuple.item1, tuple.item2));
        }
        for (WRule currWRule : aedWRule.getAddList()) {
            wRules.add(WRule.mergeHistoryRow(currWRule, null));
        }
        return wRules;
    }

    /**
     * Works out, for each merged item, what to write to each of its source rows now
     * (executeSourceRows): for an Add or Subtract item the current value less the value written
     * last time (so a re-saved bill writes only its change, and a deleted link takes back all it
     * wrote), with rows whose value did not change left out; for a Cover item the current cover
     * value of each row it still writes to (a Cover write cannot be taken back). Each execute row's
     * realVal is the value the target row writes to that source row after this operation. Items
     * whose rule version is not among allRuleVers are not executed.
     */
    public static void calcRealAmount(Map<Long, WRuleCompiler> allRuleVers, List<WRule> wRules) {
        for (WRule wRule : wRules) {
            // Cleared first, so running again on the same items does not pile up execute rows.
            wRule.getExecuteSourceRows().clear();
            WRuleCompiler ruleCompiler = allRuleVers == null ? null : allRuleVers.get(wRule.getRuleVerId());
            WRuleItemCompiler itemCompiler = ruleCompiler == null ? null : ruleCompiler.getItems().get(wRule.getRuleItemId());
            // Items whose version is missing are only logged; they get no execute rows.
            if (itemCompiler == null) {
                log.info(String.format("SheetSync.calcRealAmount: rule version %s item %s not loaded, not written back",
                        wRule.getRuleVerId(), wRule.getRuleItemId()));
                continue;
            }
            WriteBackType writeBackType = itemCompiler.getItem().getWriteBackType();
            // This is the union of current and past source rows. A row only in history reaches the
            // else branch with currVal 0 and gives back what it wrote.
            Set<RowId> sIds = new LinkedHashSet<>(wRule.getCurrSourceRows().keySet());
            sIds.addAll(wRule.getHistorySourceRows().keySet());
            for (RowId sId : sIds) {
                WSRow currRow = wRule.getCurrSourceRows().get(sId);
                WSRow histRow = wRule.getHistorySourceRows().get(sId);
                WSRow execRow = new WSRow();
                execRow.setSId(sId);
                if (writeBackType == WriteBackType.Cover) {
                    // Source rows dropped from a Cover item get nothing. For Cover rows Val is 0
                    // and realVal stays unset.
                    if (currRow == null) {
                        continue;
                    }
                    execRow.setVal(BigDecimal.ZERO);
                    execRow.setCVal(currRow.getCVal());
                } else {
                    BigDecimal currVal = currRow == null ? BigDecimal.ZERO : currRow.getVal();
                    BigDecimal histVal = histRow == null ? BigDecimal.ZERO : histRow.getVal();
                    // Example: 100 written last time and 60 now gives an execute value of -40 with
                    // realVal 60. A deleted link gives 0 - 100 = -100.
                    BigDecimal realAmount = currVal.subtract(histVal);
                    // Compared by signum, so 5.0 against 5.00 counts as unchanged.
                    if (realAmount.signum() == 0) {
                        continue;
                    }
                    execRow.setVal(realAmount);
                    execRow.setRealVal(currVal);
                }
                wRule.getExecuteSourceRows().put(sId, execRow);
            }
        }
    }

    // ------------------------------------------------------------------ snapshot records

    /**
     * The snapshot records of target bills (by target bill id, as BFTrackerDbService.readSnapshot
     * gives them) as sheets: one row per record with its tracker id, its write-back items from the
     * record's entry (each source row with the value written and its record id). Head table ids
     * are looked up through the db service.
     */
    public static Sheets createSnapshot(Map<Long, List<DynamicObject>> snapshotObjs, TrackerTypes trackerTypes,
            BFTrackerDbService dbService) {
        Sheets snapshot = new Sheets();
        // Null input gives an empty Sheets.
        if (snapshotObjs == null) {
            return snapshot;
        }
        DynamicProperty wbEntryProp = trackerTypes.getSS_wbEntryProp();
        DynamicProperty sTableIdProp = trackerTypes.getSS_sTableIdProp();
        DynamicProperty sBillIdProp = trackerTypes.getSS_sBillIdProp();
        DynamicProperty sIdProp = trackerTypes.getSS_sIdProp();
        DynamicProperty tTableIdProp = trackerTypes.getSS_tTableIdProp();
        DynamicProperty tIdProp = trackerTypes.getSS_tIdProp();
        DynamicProperty verIdProp = trackerTypes.getSE_ruleVerIdProp();
        DynamicProperty itemIdProp = trackerTypes.getSE_ruleItemIdProp();
        DynamicProperty wbSTableIdProp = trackerTypes.getSE_sTableIdProp();
        DynamicProperty wbSBillIdProp = trackerTypes.getSE_sBillIdProp();
        DynamicProperty wbSIdProp = trackerTypes.getSE_sIdProp();
        DynamicProperty valueProp = trackerTypes.getSE_writeValueProp();
        for (Map.Entry<Long, List<DynamicObject>> entry : snapshotObjs.entrySet()) {
            // A bill with an empty record list still gets a sheet with no rows, which syncRows
            // treats like no links.
            Sheet sheet = snapshot.getOrCreate(entry.getKey());
            for (DynamicObject obj : entry.getValue()) {
                Long tTableId = toLong(tTableIdProp.getValue(obj));
                Long sTableId = toLong(sTableIdProp.getValue(obj));
                Row row = new Row();
                row.setTrackerId(toLong(obj.getPkValue()));
                row.setId(new RowId(dbService.loadMainTableId(tTableId), entry.getKey(), tTableId,
                        toLong(tIdProp.getValue(obj))));
                row.setSId(new RowId(dbService.loadMainTableId(sTableId), toLong(sBillIdProp.getValue(obj)), sTableId,
                        toLong(sIdProp.getValue(obj))));
                // Without a write-back entry property, rows come back with no items.
                DynamicObjectCollection wbRows = wbEntryProp == null ? null
                        : (DynamicObjectCollection) wbEntryProp.getValue(obj);
                if (wbRows != null) {
                    for (DynamicObject wbRow : wbRows) {
                        WRuleItemId itemId = new WRuleItemId(toLong(verIdProp.getValue(wbRow)),
                                toLong(itemIdProp.getValue(wbRow)));
                        // Several records of the same item collect under one WRule, whose value is
                        // the sum of their values.
                        WRule wRule = row.getWrules().get(itemId);
                        if (wRule == null) {
                            wRule = new WRule();
                            wRule.setRuleVerId(itemId.getVerId());
                            wRule.setRuleItemId(itemId.getItemId());
                            row.getWrules().put(itemId, wRule);
                        }
                        Long wbSTableId = toLong(wbSTableIdProp.getValue(wbRow));
                        WSRow wsRow = new WSRow();
                        wsRow.setSId(new RowId(dbService.loadMainTableId(wbSTableId), toLong(wbSBillIdProp.getValue(wbRow)),
                                wbSTableId, toLong(wbSIdProp.getValue(wbRow))));
                        // A null or blank value reads as 0.
                        wsRow.setVal(toDecimal(valueProp.getValue(wbRow)));
                        // realVal equals the value, since the snapshot holds what was last
                        // written.
                        wsRow.setRealVal(wsRow.getVal());
                        // The record id lets syncEntryTrackers reuse or delete this record.
                        wsRow.setWbSnapId(toLong(wbRow.getPkValue()));
                        wRule.getCurrSourceRows().put(wsRow.getSId(), wsRow);
                        wRule.setVal(wRule.getVal().add(wsRow.getVal()));
                    }
                }
                sheet.getRows().put(row.getLinkId(), row);
            }
        }
        return snapshot;
    }

    /**
     * Puts into the tracker result the tracker records (botp_snapshot_tc) and write-back snapshot
     * records (botp_snapshot_wb) that make the saved snapshot match the current links: an added
     * link gets a new tracker record and records of what its items write; a deleted link's records
     * are deleted (the tracker records also listed as deleted objects, for the link log); a kept
     * link keeps its tracker record, and its write-back records are replaced when what it writes
     * changed. operate is stored with each new write-back record (the operation that wrote it).
     */
    public static void syncEntryTrackers(BFTrackerContext trackerContext, AED<Row> aedRows, BFTrackerResult trackerResult) {
        TrackerTypes trackerTypes = trackerContext.getTrackerTypes();
        // A null operation type is stored as an empty string.
        String operate = trackerContext.getOpType() == null ? "" : trackerContext.getOpType().name();
        List<DynamicObject> newEntryTrackers = new ArrayList<>();
        List<DynamicObject> newWBSnaps = new ArrayList<>();
        List<Long> delEntryTrackerIds = new ArrayList<>();
        List<DynamicObject> delEntryTrackers = new ArrayList<>();
        List<Long> delWBSnapIds = new ArrayList<>();
        for (Row row : aedRows.getAddList()) {
            long trackerId = DBServiceHelper.genGlobalLongId();
            // Set on the row so later steps using the row know the new id.
            row.setTrackerId(trackerId);
            newEntryTrackers.add(createEntryTracker(trackerTypes, row, trackerId));
            newWBSnaps.addAll(createWBSnaps(trackerTypes, row, trackerId, operate));
        }
        for (Row row : aedRows.getDeleteList()) {
            // A snapshot row without a tracker id has no tracker record to delete, but its
            // write-back records are still deleted.
            if (row.getTrackerId() != null) {
                delEntryTrackerIds.add(row.getTrackerId());
                delEntryTrackers.add(createEntryTracker(trackerTypes, row, row.getTrackerId()));
            }
            delWBSnapIds.addAll(getWBSnapIds(row));
        }
        for (Tuple<Row, Row> tuple : aedRows.getEditList()) {
            Row currRow = tuple.item1;
            Row snapRow = tuple.item2;
            // A kept link reuses the snapshot's tracker id; a new tracker record is made only when
            // it has none.
            Long trackerId = snapRow.getTrackerId();
            if (trackerId == null) {
                trackerId = DBServiceHelper.genGlobalLongId();
                newEntryTrackers.add(createEntryTracker(trackerTypes, currRow, trackerId));
            }
            currRow.setTrackerId(trackerId);
            // Unchanged writes keep their record ids on the current row and write nothing. Any
            // change deletes all of the link's write-back records and writes new ones.
            if (sameWrites(currRow, snapRow)) {
                copyWBSnapIds(snapRow, currRow);
            } else {
                delWBSnapIds.addAll(getWBSnapIds(snapRow));
                newWBSnaps.addAll(createWBSnaps(trackerTypes, currRow, trackerId, operate));
            }
        }
        // Results are built locally and appended under the result's lock, so calls on several
        // threads can share one result.
        synchronized (trackerResult) {
            trackerResult.getNewEntryTrackers().addAll(newEntryTrackers);
            trackerResult.getNewWBSnaps().addAll(newWBSnaps);
            trackerResult.getDelEntryTrackerIds().addAll(delEntryTrackerIds);
            trackerResult.getDelEntryTrackers().addAll(delEntryTrackers);
            trackerResult.getDelWBSnapIds().addAll(delWBSnapIds);
        }
    }

    /**
     * A tracker record (of the entry tracker type) of the link row.
     */
    public static DynamicObject createEntryTracker(TrackerTypes trackerTypes, Row row, Long trackerId) {
        DynamicObjectType type = trackerTypes.getEntryTrackerType();
        DynamicObject obj = new DynamicObject(type);
        // The record's primary key is the tracker id, which is what links write-back records to
        // it.
        type.getPrimaryKey().setValue(obj, trackerId);
        trackerTypes.getTC_sTableIdProp().setValue(obj, row.getSId().getTableId());
        trackerTypes.getTC_sBillIdProp().setValue(obj, row.getSId().getBillId());
        trackerTypes.getTC_sIdProp().setValue(obj, row.getSId().getEntryId());
        trackerTypes.getTC_tTableIdProp().setValue(obj, row.getId().getTableId());
        trackerTypes.getTC_tBillIdProp().setValue(obj, row.getId().getBillId());
        trackerTypes.getTC_tIdProp().setValue(obj, row.getId().getEntryId());
        return obj;
    }

    /**
     * The write-back snapshot records (of the write-back item type) of what the link row's items
     * write, under the tracker record's id; each row gets its new record id.
     */
    public static List<DynamicObject> createWBSnaps(TrackerTypes trackerTypes, Row row, Long trackerId, String operate) {
        List<DynamicObject> objs = new ArrayList<>();
        DynamicObjectType type = trackerTypes.getWbItemType();
        DynamicProperty trackerIdProp = trackerTypes.getWB_trackerIdProp();
        DynamicProperty seqProp = trackerTypes.getWB_seqProp();
        DynamicProperty operateProp = trackerTypes.getWB_operateProp();
        // seq restarts at 1 for each link row and numbers its records across all items.
        int seq = 0;
        for (WRule wRule : row.getWrules().values()) {
            for (WSRow wsRow : wRule.getCurrSourceRows().values()) {
                long id = DBServiceHelper.genGlobalLongId();
                DynamicObject obj = new DynamicObject(type);
                type.getPrimaryKey().setValue(obj, id);
                // Skipped when the tracker id property is the primary key itself, so the record's
                // own id is not overwritten.
                if (trackerIdProp != null && trackerIdProp != type.getPrimaryKey()) {
                    trackerIdProp.setValue(obj, trackerId);
                }
                if (seqProp != null) {
                    seqProp.setValue(obj, ++seq);
                }
                trackerTypes.getWB_ruleVerIdProp().setValue(obj, wRule.getRuleVerId());
                trackerTypes.getWB_ruleItemIdProp().setValue(obj, wRule.getRuleItemId());
                if (operateProp != null) {
                    operateProp.setValue(obj, operate);
                }
                trackerTypes.getWB_sTableIdProp().setValue(obj, wsRow.getSId().getTableId());
                trackerTypes.getWB_sBillIdProp().setValue(obj, wsRow.getSId().getBillId());
                trackerTypes.getWB_sIdProp().setValue(obj, wsRow.getSId().getEntryId());
                // The value stored is the current value, not the change computed by
                // calcRealAmount.
                trackerTypes.getWB_writeValueProp().setValue(obj, wsRow.getVal());
                // Kept on the row so a later sameWrites or delete can find this record.
                wsRow.setWbSnapId(id);
                objs.add(obj);
            }
        }
        return objs;
    }

    private static List<Long> getWBSnapIds(Row row) {
        List<Long> ids = new ArrayList<>();
        for (WRule wRule : row.getWrules().values()) {
            for (WSRow wsRow : wRule.getCurrSourceRows().values()) {
                // Rows never saved have no record id and are skipped.
                if (wsRow.getWbSnapId() != null) {
                    ids.add(wsRow.getWbSnapId());
                }
            }
        }
        return ids;
    }

    /**
     * True when both rows write the same values to the same source rows through the same items.
     */
    private static boolean sameWrites(Row currRow, Row snapRow) {
        if (!currRow.getWrules().keySet().equals(snapRow.getWrules().keySet())) {
            return false;
        }
        for (Map.Entry<WRuleItemId, WRule> entry : currRow.getWrules().entrySet()) {
            Map<RowId, WSRow> currRows = entry.getValue().getCurrSourceRows();
            Map<RowId, WSRow> snapRows = snapRow.getWrules().get(entry.getKey()).getCurrSourceRows();
            // Keys are copied into HashSets so the comparison ignores map type and order.
            if (!new HashSet<>(currRows.keySet()).equals(new HashSet<>(snapRows.keySet()))) {
                return false;
            }
            for (Map.Entry<RowId, WSRow> rowEntry : currRows.entrySet()) {
                WSRow snapWSRow = snapRows.get(rowEntry.getKey());
                // A missing record id forces a rewrite. stripTrailingZeros makes 5.0 and 5.00
                // equal, which BigDecimal.equals alone would not.
                if (snapWSRow.getWbSnapId() == null
                        || !Objects.equals(rowEntry.getValue().getVal().stripTrailingZeros(),
                                snapWSRow.getVal().stripTrailingZeros())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs only after sameWrites returned true, so every lookup in snapRow hits.
     */
    private static void copyWBSnapIds(Row snapRow, Row currRow) {
        for (Map.Entry<WRuleItemId, WRule> entry : currRow.getWrules().entrySet()) {
            WRule snapRule = snapRow.getWrules().get(entry.getKey());
            for (Map.Entry<RowId, WSRow> rowEntry : entry.getValue().getCurrSourceRows().entrySet()) {
                rowEntry.getValue().setWbSnapId(snapRule.getCurrSourceRows().get(rowEntry.getKey()).getWbSnapId());
            }
        }
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // A reference value reads as its primary key.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Other numbers are truncated by longValue, so 12.9 gives 12. Anything else is parsed from
        // its text, and non-numeric text throws NumberFormatException.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Blank text reads as 0; any other text must be a valid decimal or NumberFormatException
        // is thrown.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
