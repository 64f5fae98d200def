// Stand-in for the host platform's class: a property holding a list of child data entities,
// created empty on first read.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object rows = obj.getDataStorage().get(getName());
        if (rows == null) {
            rows = new DynamicObjectCollection(itemType, obj);
            obj.getDataStorage().put(getName(), rows);
        }
        return rows;
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValueFast(dataEntity);
        if (value == rows) {
            return;
        }
        rows.clear();
        if (value != null) {
            rows.addAll((java.util.Collection<DynamicObject>) value);
        }
    }
}
