// Stand-in for the host platform's class: the view of the list of a bill type (the show
// parameter's billFormId); the user's selection is its selected rows.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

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
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
