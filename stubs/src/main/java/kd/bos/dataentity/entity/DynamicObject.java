// Stand-in for the host platform's class: a data entity whose values live in a map keyed by
// property name, typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The raw values of this entity, by property name. */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return dataEntityType.getProperties().containsKey(name);
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty prop = dataEntityType.getProperties().get(name);
        if (prop == null) {
            throw new IllegalArgumentException(String.format("The property %s does not exist in the entity %s.", name,
                    dataEntityType.getName()));
        }
        return prop;
    }

    public Object get(String name) {
        return property(name).getValue(this);
    }

    public Object get(int index) {
        return dataEntityType.getProperties().get(index).getValue(this);
    }

    public Object get(IDataEntityProperty prop) {
        return prop.getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        prop.setValue(this, value);
    }

    public Object getPkValue() {
        ISimpleProperty pk = dataEntityType.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(IDataEntityProperty prop) {
        Object value = get(prop);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : (value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
        return (DynamicObjectCollection) prop.getValue(this);
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
