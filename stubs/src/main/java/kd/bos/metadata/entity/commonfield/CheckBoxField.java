// Stand-in for the host platform's class: a designed check box field (its show style too).
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
    private int showStyle;

    public void setDefValue(Boolean defValue) {
        super.setDefValue(defValue);
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }
}
