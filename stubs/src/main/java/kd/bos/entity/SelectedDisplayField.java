// Stand-in for the host platform's class: which field a list shows for its picked rows.
package kd.bos.entity;

public class SelectedDisplayField {
    private String mainField;

    public void setMainField(String mainField) {
        this.mainField = mainField;
    }
}
