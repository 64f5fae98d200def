// Stand-in for the host platform's class: the data of one row of an entity (and its parent rows)
// for formulas; variables are field keys, optionally prefixed by their entity key.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private final String entityKey;
    private final MainEntityType mainEntityType;
    private DynamicObject activeRow;

    public RowDataModel(String entityKey, MainEntityType mainEntityType) {
        this.entityKey = entityKey;
        this.mainEntityType = mainEntityType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public EntityType getEntityType() {
        return mainEntityType.getAllEntities().get(entityKey);
    }

    public Object getActiveRow() {
        return activeRow;
    }

    public void setRowContext(DynamicObject row) {
        this.activeRow = row;
    }

    /** The value of a variable, read from the active row or the parent row that holds its field. */
    public Object getValue(String key) {
        String[] parts = key.split("\\.");
        int i = parts.length > 1 && mainEntityType.getAllEntities().containsKey(parts[0]) ? 1 : 0;
        IDataEntityProperty prop = i == 1 ? mainEntityType.getAllEntities().get(parts[0]).getProperties().get(parts[1])
                : mainEntityType.findProperty(parts[0]);
        DynamicObject row = activeRow;
        while (prop != null && row != null && !row.getDataEntityType().getName().equals(prop.getParent().getName())) {
            row = row.getParent() instanceof DynamicObject ? (DynamicObject) row.getParent() : null;
        }
        if (prop == null || row == null) {
            return null;
        }
        Object value = prop.getValue(row);
        for (i++; i < parts.length && value instanceof DynamicObject; i++) {
            value = ((DynamicObject) value).get(parts[i]);
        }
        return value;
    }

    /** The property of a field key such as qty, entryentity.qty or org.number. */
    public static DynamicProperty findProperty(MainEntityType mainType, String key) {
        String[] parts = key.split("\\.");
        IDataEntityProperty prop;
        int i = 1;
        if (parts.length > 1 && mainType.getAllEntities().containsKey(parts[0])) {
            prop = mainType.getAllEntities().get(parts[0]).getProperties().get(parts[1]);
            i = 2;
        } else {
            prop = mainType.findProperty(parts[0]);
        }
        for (; i < parts.length && prop instanceof DynamicComplexProperty; i++) {
            IDataEntityType refType = ((DynamicComplexProperty) prop).getComplexType();
            prop = refType.getProperties().get(parts[i]);
        }
        return (DynamicProperty) prop;
    }

    private static int level(EntityType entity) {
        int level = -1;
        for (IDataEntityType type = entity; type != null; type = type.getParent()) {
            level++;
        }
        return level;
    }

    /** Negative when the first entity is nearer the head than the second; a null entity is the highest. */
    public static int compareEntityLevel(EntityType a, EntityType b) {
        return level(a) - level(b);
    }
}
