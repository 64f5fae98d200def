// Stand-in for the host platform's class: a grid of a form's page showing the rows of an entry
// (the control's key is the entry's key). Its state is the page of rows it shows and the rows the
// user selected (the first is the focused row, and the entry's current row). It keeps the rows
// locked against editing. entryRowClick, entryRowDoubleClick and hyperLinkClick are a user's
// clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private final GridState entryState = new GridState();
    private final Set<Integer> lockedRows = new TreeSet<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public GridState getEntryState() {
        return entryState;
    }

    /** The rows the user selected (grid row indexes, counted over all pages). */
    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /**
     * A user's selection of rows: the first becomes the focused row, and the entry's current row
     * when the page's data holds it.
     */
    public void selectRows(int... rows) {
        entryState.selectedRows = rows.clone();
        entryState.focusRow = rows.length == 0 ? -1 : rows[0];
        if (rows.length > 0 && getView() != null && rows[0] < getView().getModel().getEntryRowCount(getEntryKey())) {
            getView().getModel().setEntryCurrentRowIndex(getEntryKey(), rows[0]);
        }
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public boolean isRowLock(int row) {
        return lockedRows.contains(row);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** A user's click of a row: it is selected, then the listeners are called. */
    public void entryRowClick(int row) {
        request(() -> {
            selectRows(row);
            RowClickEvent e = new RowClickEvent(this, row);
            new ArrayList<>(rowClickListeners).forEach(listener -> listener.entryRowClick(e));
        });
    }

    public void entryRowDoubleClick(int row) {
        request(() -> {
            selectRows(row);
            RowClickEvent e = new RowClickEvent(this, row);
            new ArrayList<>(rowClickListeners).forEach(listener -> listener.entryRowDoubleClick(e));
        });
    }

    /** A user's click of the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        request(() -> {
            HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
            new ArrayList<>(hyperLinkClickListeners).forEach(listener -> listener.hyperLinkClick(e));
        });
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        hyperLinkClickListeners.clear();
    }

    /** The state of a grid: the page it shows (from 1), the focused row (-1 when none), the selected rows. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
