// Stand-in for the host platform's class: copies data entities. A copy has its own values and
// entry rows; references (basedata objects) are shared with the original.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;

public class OrmUtils {
    private OrmUtils() {
    }

    /**
     * A deep copy of the data entity with its entry rows. onlyDbProperty leaves out properties
     * that are not stored; clearPrimaryKeyValue leaves the keys of the copy and its rows empty, so
     * that it is saved as a new bill.
     */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (dataEntity == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(dataEntity.getDataEntityType());
        Map<String, Object> from = dataEntity.getDataStorage();
        ISimpleProperty pk = dataEntity.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty prop : dataEntity.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(copy);
                for (DynamicObject row : (DynamicObjectCollection) prop.getValue(dataEntity)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                continue;
            }
            if ((onlyDbProperty && prop.isDbIgnore() && !(prop instanceof BasedataProp.RefIdProp))
                    || (clearPrimaryKeyValue && prop == pk) || !from.containsKey(prop.getName())) {
                continue;
            }
            Object value = from.get(prop.getName());
            if (value instanceof LocaleString) {
                LocaleString text = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            }
            copy.getDataStorage().put(prop.getName(), value);
        }
        return copy;
    }

    /** The data entity type of a Java class: named by the class's full name. */
    public static kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Class<?> type) {
        // In this stub the type is new on each call and has no properties; the platform fills the
        // type with the class's properties.
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(type.getName());
    }
}
