// Stand-in for the host platform's class: shows a list in the mobile client: to pick rows from
// (look-up), the picking required or not, and which field shows the picked rows.
package kd.bos.list;

import kd.bos.entity.SelectedDisplayField;

public class MobileListShowParameter extends ListShowParameter {
    private boolean lookUp;
    private boolean mustInput;
    private SelectedDisplayField selectedDisplayField;

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setSelectedDisplayField(SelectedDisplayField selectedDisplayField) {
        this.selectedDisplayField = selectedDisplayField;
    }
}
