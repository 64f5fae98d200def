package kd.bos.service.botp.convert.group;

import java.util.Comparator;

/**
 * Orders the rows of one source bill as they stand in the bill: by entry sequence, then by
 * sub-entry sequence.
 */
public class SourceRowIdAndGroupKeyComparator implements Comparator<SourceRowIdAndGroupKey> {

    @Override
    public int compare(SourceRowIdAndGroupKey o1, SourceRowIdAndGroupKey o2) {
        SourceRowId id1 = o1.getSourceRowId();
        SourceRowId id2 = o2.getSourceRowId();
        // Ids are not compared. Rows with equal sequences tie here even when SourceRowId.equals
        // says they differ.
        int ret = Integer.compare(id1.getEntrySeq(), id2.getEntrySeq());
        if (ret != 0) {
            return ret;
        }
        return Integer.compare(id1.getSubEntrySeq(), id2.getSubEntrySeq());
    }
}
