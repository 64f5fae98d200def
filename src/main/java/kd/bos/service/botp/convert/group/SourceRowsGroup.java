package kd.bos.service.botp.convert.group;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A tree of grouped source rows. The root (key null) holds one child per target bill, a bill group
 * holds one child per target entry row, and an entry group one child per target sub-entry row.
 * Every group holds all the source rows (and their ids) below it, in the order they were added.
 * <p>
 * In a push-and-save a bill group can be cut into slices of entry groups that go to separate
 * batches: {@link #splitSubList(int)} takes the next slice, whose start sequence is the position of
 * its first entry group in the whole bill, and which knows whether another slice follows.
 */
public class SourceRowsGroup {

    private final SourceRowsGroupKey groupKey;

    private final List<SourceRowsGroup> childGroupList = new ArrayList<>();

    /**
     * Holds the same children as childGroupList. The map finds a child by key and the list keeps
     * first-seen order, so both must change together.
     */
    private final Map<SourceRowsGroupKey, SourceRowsGroup> childGroupMap = new LinkedHashMap<>();

    private final List<DynamicObject> sourceRows = new ArrayList<>();

    private final List<SourceRowId> sourceRowIds = new ArrayList<>();

    /**
     * 目标单ID（单据级分组）
     */
    private Object targetBillId;

    /**
     * 首个分录分组在整单中的序号，从1开始；下推并保存时也是下一次切分的起点
     */
    private int startEntrySeq = 1;

    /**
     * 是否还有后续批次（分批的单据切片）
     */
    private boolean existNextBatch;

    public SourceRowsGroup(SourceRowsGroupKey groupKey) {
        this.groupKey = groupKey;
    }

    public SourceRowsGroupKey getGroupKey() {
        return groupKey;
    }

    public List<SourceRowsGroup> getChildGroupList() {
        return childGroupList;
    }

    public Map<SourceRowsGroupKey, SourceRowsGroup> getChildGroupMap() {
        return childGroupMap;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public List<SourceRowId> getSourceRowIds() {
        return sourceRowIds;
    }

    public Object getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Object targetBillId) {
        this.targetBillId = targetBillId;
    }

    public int getStartEntrySeq() {
        return startEntrySeq;
    }

    public void setStartEntrySeq(int startEntrySeq) {
        this.startEntrySeq = startEntrySeq;
    }

    public boolean isExistNextBatch() {
        return existNextBatch;
    }

    public void setExistNextBatch(boolean existNextBatch) {
        this.existNextBatch = existNextBatch;
    }

    /**
     * Adds a loaded source row: to this group and down the path of its group keys, one key per
     * level, making the child groups on first use.
     */
    public void addSourceRow(DynamicObject sourceRow, SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys) {
        addRow(sourceRow, sourceRowId, groupKeys, 0);
    }

    /**
     * Adds the id of a source row not loaded yet, down the path of its group keys; the row itself
     * is filled in later by {@link #fillSourceRow(Map)}.
     */
    public void addSourceRow(SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys) {
        addRow(null, sourceRowId, groupKeys, 0);
    }

    /**
     * The row and id are recorded at each level before descending, so every ancestor holds every
     * row below it. Level i uses groupKeys.get(i).
     */
    private void addRow(DynamicObject sourceRow, SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys, int level) {
        // In the ids-only pass the row is null and only the id is kept; fillSourceRow supplies
        // rows later.
        if (sourceRow != null) {
            sourceRows.add(sourceRow);
        }
        if (sourceRowId != null) {
            sourceRowIds.add(sourceRowId);
        }
        if (groupKeys == null || level >= groupKeys.size()) {
            return;
        }
        SourceRowsGroupKey childKey = groupKeys.get(level);
        SourceRowsGroup child = childGroupMap.get(childKey);
        if (child == null) {
            // Keys equal under SourceRowsGroupKey.equals share one child. Children keep the order
            // of their first row.
            child = new SourceRowsGroup(childKey);
            childGroupMap.put(childKey, child);
            childGroupList.add(child);
        }
        child.addRow(sourceRow, sourceRowId, groupKeys, level + 1);
    }

    /**
     * The number of target entry rows this group makes: for the root (and a batch root) the sum
     * over its bills; for a bill its entry groups, or one when it has none.
     */
    public int getEntryRowCount() {
        // Only the root has a null key. Example: bills with 3 entry groups and with none give 3 +
        // 1 = 4 rows.
        if (groupKey == null) {
            int count = 0;
            for (SourceRowsGroup child : childGroupList) {
                count += child.getEntryRowCount();
            }
            return count;
        }
        return childGroupList.isEmpty() ? 1 : childGroupList.size();
    }

    /**
     * Takes the next slice of at most maxCount entry groups of this bill, from the start sequence
     * on, and moves the start past it. The slice has this bill's key and target bill id, starts at
     * the old start sequence and knows whether entry groups remain. Returns null when none remain.
     */
    public SourceRowsGroup splitSubList(int maxCount) {
        // startEntrySeq is 1-based; a value below 1 starts at the first entry group.
        int fromIndex = startEntrySeq - 1;
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        // A bill with no entry groups gives null even on the first call.
        if (fromIndex >= childGroupList.size()) {
            return null;
        }
        // A maxCount of 0 or less takes everything that remains. Example: 10 groups with maxCount
        // 4 give slices 1-4, 5-8 and 9-10. Only the last has existNextBatch false, and a fourth
        // call gives null.
        int count = maxCount <= 0 ? childGroupList.size() - fromIndex : maxCount;
        int toIndex = Math.min(childGroupList.size(), fromIndex + count);

        SourceRowsGroup slice = new SourceRowsGroup(groupKey);
        slice.setTargetBillId(targetBillId);
        // The slice records where it began in the whole bill, not its own position 1.
        slice.setStartEntrySeq(fromIndex + 1);
        slice.setExistNextBatch(toIndex < childGroupList.size());
        // The slice shares these child objects with the bill. Clearing the slice's memory also
        // empties them for the bill.
        for (SourceRowsGroup child : childGroupList.subList(fromIndex, toIndex)) {
            slice.childGroupList.add(child);
            slice.childGroupMap.put(child.getGroupKey(), child);
            slice.sourceRows.addAll(child.getSourceRows());
            slice.sourceRowIds.addAll(child.getSourceRowIds());
        }
        // The next call continues right after this slice.
        startEntrySeq = toIndex + 1;
        return slice;
    }

    /**
     * Puts the loaded rows into this group and every group below it, by row id, in the order of
     * the ids; ids with no loaded row are left without a row.
     */
    public void fillSourceRow(Map<SourceRowId, DynamicObject> rows) {
        // Rows are rebuilt from the ids, so their order follows the ids and loaded rows added
        // earlier are dropped.
        sourceRows.clear();
        for (SourceRowId sourceRowId : sourceRowIds) {
            DynamicObject row = rows.get(sourceRowId);
            if (row != null) {
                sourceRows.add(row);
            }
        }
        for (SourceRowsGroup child : childGroupList) {
            child.fillSourceRow(rows);
        }
    }

    /**
     * Drops the loaded rows of this group and the groups below it, keeping the row ids.
     */
    public void clearSourceRow() {
        sourceRows.clear();
        for (SourceRowsGroup child : childGroupList) {
            child.clearSourceRow();
        }
    }

    /**
     * Drops everything this group and the groups below it hold.
     */
    public void clearMemory() {
        // Children are emptied before these lists. The key, target bill id and slice state are
        // kept.
        for (SourceRowsGroup child : childGroupList) {
            child.clearMemory();
        }
        childGroupList.clear();
        childGroupMap.clear();
        sourceRows.clear();
        sourceRowIds.clear();
    }
}
