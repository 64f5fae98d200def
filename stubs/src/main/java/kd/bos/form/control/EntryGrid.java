// Stand-in for the host platform's class: the grid of an entry of a form's page (see
// AbstractGrid): its columns (a control per field of the entry), its page size and page. A grid paged on the server (split page) holds only the rows of
// its current page in the model; showing it (bindData) fetches that page with onFetchPageData, as
// does a user's move to another page (fetchPage) or a new page size (setPageRows). The columns it
// lays out are those of the user's saved column configuration (GridConfigDAO) that name a field
// of the entry, else all fields of the entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.userconfig.GridConfigDAO;

public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private boolean splitPage;
    private int pageRow = 20;
    private List<Control> items;

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRows(int rows) {
        this.pageRow = rows;
    }

    public void setPageIndex(int pageIndex) {
        getEntryState().setCurrentPageIndex(pageIndex);
    }

    /** The columns: a control per field of the entry, keyed by the field's key. */
    public List<Control> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            EntityType entry = getModel().getDataEntityType().getAllEntities().get(getEntryKey());
            if (entry != null) {
                entry.getProperties().forEach(prop -> {
                    Control column = new Control();
                    column.setKey(prop.getName());
                    items.add(column);
                });
            }
        }
        return items;
    }

    /** The keys of the columns shown, in order (see the top of the file). */
    public List<String> getColumnKeys() {
        List<String> fields = new ArrayList<>();
        getItems().forEach(column -> fields.add(column.getKey()));
        List<GridConfigurationRow> config = new GridConfigDAO().loadGridConfig(getView().getFormShowParameter().getFormId(), getKey());
        if (config == null) {
            return fields;
        }
        List<String> keys = new ArrayList<>();
        addColumnKeys(config, fields, keys);
        return keys;
    }

    private static void addColumnKeys(List<GridConfigurationRow> rows, List<String> fields, List<String> keys) {
        for (GridConfigurationRow row : rows) {
            if (!row.isHide() && fields.contains(row.getFieldKey())) {
                keys.add(row.getFieldKey());
            }
            addColumnKeys(row.getChildren(), fields, keys);
        }
    }

    /** Shows the entry's rows: a grid paged on the server fetches its current page. */
    public void bindData() {
        if (splitPage) {
            onFetchPageData(getEntryState().getCurrentPageIndex(), pageRow);
        }
    }

    /** The user moves to the page (from 1): it is fetched. */
    public void fetchPage(int pageIndex) {
        if (onFetchPageData(pageIndex, pageRow)) {
            setPageIndex(pageIndex);
        }
    }

    /** Puts the rows of the page into the model; true when it did. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }
}
