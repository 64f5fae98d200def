// Stand-in for the host platform's class: reads business data through the stand-in ORM and fills
// the references (basedata, referenced bills) of data entities from their ids.
package kd.bos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.orm.ORM;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** The keys as the type's key property holds them (numbers for a long key). */
    static Object[] normalizeKeys(Object[] pks, DynamicObjectType type) {
        Class<?> pkType = type.getPrimaryKey() == null ? Object.class : type.getPrimaryKey().getPropertyType();
        Object[] keys = new Object[pks.length];
        for (int i = 0; i < pks.length; i++) {
            Object pk = pks[i];
            if ((pkType == Long.class || pkType == long.class) && pk != null && !(pk instanceof Long)) {
                pk = pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
            }
            keys[i] = pk;
        }
        return keys;
    }

    /** The data entities with the given keys, in the keys' order (keys without data are left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.create().load(normalizeKeys(pks, type), type);
    }

    /**
     * The data entities of a type with the given keys: for the type of a design's class
     * (OrmUtils.getDataEntityType), the saved designs (MetadataDao.loadDesignMetas), else as
     * load(pks, type) of its data entity type.
     */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        if (!(type instanceof EntityType)) {
            return kd.bos.metadata.dao.MetadataDao.loadDesignMetas(type.getName(), pks).toArray();
        }
        return load(pks, (DynamicObjectType) type);
    }

    /** As load(pks, type); the stand-in ORM fills the references of what it reads in any case. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return load(pks, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, type)) {
            objs.put(obj.getPkValue(), obj);
        }
        return objs;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objs = load(new Object[] {pk}, type);
        return objs.length == 0 ? null : objs[0];
    }

    /** Sets every reference of the data entities (and their entry rows) to the object its id names. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        Map<String, DynamicObject> loaded = new HashMap<>();
        for (Object dataEntity : dataEntities) {
            if (dataEntity instanceof DynamicObject) {
                fillReferences((DynamicObject) dataEntity, loaded);
            }
        }
    }

    /** Fills the references of the data entities (see the array form); returns them. */
    public static List<Object> loadRefence(List<Object> dataEntities, IDataEntityType type) {
        loadRefence(dataEntities.toArray(), type);
        return dataEntities;
    }

    private static void fillReferences(DynamicObject obj, Map<String, DynamicObject> loaded) {
        List<IDataEntityProperty> props = new ArrayList<>(obj.getDataEntityType().getProperties());
        for (IDataEntityProperty prop : props) {
            if (prop instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) prop.getValue(obj)) {
                    fillReferences(row, loaded);
                }
                continue;
            }
            if (!(prop instanceof DynamicComplexProperty)) {
                continue;
            }
            IDataEntityProperty refIdProp = obj.getDataEntityType().getProperties().get(prop.getName() + "_id");
            IDataEntityType refType = ((DynamicComplexProperty) prop).getComplexType();
            if (refIdProp == null || !(refType instanceof EntityType) || ((EntityType) refType).getAlias() == null) {
                continue;
            }
            Object id = refIdProp.getValue(obj);
            if (IValidatorHanlder.EMPTY_VALUE.compareValue(id)) {
                prop.setValueFast(obj, null);
                continue;
            }
            String key = refType.getName() + "#" + id;
            if (!loaded.containsKey(key)) {
                loaded.put(key, loadSingle(id, (DynamicObjectType) refType));
            }
            DynamicObject ref = loaded.get(key);
            if (ref != null) {
                prop.setValueFast(obj, ref);
            } else {
                prop.setValueFast(obj, null);
                refIdProp.setValueFast(obj, id);
            }
        }
    }
}
