// Stand-in for the host platform's class: one setting of the quantity-conversion action: the
// source quantity field and the quantity field it fills.
package kd.bos.entity;

public class UnitConvertDTO {
    private String srcQtyField;
    private String distQtyField;

    public String getSrcQtyField() {
        return srcQtyField;
    }

    public void setSrcQtyField(String srcQtyField) {
        this.srcQtyField = srcQtyField;
    }

    public String getDistQtyField() {
        return distQtyField;
    }

    public void setDistQtyField(String distQtyField) {
        this.distQtyField = distQtyField;
    }
}
