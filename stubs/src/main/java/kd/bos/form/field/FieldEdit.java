// Stand-in for the host platform's class: the edit control of a field. It keeps, besides the
// control's own state, the rows of an entry field that were disabled one by one.
package kd.bos.form.field;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final Set<Integer> disabledRows = new TreeSet<>();
    private IDataModel model;

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** Enables or disables the field in one row of its entry. */
    public void setEnable(boolean enable, int row) {
        if (enable) {
            disabledRows.remove(row);
        } else {
            disabledRows.add(row);
        }
    }
}
