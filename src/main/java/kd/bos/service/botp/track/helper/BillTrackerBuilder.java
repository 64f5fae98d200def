package kd.bos.service.botp.track.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.bizentity.BillTracker;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.bizentity.Sheets;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Keeps the bill trackers (which target bill is linked to which source bill) in step with the
 * links of the target bills handled by an operation. The batches of all link items add the
 * current sheets of their bills (addSheets; a bill handled without links, e.g. deleted, with
 * addBillIds); once all are in, buildBillTrackers compares the links with the bill trackers saved
 * and puts the ones to add and to delete into the tracker result. Safe to share between batches.
 */
public class BillTrackerBuilder {

    private BFTrackerContext trackerContext;

    private BFTrackerDbService dbService;

    /** Target bill id, then the source bills it links to (head table id, bill id). */
    private Map<Long, Set<SourceBill>> currLinks = new LinkedHashMap<>();

    private Set<Long> histSrcMainTableIds = new HashSet<>();

    private Set<Long> histSrcBillIds = new HashSet<>();

    private Long tMainTableId;

    public BillTrackerBuilder(BFTrackerContext trackerContext, BFTrackerDbService dbService) {
        this.trackerContext = trackerContext;
        this.dbService = dbService;
    }

    /**
     * Records the target bills of the sheets and the source bills their rows come from.
     */
    public synchronized void addSheets(Sheets sheets) {
        if (sheets == null) {
            return;
        }
        for (Sheet sheet : sheets.values()) {
            addSheet(sheet);
        }
    }

    public synchronized void addSheet(Sheet sheet) {
        // The entry is created even when no row has a source bill, so the bill's saved trackers
        // are still compared, and with no links all of them are deleted.
        Set<SourceBill> sourceBills = currLinks.computeIfAbsent(sheet.getBillId(), k -> new LinkedHashSet<>());
        for (Row row : sheet.getRows().values()) {
            // A row without a source id or source bill id adds no link.
            if (row.getSId() == null || row.getSId().getBillId() == null) {
                continue;
            }
            // The target head table id is taken from the first row that has an id. Later rows
            // never change it.
            if (tMainTableId == null && row.getId() != null) {
                tMainTableId = row.getId().getMainTableId();
            }
            sourceBills.add(new SourceBill(row.getSId().getMainTableId(), row.getSId().getBillId()));
        }
    }

    /**
     * Records target bills handled (their saved bill trackers are compared too, with no links if
     * no sheet adds any).
     */
    public synchronized void addBillIds(Collection<?> tBillIds) {
        for (Object billId : tBillIds) {
            Long id = SheetSync.toLong(billId);
            if (id != null) {
                currLinks.computeIfAbsent(id, k -> new LinkedHashSet<>());
            }
        }
    }

    /**
     * Records source bills the target bills were linked to before (from their snapshots), so that
     * the saved bill trackers are looked up by them as well.
     */
    public synchronized void addHistSourceBills(Collection<Long> sMainTableIds, Collection<Long> sBillIds) {
        if (sMainTableIds != null) {
            histSrcMainTableIds.addAll(sMainTableIds);
        }
        if (sBillIds != null) {
            histSrcBillIds.addAll(sBillIds);
        }
    }

    /**
     * Compares the recorded links with the saved bill trackers of the recorded target bills: a
     * link with no tracker gets a new one (trackerResult.getNewBillTrackers()), a tracker with no
     * link is deleted (getDelBillTrackerIds(), getDelBillTrackers()). The recorded state is then
     * cleared, so the builder can be used for the next round.
     */
    public synchronized void buildBillTrackers(BFTrackerResult trackerResult) {
        // With nothing recorded, no trackers are read and the result is untouched. The historical
        // source ids stay recorded for the next round.
        if (currLinks.isEmpty()) {
            return;
        }
        Long targetMainTableId = getTargetMainTableId();
        DynamicObjectType billTrackerType = trackerContext.getTrackerTypes().getBillTrackerType();
        // Copies are used because the recorded sets are cleared at the end. The source ids of
        // current and historical links are unioned, so the lookup also returns trackers of links
        // that no longer exist.
        Set<Long> sMainTableIds = new HashSet<>(histSrcMainTableIds);
        Set<Long> sBillIds = new HashSet<>(histSrcBillIds);
        for (Set<SourceBill> sourceBills : currLinks.values()) {
            for (SourceBill sourceBill : sourceBills) {
                sMainTableIds.add(sourceBill.mainTableId);
                sBillIds.add(sourceBill.billId);
            }
        }
        Long[] tBillIds = currLinks.keySet().toArray(new Long[0]);
        List<Object> savedTrackers = dbService.readBillTracker(sMainTableIds, sBillIds, targetMainTableId, tBillIds);

        Map<Long, Set<SourceBill>> found = new LinkedHashMap<>();
        List<BillTracker> delTrackers = new ArrayList<>();
        for (Object obj : savedTrackers) {
            BillTracker tracker = BillTracker.of((DynamicObject) obj);
            SourceBill sourceBill = new SourceBill(tracker.getSTableId(), tracker.getSBillId());
            // A saved tracker is kept only if its exact (table, bill) pair is a current link of
            // its target bill. Any other tracker the lookup returns is deleted, including one
            // whose target bill was not recorded.
            Set<SourceBill> links = currLinks.get(tracker.getTBillId());
            Set<SourceBill> foundLinks = found.computeIfAbsent(tracker.getTBillId(), k -> new HashSet<>());
            // A second tracker of the same link is a duplicate and goes too.
            if (links != null && links.contains(sourceBill) && foundLinks.add(sourceBill)) {
                continue;
            }
            delTrackers.add(tracker);
        }
        List<BillTracker> newTrackers = new ArrayList<>();
        for (Map.Entry<Long, Set<SourceBill>> entry : currLinks.entrySet()) {
            Set<SourceBill> foundLinks = found.get(entry.getKey());
            for (SourceBill sourceBill : entry.getValue()) {
                // Example: current links {10: (1,100), (1,101)}; saved trackers for target 10 are
                // (1,100) twice and (1,102). One (1,100) is kept and the second is deleted.
                // (1,102) is deleted and (1,101) is created.
                if (foundLinks == null || !foundLinks.contains(sourceBill)) {
                    newTrackers.add(BillTracker.create(billTrackerType, sourceBill.mainTableId, sourceBill.billId,
                            targetMainTableId, entry.getKey()));
                }
            }
        }
        // Builders may share one result, so it is locked while filling. The builder lock is
        // already held, so the lock order is always builder, then result.
        synchronized (trackerResult) {
            trackerResult.getNewBillTrackers().addAll(newTrackers);
            for (BillTracker tracker : delTrackers) {
                trackerResult.getDelBillTrackerIds().add(tracker.getId());
                trackerResult.getDelBillTrackers().add(tracker);
            }
        }
        // The recorded state is cleared only after the result is filled. If the tracker read
        // throws, the recorded state stays as it was.
        currLinks.clear();
        histSrcMainTableIds.clear();
        histSrcBillIds.clear();
    }

    /**
     * This runs when no row supplied an id, for example when only addBillIds was called. The
     * loaded value is cached in tMainTableId.
     */
    private Long getTargetMainTableId() {
        if (tMainTableId == null) {
            String entityNumber = trackerContext.getTargetMainType().getName();
            tMainTableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
        }
        return tMainTableId;
    }

    /**
     * A link is identified by both ids together. Objects.equals lets either id be null.
     */
    private static final class SourceBill {
        private final Long mainTableId;
        private final Long billId;

        SourceBill(Long mainTableId, Long billId) {
            this.mainTableId = mainTableId;
            this.billId = billId;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SourceBill)) {
                return false;
            }
            SourceBill other = (SourceBill) obj;
            return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mainTableId, billId);
        }
    }
}
