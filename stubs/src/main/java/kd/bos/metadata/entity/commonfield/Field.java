// Stand-in for the host platform's class: a designed field, with its default value.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private Object defValue;

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
