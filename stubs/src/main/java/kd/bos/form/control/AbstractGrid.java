// Stand-in for the host platform's class: a grid of a form's page; its state is the page of rows
// it shows.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    /** The paging state of a grid: the page it shows (from 1). */
    public static class GridState {
        private int currentPageIndex = 1;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }
    }
}
