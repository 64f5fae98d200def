// Stand-in for the host platform's class: a property holding a big integer (a long id) that is
// not a designed field, e.g. an entry row's bill id read from its parent-key column.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    public BigIntProp() {
    }
}
