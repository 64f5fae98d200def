// Stand-in for the host platform's class: the head entity of a designed type, holding all its
// entities by key.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String appId;
    private String bizAppNumber;
    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Every entity of this type by key, the head first under the type's own name. */
    public Map<String, EntityType> getAllEntities() {
        if (allEntities.isEmpty()) {
            allEntities.put(getName(), this);
        }
        return allEntities;
    }

    public void addEntity(EntityType entity) {
        getAllEntities().put(entity.getName(), entity);
    }

    /**
     * Finds a property (a field or an entry) of any entity of this type by its key, or by a path:
     * entry.field, entry.subentry.field, or through references: field.refField.
     */
    @Override
    public IDataEntityProperty findProperty(String name) {
        if (name != null && name.indexOf('.') > 0) {
            return findPropertyByPath(name.split("\\."));
        }
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty prop = entity.getProperties().get(name);
            if (prop != null) {
                return prop;
            }
        }
        return null;
    }

    private IDataEntityProperty findPropertyByPath(String[] parts) {
        IDataEntityProperty prop;
        int i = 0;
        EntityType entity = getAllEntities().get(parts[0]);
        if (entity != null && entity != this) {
            i = 1;
            while (i < parts.length - 1 && getAllEntities().get(parts[i]) != null
                    && getAllEntities().get(parts[i]).getParent() == entity) {
                entity = getAllEntities().get(parts[i]);
                i++;
            }
            prop = entity.getProperties().get(parts[i]);
        } else {
            prop = findProperty(parts[0]);
        }
        for (i++; i < parts.length && prop instanceof kd.bos.dataentity.metadata.IComplexProperty; i++) {
            kd.bos.dataentity.metadata.IDataEntityType refType = ((kd.bos.dataentity.metadata.IComplexProperty) prop).getComplexType();
            prop = refType == null ? null : refType.getProperties().get(parts[i]);
        }
        return i < parts.length ? null : prop;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            fields.putAll(entity.getFields());
        }
        return fields;
    }

    /**
     * A copy of this type with the named properties and the key. A head field is named by its
     * key; a field of an entry by "entry.field", "entry.subentry.field" or by its bare key when the
     * head has no property of that key. An entry with a named field is in the copy, with its key,
     * the named fields and the entries above it; the other entries are left out.
     */
    public MainEntityType getSubEntityType(Collection<String> propertyNames) {
        MainEntityType sub = newInstanceOfSameKind();
        sub.setName(getName());
        sub.setAlias(getAlias());
        sub.setDisplayName(getDisplayName());
        for (IDataEntityProperty prop : getProperties()) {
            if (prop == getPrimaryKey() || propertyNames.contains(prop.getName())) {
                sub.registerProperty((DynamicProperty) ((DynamicProperty) prop).clone());
            } else if (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType) {
                EntityType entry = (EntityType) ((DynamicCollectionProperty) prop).getItemType();
                EntityType entryCopy = entry.copy(p -> isNamedEntryProperty(p, propertyNames));
                if (entryCopy.getProperties().size() > 1) {
                    entryCopy.setParent(sub);
                    DynamicCollectionProperty propCopy = (DynamicCollectionProperty) ((DynamicProperty) prop).clone();
                    propCopy.setItemType(entryCopy);
                    sub.registerProperty(propCopy);
                }
            }
        }
        sub.collectEntities(sub);
        return sub;
    }

    /** Whether a property of an entry (not the head) is named, by path or by its bare key. */
    private boolean isNamedEntryProperty(IDataEntityProperty prop, Collection<String> propertyNames) {
        if (prop instanceof DynamicCollectionProperty) {
            return false;
        }
        String path = prop.getName();
        for (IDataEntityType entity = prop.getParent(); entity != null && entity != this; entity = entity.getParent()) {
            path = entity.getName() + "." + path;
            if (propertyNames.contains(path)) {
                return true;
            }
        }
        return propertyNames.contains(prop.getName()) && getProperties().get(prop.getName()) == null;
    }

    /**
     * A deep copy of this type with copies of all its entities (see EntityType.clone); the
     * copy's getAllEntities holds the copies.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) copy(null);
        copy.collectEntities(copy);
        return copy;
    }

    /** Makes this type's entity map hold this type and the entities under it (this type's own). */
    private void collectEntities(EntityType entity) {
        if (entity == this) {
            allEntities = new LinkedHashMap<>();
        }
        allEntities.put(entity.getName(), entity);
        for (IDataEntityProperty prop : entity.getProperties()) {
            if (prop instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) prop).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((DynamicCollectionProperty) prop).getItemType());
            }
        }
    }

    protected MainEntityType newInstanceOfSameKind() {
        return new MainEntityType();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber == null ? appId : bizAppNumber;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
