// Stand-in for the host platform's class: the user's options of a list.
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean mergeRow;

    /** Whether the entry rows of a bill are shown merged into one row. */
    public boolean isMergeRow() {
        return mergeRow;
    }

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
