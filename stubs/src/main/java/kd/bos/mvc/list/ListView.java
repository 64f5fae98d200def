// Stand-in for the host platform's class: the view of the list of a bill type (the show
// parameter's billFormId); the user's selection is its selected rows. On opening, the list's
// plugins set its filters (setFilter, starting from the show parameter's filters); a list opened
// for given bills (link query ids) shows only those. Its rows are the bills that meet the filters,
// one per row of the entry its grid lists (BillList), if any; the user opens the bill of a row with
// showBill.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<QFilter> qFilters = new ArrayList<>();

    public ListView(FormShowParameter parameter) {
        super(parameter);
        // the list shows with the user's options: rows not merged unless the user merges them
        if (((ListShowParameter) parameter).getListUserOption() == null) {
            ((ListShowParameter) parameter).setListUserOption(new ListUserOption());
        }
    }

    @Override
    public String getEntityId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return billFormId != null ? billFormId : super.getEntityId();
    }

    @Override
    protected boolean loadData(FormDataModel model) {
        boolean created = super.loadData(model);
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        SetFilterEvent e = new SetFilterEvent(this);
        e.getQFilters().addAll(parameter.getListFilterParameter().getQFilters());
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        qFilters.addAll(e.getQFilters());
        if (!parameter.getLinkQueryPkIds().isEmpty()) {
            qFilters.add(new QFilter(model.getDataEntityType().getPrimaryKey().getName(), "in", parameter.getLinkQueryPkIds()));
        }
        return created;
    }

    /** The filters of the rows the list shows. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The list reads its rows whenever they are asked for (getCurrentListAllRowCollection): nothing to reload. */
    @Override
    public void refresh() {
    }

    /** The rows the list shows (see the top of the file), by bill and entry row. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        MainEntityType type = getModel().getDataEntityType();
        BillList billList = getControl("billlistap");
        String entry = billList == null ? "" : billList.getEntryEntity();
        String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "number";
        String pk = type.getPrimaryKey().getName();
        String fields = pk + ", " + billNo + (entry.isEmpty() ? "" : ", " + entry + ".id");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), type.getName(), fields,
                qFilters.toArray(new QFilter[0]), pk + (entry.isEmpty() ? "" : ", " + entry + ".seq"))) {
            for (Row data : ds) {
                ListSelectedRow row = new ListSelectedRow(data.get(0), !(data.get(0) instanceof String));
                row.setBillNo(data.getString(billNo));
                if (!entry.isEmpty()) {
                    row.setEntryEntityKey(entry);
                    row.setEntryPrimaryKeyValue(data.get(2));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The user opens the bill with the id from the list: the plugins' beforeShowBill, then its page. */
    public void showBill(Object pkId) {
        runRequest(() -> {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getEntityId());
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.EDIT);
            BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
            for (IFormPlugin plugin : getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeShowBill(e);
                }
            }
            showForm(parameter);
        });
    }
}
