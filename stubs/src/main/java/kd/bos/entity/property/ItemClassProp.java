// Stand-in for the host platform's class: a reference field whose basedata type is chosen by
// another field of the row (its type field).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    /** The key of the field that names the basedata type. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
