// Stand-in for the host platform's class: an entity (bill head, entry, sub-entry) of a designed
// bill type; its alias is its table name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifierProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.IFieldHandle;

public class EntityType extends DynamicObjectType {
    private String dbRouteKey = "sys";

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperties().get(name);
    }

    /** The designed fields of this entity, by key. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof IFieldHandle) {
                fields.put(prop.getName(), prop);
            }
        }
        return fields;
    }

    /** The property that holds who last modified a row of this entity, or null. */
    public IModifierProperty getModifierProperty() {
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof IModifierProperty) {
                return (IModifierProperty) prop;
            }
        }
        return null;
    }

    /** The property that holds when a row of this entity was last modified, or null. */
    public IModifyTimeProperty getModifyTimeProperty() {
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof IModifyTimeProperty) {
                return (IModifyTimeProperty) prop;
            }
        }
        return null;
    }

    /**
     * A deep copy of this entity: its properties are copies, and so are the entities under it
     * (entries, sub-entries, link entries), so that changing the copy (an alias, a property)
     * leaves this type as it is.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy(null);
    }

    /**
     * A copy of this entity with its key and the properties that keep accepts (all when keep is
     * null); an entity under it is copied when keep accepts its collection property or any
     * property in it.
     */
    protected EntityType copy(Predicate<IDataEntityProperty> keep) {
        EntityType copy = (EntityType) copyWithoutProperties();
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType) {
                EntityType item = (EntityType) ((DynamicCollectionProperty) prop).getItemType();
                if (keep == null || keep.test(prop) || item.keepsAny(keep)) {
                    EntityType itemCopy = item.copy(keep);
                    itemCopy.setParent(copy);
                    DynamicCollectionProperty propCopy = (DynamicCollectionProperty) ((DynamicProperty) prop).clone();
                    propCopy.setItemType(itemCopy);
                    copy.registerProperty(propCopy);
                }
            } else if (keep == null || prop == getPrimaryKey() || keep.test(prop)) {
                copy.registerProperty((DynamicProperty) ((DynamicProperty) prop).clone());
            }
        }
        return copy;
    }

    private boolean keepsAny(Predicate<IDataEntityProperty> keep) {
        for (IDataEntityProperty prop : getProperties()) {
            if (prop == getPrimaryKey()) {
                continue;
            }
            if (keep.test(prop) || (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType
                    && ((EntityType) ((DynamicCollectionProperty) prop).getItemType()).keepsAny(keep))) {
                return true;
            }
        }
        return false;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
