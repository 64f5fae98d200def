// Stand-in for the host platform's class: writes a data entity to JSON and reads it back by its
// type. A referenced entity is written as its key (and, if asked, its own values); entries as
// lists of rows; the push flag of the entity state under "_state".
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String STATE = "_state";

    private DataEntitySerializer() {
    }

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return write((DynamicObject) dataEntity, option == null ? new DataEntitySerializerOption() : option).toString();
    }

    private static ObjectNode write(DynamicObject obj, DataEntitySerializerOption option) {
        ObjectNode node = MAPPER.createObjectNode();
        if (option.isIncludeDataEntityState() && obj.getDataEntityState().isPushChanged()) {
            node.put(STATE, true);
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (!obj.getDataStorage().containsKey(prop.getName()) && !(prop instanceof DynamicCollectionProperty)) {
                continue;
            }
            Object value = prop.getValue(obj);
            if (prop instanceof DynamicCollectionProperty) {
                if (option.isIncludeCollectionProperty()) {
                    ArrayNode rows = node.putArray(prop.getName());
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(write(row, option));
                    }
                }
            } else if (value instanceof DynamicObject) {
                node.set(prop.getName(), option.isIncludeComplexProperty() ? write((DynamicObject) value, option)
                        : MAPPER.valueToTree(((DynamicObject) value).getPkValue()));
            } else if (value instanceof BigDecimal) {
                node.put(prop.getName(), ((BigDecimal) value).toPlainString());
            } else if (value instanceof Date) {
                node.put(prop.getName(), ((Date) value).getTime());
            } else {
                node.set(prop.getName(), MAPPER.valueToTree(value));
            }
        }
        return node;
    }

    public static Object deSerializerFromString(String json, IDataEntityType type) {
        try {
            return read((ObjectNode) MAPPER.readTree(json), (DynamicObjectType) type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DynamicObject read(ObjectNode node, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        obj.getDataEntityState().setPushChanged(node.path(STATE).asBoolean(false));
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            IDataEntityProperty prop = type.getProperties().get(field.getKey());
            if (prop == null) {
                continue;
            }
            JsonNode value = field.getValue();
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) prop.getValue(obj);
                DynamicObjectType itemType = (DynamicObjectType) ((DynamicCollectionProperty) prop).getItemType();
                for (JsonNode row : value) {
                    rows.add(read((ObjectNode) row, itemType));
                }
            } else if (prop instanceof DynamicComplexProperty) {
                DynamicObjectType refType = (DynamicObjectType) ((DynamicComplexProperty) prop).getComplexType();
                DynamicObject ref;
                if (value.isObject()) {
                    ref = read((ObjectNode) value, refType);
                } else {
                    ref = new DynamicObject(refType);
                    refType.getPrimaryKey().setValueFast(ref, toValue(value, refType.getPrimaryKey().getPropertyType()));
                }
                prop.setValueFast(obj, value.isNull() ? null : ref);
            } else {
                prop.setValueFast(obj, toValue(value, prop.getPropertyType()));
            }
        }
        return obj;
    }

    private static Object toValue(JsonNode value, Class<?> type) {
        if (value == null || value.isNull()) {
            return null;
        } else if (type == Long.class || type == long.class) {
            return value.asLong();
        } else if (type == Integer.class || type == int.class) {
            return value.asInt();
        } else if (type == BigDecimal.class) {
            return new BigDecimal(value.asText());
        } else if (type == Boolean.class || type == boolean.class) {
            return value.asBoolean();
        } else if (Date.class.isAssignableFrom(type)) {
            return new Date(value.asLong());
        } else if (ILocaleString.class.isAssignableFrom(type)) {
            return MAPPER.convertValue(value, LocaleString.class);
        } else if (type == String.class) {
            return value.asText();
        }
        return MAPPER.convertValue(value, Object.class);
    }
}
