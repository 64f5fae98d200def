// Stand-in for the host platform's class: a data entity type, its ordered properties and key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;
    private IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** Adds a property at the end and makes this type its parent. */
    public void registerProperty(DynamicProperty prop) {
        prop.setParent(this);
        prop.setOrdinal(properties.size());
        properties.add(prop);
        if (prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).isPrimaryKey()) {
            primaryKey = (DynamicSimpleProperty) prop;
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type, Object defaultValue) {
        DynamicSimpleProperty prop = new DynamicSimpleProperty(name, type, defaultValue);
        registerProperty(prop);
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        registerProperty(prop);
        return prop;
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        return prop instanceof DynamicProperty ? (DynamicProperty) prop : null;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /**
     * A copy of this type with the same settings (name, alias, parent, ...) and no properties yet;
     * the copy's properties are registered by the caller.
     */
    protected DynamicObjectType copyWithoutProperties() {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            copy.primaryKey = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
