// Stand-in for the host platform's class: a field that takes one of a list of values.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
