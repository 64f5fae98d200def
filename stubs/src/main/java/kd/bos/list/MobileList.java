// Stand-in for the host platform's class: a list control of a mobile page, showing a bill type's
// list as its show parameter says; it keeps what a plugin sets, and endSelect is the user's
// finishing a pick of rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;

public class MobileList extends Control {
    private final List<ListSelectedListener> listeners = new ArrayList<>();
    private boolean multi;
    private String billFormId;
    private ListShowParameter listShowParameter;
    private String primaryField;
    private String secondField;
    private String iconField;
    private boolean showModal;
    private int pageRow;
    private boolean showFrequent;

    public void addListSelectedListener(ListSelectedListener listener) {
        listeners.add(listener);
    }

    /** The user finished picking the rows: the listeners are called. */
    public void endSelect(ListSelectedRowCollection rows) {
        request(() -> {
            EndSelectEvent e = new EndSelectEvent(this, rows);
            new ArrayList<>(listeners).forEach(listener -> listener.endSelect(e));
        });
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public void setListShowParameter(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    public void setPrimaryField(String primaryField) {
        this.primaryField = primaryField;
    }

    public void setSecondField(String secondField) {
        this.secondField = secondField;
    }

    public void setIconField(String iconField) {
        this.iconField = iconField;
    }

    public void setShowModal(boolean showModal) {
        this.showModal = showModal;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setShowFrequent(boolean showFrequent) {
        this.showFrequent = showFrequent;
    }
}
