// Stand-in for the host platform's class: the bill status field (A saved, B submitted, C audited).
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
        setDefaultValue("A");
    }
}
