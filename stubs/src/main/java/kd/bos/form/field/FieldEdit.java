// Stand-in for the host platform's class: the edit control of a field. Enabling it row by row
// changes nothing that the stand-in host shows.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * setEnable does nothing in this stub, while the platform enables or disables the field in that
 * row.
 */
public class FieldEdit extends Control {
    public void setModel(IDataModel model) {
    }

    /** Enables or disables the field in one row of its entry. */
    public void setEnable(boolean enable, int row) {
    }
}
