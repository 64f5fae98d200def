// Stand-in for the host platform's class: reads field values of the bills a page shows.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class OpFieldValueReader {
    private final IFormView view;

    private OpFieldValueReader(IFormView view) {
        this.view = view;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view);
    }

    /** The bill number of the bill with the key as the page shows it, or null when it cannot tell. */
    public String getBillNo(Object billId) {
        if (view instanceof IListView) {
            for (ListSelectedRow row : ((IListView) view).getSelectedRows()) {
                if (billId.equals(row.getPrimaryKeyValue()) && row.getBillNo() != null) {
                    return row.getBillNo();
                }
            }
            return null;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        MainEntityType type = view.getModel().getDataEntityType();
        if (bill == null || !billId.equals(bill.getPkValue()) || !(type instanceof BillEntityType)
                || ((BillEntityType) type).getBillNo() == null) {
            return null;
        }
        return bill.getString(((BillEntityType) type).getBillNo());
    }
}
