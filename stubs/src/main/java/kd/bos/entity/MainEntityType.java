// Stand-in for the host platform's class: the head entity of a designed type, holding all its
// entities by key.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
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

    /** A head-only copy of this type with the named properties and the key. */
    public MainEntityType getSubEntityType(Collection<String> propertyNames) {
        MainEntityType sub = newInstanceOfSameKind();
        sub.setName(getName());
        sub.setAlias(getAlias());
        sub.setDisplayName(getDisplayName());
        for (IDataEntityProperty prop : getProperties()) {
            if (prop == getPrimaryKey() || propertyNames.contains(prop.getName())) {
                sub.registerProperty((DynamicProperty) ((DynamicProperty) prop).clone());
            }
        }
        return sub;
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

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
