// Stand-in for the host platform's class: the bill type field of a bill (basedata bos_billtype).
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
    public BillTypeProp() {
        setBaseEntityId("bos_billtype");
    }
}
