// Stand-in for the host platform's class: a field that references a basedata entity. The
// referenced object is held under the field's key, its id under "<key>_id" (the ref id property,
// which shares the field's column); the referenced type is looked up by number when first needed.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.IValidatorHanlder;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle, IValidatorHanlder {
    private String baseEntityId;
    private String orgProp;
    private boolean mustInput;
    private RefIdProp refIdProp;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    /** The number of the referenced basedata type. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The key of the org field whose org decides which basedata rows may be used here. */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public IDataEntityType getComplexType() {
        IDataEntityType type = super.getComplexType();
        if (type == null && baseEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(type);
        }
        return type;
    }

    /** The referenced type for the given row (the same for every row of a plain basedata field). */
    public IDataEntityType getComplexType(Object dataEntity) {
        return getComplexType();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }

    /** The property that holds the referenced object's id. */
    public DynamicProperty getRefIdProp() {
        if (refIdProp == null) {
            refIdProp = new RefIdProp(this);
        }
        return refIdProp;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        if (refIdProp != null) {
            refIdProp.setName(name + "_id");
        }
    }

    @Override
    public void setAlias(String alias) {
        super.setAlias(alias);
        if (refIdProp != null) {
            refIdProp.setAlias(alias);
        }
    }

    /** Stores an object as the reference (and its key as the id); any other value is taken as the id. */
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

    /** The value converted to the key type of the referenced type. */
    public Object convertPKValueType(DynamicObjectType refType, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || refType == null || refType.getPrimaryKey() == null) {
            return value;
        }
        Class<?> pkType = refType.getPrimaryKey().getPropertyType();
        if (pkType == Long.class || pkType == long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            String text = value.toString().trim();
            return text.isEmpty() ? 0L : Long.valueOf(text);
        }
        if (pkType == String.class) {
            return value.toString();
        }
        return value;
    }

    /** The text a user sees for a referenced object: its name, else its number, else its key. */
    public String getDisplayValue(DynamicObject obj) {
        if (obj == null) {
            return "";
        }
        for (String key : new String[] {"name", "number"}) {
            IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(key);
            if (prop != null) {
                Object value = prop.getValue(obj);
                if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                }
                if (value != null && !value.toString().isEmpty()) {
                    return value.toString();
                }
            }
        }
        return String.valueOf(obj.getPkValue());
    }

    /**
     * The id of a reference field: a plain long property stored in the reference field's column;
     * when no id was set on a row it is the referenced object's key.
     */
    public static class RefIdProp extends LongProp {
        private final DynamicComplexProperty refProp;

        public RefIdProp(DynamicComplexProperty refProp) {
            this.refProp = refProp;
            setName(refProp.getName() + "_id");
            setAlias(refProp.getAlias());
            setDbIgnore(true);
        }

        @Override
        public Object getValueFast(Object dataEntity) {
            DynamicObject obj = (DynamicObject) dataEntity;
            Object value = obj.getDataStorage().get(getName());
            if (value != null) {
                return value;
            }
            Object ref = obj.getDataStorage().get(refProp.getName());
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return getDefaultValue();
        }
    }
}
