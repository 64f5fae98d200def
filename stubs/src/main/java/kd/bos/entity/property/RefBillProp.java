// Stand-in for the host platform's class: a field that references a bill of another bill type;
// like a basedata field it holds the bill under its key and the bill's id under "<key>_id".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.IValidatorHanlder;

public class RefBillProp extends DynamicComplexProperty implements IFieldHandle, IValidatorHanlder {
    private String billEntityId;
    private BasedataProp.RefIdProp refIdProp;

    public RefBillProp() {
        setPropertyType(DynamicObject.class);
    }

    /** Sets the number of the referenced bill type. */
    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        IDataEntityType type = super.getComplexType();
        if (type == null && billEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(billEntityId);
            setComplexType(type);
        }
        return type;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }

    public DynamicProperty getRefIdProp() {
        if (refIdProp == null) {
            refIdProp = new BasedataProp.RefIdProp(this);
        }
        return refIdProp;
    }

    /** Stores a bill as the reference (and its key as the id); any other value is taken as the id. */
    @Override
    public void setValueFast(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value == null || value instanceof DynamicObject) {
            super.setValueFast(dataEntity, value);
            if (value != null) {
                obj.getDataStorage().put(getRefIdProp().getName(), ((DynamicObject) value).getPkValue());
            }
        } else {
            super.setValueFast(dataEntity, null);
            obj.getDataStorage().put(getRefIdProp().getName(), value);
        }
    }
}
