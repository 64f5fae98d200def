// Stand-in for the host platform's class: the load and change flags of a data entity, and the
// paging of its entries that are held a page at a time (the first row's index, the page size and
// the number of rows of all pages, by entry key).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
    private final Map<String, int[]> entryPages = new HashMap<>();
    private boolean fromDatabase;
    private boolean pushChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    private int[] entryPage(String entryKey) {
        return entryPages.computeIfAbsent(entryKey, k -> new int[3]);
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        entryPage(entryKey)[0] = startRowIndex;
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        entryPage(entryKey)[1] = pageSize;
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        entryPage(entryKey)[2] = rowCount;
    }

    public int getEntryRowCount(String entryKey) {
        return entryPage(entryKey)[2];
    }

    /** Whether the entity was loaded in pages (its entries partly); the stand-in loads entities whole. */
    public boolean isSplitPage() {
        return false;
    }
}
