package kd.bos.service.botp.convert.group;

import java.util.List;

/**
 * A source row id with its group keys, one per grouping level (bill, entry, sub-entry), as read
 * before the rows themselves are loaded.
 */
public class SourceRowIdAndGroupKey {

    private final SourceRowId sourceRowId;

    private final List<SourceRowsGroupKey> groupKeys;

    /**
     * The list is kept as passed. Index i holds the key for grouping level i, which addSourceRow
     * follows one level at a time.
     */
    public SourceRowIdAndGroupKey(SourceRowId sourceRowId, List<SourceRowsGroupKey> groupKeys) {
        this.sourceRowId = sourceRowId;
        this.groupKeys = groupKeys;
    }

    public SourceRowId getSourceRowId() {
        return sourceRowId;
    }

    public List<SourceRowsGroupKey> getGroupKeys() {
        return groupKeys;
    }
}
