// Stand-in for the host platform's interface: the view of a list of bills.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** The rows the user selected. */
    ListSelectedRowCollection getSelectedRows();

    /** Shows the list's rows anew. */
    void refresh();
}
