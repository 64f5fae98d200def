// Stand-in for the host platform's class: a designed field of an entity; its alias is its column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.validate.IValidatorHanlder;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle, IValidatorHanlder {
    private boolean mustInput;

    public FieldProp() {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The value a new row gets (the designer's name for the default value). */
    public void setDefValue(Object defValue) {
        setDefaultValue(defValue);
    }
}
