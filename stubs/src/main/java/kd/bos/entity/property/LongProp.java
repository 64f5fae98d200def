// Stand-in for the host platform's class: a long integer property (keys and ids).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.validate.IValidatorHanlder;

public class LongProp extends DynamicSimpleProperty implements IValidatorHanlder {
    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    public LongProp(boolean primaryKey) {
        this();
        setPrimaryKey(primaryKey);
    }
}
