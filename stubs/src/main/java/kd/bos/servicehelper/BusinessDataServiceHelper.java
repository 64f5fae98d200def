// Stand-in for the host platform's class: loads business data by key or by filter through the
// stand-in ORM (the "cache" forms read the database as well).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataReader.load(pks, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataReader.loadFromCache(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataReader.loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return BusinessDataReader.loadSingle(pk, type);
    }

    /**
     * The data entities of the type that match the filters, by key, with only the selected head
     * properties ("id, number, name") and the key.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("Entity not registered: " + entityName);
        }
        List<String> fields = new ArrayList<>();
        for (String field : selectProperties.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        Set<Object> pks = new LinkedHashSet<>();
        try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.loadFromCache", entityName,
                type.getPrimaryKey().getName(), filters)) {
            for (Row row : ds) {
                pks.add(row.get(0));
            }
        }
        return BusinessDataReader.loadFromCache(pks.toArray(), EntityMetadataCache.getSubDataEntityType(entityName, fields));
    }

    /** The first data entity of the type that matches the filters, whole, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.loadSingleFromCache", entityName,
                type.getPrimaryKey().getName(), filters)) {
            return ds.hasNext() ? BusinessDataReader.loadSingle(ds.next().get(0), type) : null;
        }
    }

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        BusinessDataReader.loadRefence(dataEntities, type);
    }
}
